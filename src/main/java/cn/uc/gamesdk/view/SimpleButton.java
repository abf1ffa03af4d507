/*
 * Builds a flat text button whose colours, shape, label and action string can be set from a JSON
 * object. The constructor draws the default grey rectangle. applyConfig overwrites any given
 * colours and shape, rebuilds the background through updateBackground, then sets text and action.
 * Enabled state lives in its own field and is shown as visibility rather than passed to Button.
 */
package cn.uc.gamesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import cn.uc.gamesdk.core.AppContext;

import cn.uc.gamesdk.log.Logger;

import org.json.JSONObject;

public class SimpleButton extends Button{

	private static final String TAG = "UCSimpleButton";
	private String action;
	public SimpleButton(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		updateBackground();
	}

	/**
	 * Field initializers run right after super(context) and before the constructor body, so the
	 * colours below are already set when the constructor first calls updateBackground.
	 */
	private boolean enabled = true;
	public int colorEnabled = Color.parseColor("#4A4A4A");
	public int colorPressed = Color.parseColor("#2C2C2C");
	public int colorBorder = Color.parseColor("#2F2F2F");
	//是否使用返回按钮形状的背景
	private boolean backShape = false;

	public void applyConfig(JSONObject obj){
		Logger.log(TAG, "config", "config = "+(null!=obj?obj.toString():""));
		if(null!=obj){
			if(obj.has("borderColor")){
				// Color.parseColor throws IllegalArgumentException on a string it cannot read,
				// which stops the remaining keys from being applied.
				colorBorder = Color.parseColor(obj.optString("borderColor"));
			}
			if(obj.has("colorPressed")){
				colorPressed = Color.parseColor(obj.optString("colorPressed"));
			}
			if(obj.has("colorEnabled")){
				colorEnabled = Color.parseColor(obj.optString("colorEnabled"));
			}
			if(obj.has("btnShape")){
				String shape = obj.optString("btnShape");
				// Any other btnShape value keeps the current shape.
				if("rect".equals(shape)){
					backShape = false;
				}
				if("back".equals(shape)){
					backShape = true;
				}
			}
			// Runs once after all colour and shape keys are read, so the new background uses them
			// together.
			updateBackground();
			if(obj.has("text")){
				this.setText(obj.optString("text", ""));
			}
			if (obj.has("btnAction")) {
				action = obj.optString("btnAction");
			}
		}
	}
	
	public String getAction() {
		return action;
	}

	public void updateBackground(){
		if(!backShape){
			setPadding(AppContext.dipToPx(15), AppContext.dipToPx(2), AppContext.dipToPx(12), AppContext.dipToPx(2));
			setBackgroundDrawable(DrawableUtils.createPressedSelector(colorEnabled,colorPressed,colorBorder));
		}else {
			// The back shape gets 4dp more left padding than the rectangle.
			setPadding(AppContext.dipToPx(19), AppContext.dipToPx(2), AppContext.dipToPx(12), AppContext.dipToPx(2));
			setBackgroundDrawable(DrawableUtils.createButtonDrawable(
					colorEnabled,colorPressed,colorBorder,AppContext.dipToPx(37)-10));
		}
	}

	@Override
	public void setEnabled(boolean flag) {
		enabled = flag;
		// Disabling hides the button and frees its layout space; super.setEnabled is not called,
		// so isEnabled reports this field instead.
		if(enabled) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	
	}

	public void showBackShape(int height){
		// Unlike updateBackground, this keeps the current padding and uses the given height for
		// the shape.
		this.backShape = true;
		setBackgroundDrawable(DrawableUtils.createButtonDrawable(
				colorEnabled,colorPressed,colorBorder,height));
	}


	public boolean isBackShape() {
		return backShape;
	}

}
