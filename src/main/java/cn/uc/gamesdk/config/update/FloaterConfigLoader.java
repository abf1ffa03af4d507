/*
 * Builds a FloaterParams from a JSON file in the assets. load reads the file; a missing file or
 * invalid JSON leaves an empty object, so every value takes its default. parse maps the "bubble",
 * "badge" and "menu" sections, each read through optObject so a missing section also yields
 * defaults.
 */
package cn.uc.gamesdk.config.update;

import android.content.Context;
import android.graphics.Color;

import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.floater.params.BubbleParams;
import cn.uc.gamesdk.model.floater.params.FloaterParams;
import cn.uc.gamesdk.model.floater.params.MenuItemParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the floater's settings (bubble, badge, menu items) from the JSON config file in the
 * assets. A key that is missing takes the default given here.
 */
public class FloaterConfigLoader {

	private static final String TAG = "FloaterConfigLoader";

	public static final String CONFIG_FILE = "ucgamesdk/config/floater.json";

	public FloaterParams load(Context context) {
		// Starting with an empty object means a failed read still reaches parse and produces the
		// defaults.
		JSONObject conf = new JSONObject();
		try {
			conf = new JSONObject(readAsset(context, CONFIG_FILE));
		} catch (Exception e) {
			Logger.error(TAG, "load", "read " + CONFIG_FILE, e);
		}
		return parse(conf);
	}

	FloaterParams parse(JSONObject conf) {
		JSONObject bubble = optObject(conf, "bubble");
		JSONObject badge = optObject(conf, "badge");
		JSONObject menu = optObject(conf, "menu");

		// The BubbleParams colours come from the "badge" section. They must be strings
		// Color.parseColor accepts, such as "#FF0000"; parse has no catch, so a bad colour throws
		// out of load.
		BubbleParams bubbleParams = new BubbleParams(
				Color.parseColor(badge.optString("fillColor", "#FF0000")),
				Color.parseColor(badge.optString("strokeColor", "#FFFF00")),
				Color.parseColor(badge.optString("textColor", "#000000")),
				badge.optInt("textSize", 10),
				badge.optString("label", ""));

		List<MenuItemParams> items = new ArrayList<MenuItemParams>();
		JSONArray itemArray = menu.optJSONArray("items");
		if (itemArray != null) {
			for (int i = 0; i < itemArray.length(); i++) {
				// Entries that are not objects are skipped. For example, [{"key":"a"}, 5] gives
				// one item: key "a", title "", icon null, size 48 by 32.
				JSONObject item = itemArray.optJSONObject(i);
				if (item == null) {
					continue;
				}
				items.add(new MenuItemParams(item.optString("key"), item.optString("title"),
						item.optString("icon", null), item.optInt("width", 48),
						item.optInt("height", 32)));
			}
		}

		// With no config at all the result is touchSlop 8, a bubble of 48 by 48, defaultXPercent 0
		// and defaultYPercent 30, null images and backgrounds, and an empty item list.
		return new FloaterParams(conf.optInt("touchSlop", 8),
				bubble.optInt("width", 48), bubble.optInt("height", 48),
				conf.optDouble("defaultXPercent", 0), conf.optDouble("defaultYPercent", 30),
				bubble.optString("image", null), bubble.optString("openedImage", null),
				bubbleParams, menu.optString("leftBackground", null),
				menu.optString("rightBackground", null), items);
	}

	/**
	 * This never returns null, so parse can call opt methods on any section without checks.
	 */
	private static JSONObject optObject(JSONObject conf, String key) {
		JSONObject obj = conf.optJSONObject(key);
		return obj != null ? obj : new JSONObject();
	}

	private static String readAsset(Context context, String file) throws Exception {
		InputStream is = context.getAssets().open(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 at the end of the stream; the "> 0" test also stops on a 0 return.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two reads decodes correctly.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			// The stream is closed in finally, so it is closed even when a read throws.
			is.close();
		}
	}
}
