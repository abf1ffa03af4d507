/*
 * Asks the server whether the current session's user is a VIP and fetches VIP details. Both
 * methods send an async request carrying AppContext.sessionId and handle the result in a
 * ResponseCallback. The callback turns a successful JSON payload into a value and reports it
 * through ResultDispatcher with code 0. Failures are mapped to negative codes: -10 not
 * initialized, -12 no network, -11 relogin, and a method-specific code otherwise.
 */
package cn.uc.gamesdk.config;

import android.content.Context;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.ResultDispatcher;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.http.ConfigRequester;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.http.ResponseCallback;
import cn.uc.gamesdk.net.request.VipInfoRequest;
import cn.uc.gamesdk.net.request.VipStatusRequest;
import cn.uc.gamesdk.info.PrivilegeInfo;
import cn.uc.gamesdk.info.VipInfo;
import cn.uc.gamesdk.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP功能
 * 
 */
public class VipCtrl {

	public static final String TAG = "VipCtrl";

	/**
	 * 查询是否是vip
	 * 
	 * @param ctx
	 *            应用context
	 */
	public static void queryVipStatus(Context ctx) {

		// The session id is read from AppContext when the request is built, not when it is
		// answered.
		VipStatusRequest data = new VipStatusRequest();
		data.setSessionId(AppContext.sessionId);

		// Returns at once; the result arrives later in onResponse through
		// ResultDispatcher.callbackIsVip.
		ConfigRequester.postAsync("ucid.vip.isVip", data,
				new ResponseCallback() {

					@Override
					public void onResponse(ConfigResponse response) {
						if (response.isSuccess()) {
							JSONObject jsonObj = (JSONObject) response.getData();
							boolean isVip = false;
							// Only status 1 counts as VIP; a missing status defaults to 0 and
							// gives false.
							if (JsonUtil.getOptInt(jsonObj, "status", 0) == 1) {
								isVip = true;
							}

							Logger.debug(TAG, "isVip", "isVip value = :" + isVip);
							ResultDispatcher.callbackIsVip(0, isVip);
						} else {
							// The three known failure codes report a null VIP value.
							switch (response.getCode()) {
							case ConfigResponse.CODE_NOT_INITIALIZED:
								ResultDispatcher
										.callbackIsVip(
												-10,
												null);
								break;
							case ConfigResponse.CODE_NO_NETWORK:
								ResultDispatcher
										.callbackIsVip(
												-12,
												null);
								break;
							case ConfigResponse.CODE_RELOGIN:
								ResultDispatcher
										.callbackIsVip(
												-11,
												null);
								break;
							// Unlisted failures report -400 with false instead of null.
							default:
								ResultDispatcher
										.callbackIsVip(
												-400,
												false);
								break;
							}

							Logger.debug(TAG, "isVip", "请求接口出错");
						}
					}
				});

	}

	/**
	 * 查询VIP信息
	 * 
	 * @param ctx
	 *            应用context
	 */
	public static void queryVipInfo(Context ctx) {

		VipInfoRequest data = new VipInfoRequest();
		data.setSessionId(AppContext.sessionId);

		// Sent to "ucid.vip.info"; the result is delivered through
		// ResultDispatcher.callbackVipInfo.
		ConfigRequester.postAsync("ucid.vip.info", data,
				new ResponseCallback() {

					@Override
					public void onResponse(ConfigResponse response) {
						if (response.isSuccess()) {
							VipInfo vipInfo = new VipInfo();
							ArrayList<PrivilegeInfo> privilegeInfoList = new ArrayList<PrivilegeInfo>();

							JSONObject jsonObj = (JSONObject) response.getData();

							// The status value is stored as received, with 0 when it is missing.
							int status = JsonUtil.getOptInt(jsonObj, "status", 0);
							vipInfo.setStatus(status);

							// Grade and the validity dates come from the nested "cmbInfo" object,
							// with defaults 0 and "".
							JSONObject cmbInfoJsonObject = JsonUtil.getOptJSONObject(jsonObj, "cmbInfo", null);
							int grade = JsonUtil.getOptInt(cmbInfoJsonObject, "grade", 0);
							String validFrom = JsonUtil.getOptString(cmbInfoJsonObject, "validFrom", "");
							String validTo = JsonUtil.getOptString(cmbInfoJsonObject, "validTo", "");
							vipInfo.setGrade(grade);
							vipInfo.setValidFrom(validFrom);
							vipInfo.setValidTo(validTo);

							// Each "privs" element becomes a PrivilegeInfo holding its pId and
							// enjoy value; without the array the list stays empty, and the VipInfo
							// never gets a null list.
							JSONArray privilegeArray = JsonUtil.getOptJSONArray(jsonObj, "privs", null);
							if (privilegeArray != null) {
								for (int j = 0; j < privilegeArray.length(); j++) {
									JSONObject privilegeJsonObject = null;
									try {
										privilegeJsonObject = privilegeArray.getJSONObject(j);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									String pId = JsonUtil.getOptString(privilegeJsonObject, "pId", "");
									int enjoy = JsonUtil.getOptInt(privilegeJsonObject, "enjoy", 0);

									PrivilegeInfo ucPrivInfo = new PrivilegeInfo();
									ucPrivInfo.setpId(pId);
									ucPrivInfo.setEnjoy(enjoy);

									privilegeInfoList.add(ucPrivInfo);
								}
							}

							vipInfo.setPrivilegeList(privilegeInfoList);

							ResultDispatcher.callbackVipInfo(0, vipInfo);
						} else {
							switch (response.getCode()) {
							case ConfigResponse.CODE_NOT_INITIALIZED:
								ResultDispatcher
										.callbackVipInfo(
												-10,
												null);
								break;
							case ConfigResponse.CODE_NO_NETWORK:
								ResultDispatcher
										.callbackVipInfo(
												-12,
												null);
								break;
							case ConfigResponse.CODE_RELOGIN:
								ResultDispatcher
										.callbackVipInfo(
												-11,
												null);
								break;
							// Unlisted failures report -401 with a null VipInfo.
							default:
								ResultDispatcher.callbackVipInfo(
										-401, null);
								break;
							}

							Logger.debug(TAG, "getVipInfo", "请求接口出错");
						}
					}
				});

	}

}
