/*
 * Drives the in-game tips cycle on AppContext's shared handler. A delayed fetch task pulls the tip
 * list from the server with retries and stores it through TipsInfoDao, then schedules a delayed
 * poll task. The poll task creates a TipsNotification and starts showing tips, and that notifier
 * reads them back with loadCachedTips and removeTips. Static flags and task references coordinate
 * scheduling: each schedule method posts at most once until stopTips clears the task references,
 * and the flags let stopTips silence tasks that were already posted.
 */
package cn.uc.gamesdk.config;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.tips.TipsInfoDao;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.model.TipsInfo;
import cn.uc.gamesdk.tips.TipsNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * uc游戏平台tips控制类
 * 
 */
public class TipsCtrl {

    private static final String TAG = "TipsInfoCtrl";

    /**
     * Maximum number of request attempts in one fetchTips call.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * Created lazily and shared by loadCachedTips and removeTips; fetchTips saves through a
     * separate new instance.
     */
    private static TipsInfoDao tipsStore = null;

    /**
     * Non-null means a fetch was already posted; it stays set after the task runs, so only
     * stopTips makes rescheduling possible.
     */
    private static Runnable fetchTask = null;

    /**
     * Same one-shot rule as fetchTask, for the delayed display task.
     */
    private static Runnable pollTask = null;

    /**
     * Read when the task runs, not when it is posted, so clearing it skips a fetch that is already
     * queued.
     */
    private static boolean fetchEnabled = true;

    private static boolean pollEnabled = true;

    /**
     * Built on the first poll run and kept for later pause, resume, reset and removal calls; those
     * calls do nothing while it is null.
     */
    private static TipsNotification tipsPoller = null;

    /**
     * 延迟规定时间从服务端获取tips信息
     */
    public static void scheduleTipsFetch() {
        // A second call is ignored even after the first task has run, because fetchTask is never
        // cleared here.
        if (fetchTask != null) {
            return;
        }

        fetchTask = new Runnable() {
            @Override
            public void run() {
                if (fetchEnabled) {
                    fetchTips();
                }
            }
        };
        // tipsInfoInterval is in seconds; for example a value of 30 posts the task 30000 ms later on
        // the shared handler.
        AppContext.asyncHandler.postDelayed(fetchTask, AppContext.tipsInfoInterval * 1000);
    }

    /**
     * 取消Tips获取任务
     */
    public static void cancelTipsFetch() {
        // Only removes a pending post; the flags and the fetchTask reference are left as they are.
        AppContext.asyncHandler.removeCallbacks(fetchTask);
    }

    /**
     * 延迟规定时间从数据库获取尝试获取tips
     */
    public static void schedulePoll() {
        // Ignored while pollTask is set, so the display is started at most once per stop/schedule
        // cycle.
        if (pollTask != null) {
            return;
        }

        pollTask = new Runnable() {
            @Override
            public void run() {
                if (pollEnabled) {
                    if (tipsPoller == null) {
                        tipsPoller = new TipsNotification();
                    }
                    tipsPoller.startTipsShow();
                }                
            }
        };
        // firstTipsDisplayTime is in seconds, converted to milliseconds for postDelayed.
        AppContext.asyncHandler.postDelayed(pollTask, AppContext.firstTipsDisplayTime * 1000);
    }

    /**
     * 取消Tips拉取任务
     */
    public static void cancelPoll() {
        // Only removes the pending post; pollTask stays set and blocks schedulePoll until stopTips
        // runs.
        AppContext.asyncHandler.removeCallbacks(pollTask);
    }

    /**
     * 停止Tips获取和显示任务
     */
    public static void stopTips() {
        // The flags are cleared first, so a task that fires before its callback is removed skips
        // its work.
        fetchEnabled = false;
        pollEnabled = false;
        cancelTipsFetch();
        cancelPoll();

        if (tipsPoller != null) {
            tipsPoller.reset();
        }

        // Clearing the references lets scheduleTipsFetch and schedulePoll post again after a stop.
        fetchTask = null;
        pollTask = null;
    }

    /**
     * 重新允许Tips获取和显示任务
     */
    public static void resumeTips() {
        // Only re-enables the flags; nothing is posted, so a schedule method must be called to
        // restart the cycle.
        fetchEnabled = true;
        pollEnabled = true;
    }

    /**
     * Tips定时器暂停
     */
    public static void pausePoller() {
        if (tipsPoller != null) {
            tipsPoller.pauseTips();
        }
    }

    /**
     * Tips定时器继续
     */
    public static void resumePoller() {
        if (tipsPoller != null) {
            tipsPoller.resumeTips();
        }
    }

    /**
     * Tips定时器停止
     */
    public static void stopPoller() {
        if (tipsPoller != null) {
            tipsPoller.removeTipView();
        }
    }

    /**
     * 从服务端获取tips信息
     */
    public static void fetchTips() {
        JSONObject paramObject = new JSONObject();
        List<TipsInfo> tipsList = new ArrayList<TipsInfo>();

        try {
            paramObject.put("service", "msg.tips.list");
            paramObject.put("url", HostConfig.getMsgUrl());
        } catch (JSONException e) {
            Logger.error(TAG, "getTipsInfo", "json exception", "json存入数据异常");
        }

        // Stops after the first attempt that yields at least one tip. For example, if attempt 1
        // fails and attempt 2 returns two tips, only two requests are sent; three empty or failed
        // attempts end with an empty list.
        for (int i = 0; i < RETRY_COUNT; i++) {
            ConfigResponse response = PageTracker.sendRequest(paramObject);
            if (response.isSuccess()) {
                tipsList = parseTips(response);
            } else {
                Logger.warn(TAG, "getTipsInfoFromServer", "获取tips请求失败");
            }

            if (tipsList.size() > 0) {
                break;
            }
        }

        // An empty result writes nothing to the store.
        if (tipsList.size() > 0) {
            new TipsInfoDao().saveTipsInfos(tipsList);
        }

        // The display is scheduled whether or not the fetch found anything, so it shows whatever
        // the store already holds.
        schedulePoll();
    }

    /**
     * 解析tips json请求
     * 
     * @param response
     *            响应对象
     * @return 转为tipsinfo对象列表
     */
    private static List<TipsInfo> parseTips(ConfigResponse response) {
        // 解析JSON，获取每一条Tips信息
        List<TipsInfo> tipsList = new ArrayList<TipsInfo>();
        Object data = response.getData();

        if (data instanceof JSONObject) {
            JSONArray msgs;
            try {
                // A missing or non-array "msgs" gives null here and yields an empty list.
                msgs = ((JSONObject) data).optJSONArray("msgs");

                if (msgs != null) {
                    for (int i = 0; i < msgs.length(); i++) {
                        // A non-object element throws and ends the whole parse in the catch below;
                        // tips parsed before it are still returned.
                        JSONObject msg = msgs.getJSONObject(i);

                        TipsInfo tipsInfo = new TipsInfo();
                        tipsInfo.setContent(msg.optString("content", ""));
                        tipsInfo.setContentUrl(msg.optString("contentUrl", ""));
                        // Each missing field falls back to the default beside it, for example
                        // displayTime 5, msgId -1 and start/end time 0.
                        tipsInfo.setDisplayTime(msg.optInt("displayTime", 5));
                        tipsInfo.setEndTime(msg.optLong("endTime", 0));
                        tipsInfo.setGameId(msg.optInt("gameId", 1));
                        tipsInfo.setMsgId(msg.optInt("msgId", -1));
                        tipsInfo.setMsgRate(msg.optInt("msgRate", 1));
                        tipsInfo.setMsgType(msg.optInt("msgType", 1));
                        tipsInfo.setPriority(msg.optInt("priority", 1));
                        tipsInfo.setStartTime(msg.optLong("startTime", 0));

                        // Every tip is stamped with the current AppContext.ucid rather than a
                        // value from the response.
                        tipsInfo.setUcid(AppContext.ucid);

                        tipsList.add(tipsInfo);
                    }
                }
            } catch (JSONException e) {
                Logger.error(TAG, "parseGetTipsResponse", "json exception", "获取json数据异常");
            }
        }

        return tipsList;
    }

    /**
     * 从数据库获取tips信息
     */
    public static Queue<TipsInfo> loadCachedTips() {

        if (tipsStore == null) {
            tipsStore = new TipsInfoDao();
        }

        // An empty queue is only logged and is returned unchanged to the caller.
        Queue<TipsInfo> queue = tipsStore.loadPendingTips();

        if (queue.isEmpty()) {
            Logger.debug(TAG, "readTipsInfoFromDB", "没有该UCID: " + AppContext.ucid + " 对应的Tips信息");
        }

        return queue;
    }

    /**
     * 移除tips记录
     * 
     * @param tipsId
     *            待删除的tips id
     */
    public static void removeTips(int tipsId) {
        if (tipsStore == null) {
            tipsStore = new TipsInfoDao();
        }

        tipsStore.removeTips(tipsId);
    }
}
