/*
 * Routes SDK operation results to the listeners the game registered, each kept in a static field
 * that its setter fills. Most callback methods post to AppContext.mainHandler, log a stat ("S" for
 * success, "A" otherwise), then call the listener. The listener is read when the runnable runs, so
 * a listener that is null at that moment drops the result. Login success and login cancel are
 * parked in pendingCallbacks until runPendingCallbacks posts them. Business results use a listener
 * map keyed by business name, with BusinessHolder.current's business as the fallback.
 */
package cn.uc.gamesdk.core;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.config.TipsCtrl;
import cn.uc.gamesdk.config.BusinessHolder;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.UCFriendList;
import cn.uc.gamesdk.info.VipInfo;

import java.util.HashMap;

public class ResultDispatcher {

    /**
     * 初始化回调监听
     */
    private static UCCallbackListener<String> initListener;

    /**
     * 登陆回调监听
     */
    private static UCCallbackListener<String> loginListener;
    
    /**
     * 支付回调监听
     */
    private static UCCallbackListener<OrderInfo> payListener;

    /**
     * 获取UC空间好友列表回调监听
     */
    private static UCCallbackListener<UCFriendList> friendListListener;
    
    /**
     * 是否是UC高级用户回调监听
     */
    private static UCCallbackListener<Boolean> isVipListener;

    /**
     * 获取UC高级用户信息回调监听
     */
    private static UCCallbackListener<VipInfo> vipInfoListener;
    
    /**
     * 个人中心回调监听
     */
    private static UCCallbackListener<String> userCenterListener;
	
	/**
	 * 个人中心
	 */
	private static UCCallbackListener<String> userInfoListener;
	/**
	 * Set once: setSdkListener ignores later calls after a non-null value is stored.
	 */
	private static UCCallbackListener<String> sdkListener;
	/**
	 * Set once, like sdkListener. callbackLoginGuest calls it directly instead of posting to the
	 * main thread.
	 */
	private static UCCallbackListener<String> loginGuestListener;
	private static UCCallbackListener<String> activateGuestListener;
	private static UCCallbackListener<String> uChargeListener;

	/**
	 * Keyed by status code, and callbackLogin only stores codes 0 and -600. Storing the same code
	 * again replaces the earlier runnable.
	 */
	private static HashMap<Integer, Runnable> pendingCallbacks = new HashMap<Integer, Runnable>();
	/**
	 * One listener per business name. Putting a listener under the same name again replaces the
	 * old one.
	 */
	private static HashMap<String, UCCallbackListener<String>> businessListeners = new HashMap<String, UCCallbackListener<String>>();

	/**
	 * Status 0 logs "S" and any other code logs "A". Without a listener at run time, no stat is
	 * logged either.
	 */
	public static void callbackInit(final int statusCode, final String msg){
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if(initListener!=null){
					//初始化成功
					if (statusCode == 0) {
	                    Logger.stat("init", "S", "");
	                  //操作状态失败 
	                } else { 
	                	Logger.stat("init", "A", "");
	                }
					initListener.callback(statusCode, msg);
				}
			}
		});
	}
	
	/**
	 * The success entry is posted before the cancel entry, so if both are parked the success
	 * callback runs first on the main thread. The map is cleared afterwards, so each parked
	 * runnable is posted once. Results parked after this call wait for the next call.
	 */
	public static void runPendingCallbacks()
	{
		Runnable pending = pendingCallbacks.get(Integer.valueOf(0));
		if (pending != null)
		{
			AppContext.mainHandler.post(pending);
		}
		pending = pendingCallbacks.get(Integer.valueOf(-600));
		if (pending != null)
		{
			AppContext.mainHandler.post(pending);
		}
		pendingCallbacks.clear();
	}

	/**
	 * With a login listener, codes 0 and -600 are parked for runPendingCallbacks, and every other
	 * code is posted at once with an "A" stat. Without a login listener, only code 0 does
	 * anything: it parks a guest notice. Other codes are dropped.
	 */
	public static void callbackLogin(final int statusCode, final String msg) {
		
		System.err.println("code=callbackLoginResult:" + statusCode + "," + msg);
		if (loginListener != null)
		{
			// 成功与取消的回调延后执行，其余结果立即回调
			if ((statusCode == 0) || (statusCode == -600))
			{
				// Parking a second success before runPendingCallbacks runs replaces the first. The
				// listener then gets one call, carrying the latest msg.
				pendingCallbacks.put(statusCode, new Runnable()
				{
					public void run()
					{
						if (loginListener != null)
						{
							if (statusCode == 0)
							{
								Logger.stat("login", "S", "");
							}
							else if (statusCode == -600)
							{
								Logger.stat("login", "C", "");
							}
							loginListener.callback(statusCode, msg);
							// The tips restart only after the listener has seen the success.
							if (statusCode == 0)
							{
								TipsCtrl.resumeTips();
								TipsCtrl.scheduleTipsFetch();
							}
						}
					}
				});
			}
			else
			{
				AppContext.mainHandler.post(new Runnable()
				{
					public void run()
					{
						if (loginListener != null)
						{
							Logger.stat("login", "A", "");
							loginListener.callback(statusCode, msg);
						}
					}
				});
			}
		}
		else if (statusCode == 0) {
			// With no login listener, a success becomes callbackLoginGuest(-801, ...) when the
			// parked runnable runs. It reaches the game only if loginGuestListener is set.
			System.err.println("code=statuscodeguest:" + statusCode);
			pendingCallbacks.put(statusCode, new Runnable()
			{
				public void run()
				{
					ResultDispatcher.callbackLoginGuest(-801, "状态:普通登录");
				}
			});
		}
	}


	/**
	 * Status 0 logs "S" and any other code logs "A". orderInfo is passed through unchanged, null
	 * included.
	 */
	public static void callbackPay(final int statusCode, final OrderInfo orderInfo) {
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (payListener != null) {
					//支付成功
					if (statusCode == 0) {
                        Logger.stat("pay", "S", "");
                    //操作状态失败
                    }else{
                    	Logger.stat("pay", "A", "");
                    }
					payListener.callback(statusCode, orderInfo);
				}
			}
		});
	}
	
	/**
	 * 是否是UC高级用户回调 
	 */
	public static void callbackIsVip(final int statusCode, final Boolean isVip) {
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				
				if (isVipListener != null) {
					//操作成功
					if (statusCode == 0) {
                        Logger.stat("isUCVip", "S", "");
                    //操作状态失败
                    }else{
                    	Logger.stat("isUCVip", "A", "");
                    }
					isVipListener.callback(statusCode, isVip);
				}
			}
		});
	}
	
	/**
	 * 获取UC高级用户信息回调 
	 */
	public static void callbackVipInfo(final int statusCode, final VipInfo vipInfo) {
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				
				if (vipInfoListener != null) {
					//操作成功
					if (statusCode == 0) {
                        Logger.stat("getUCVipInfo", "S", "");
                    //操作状态失败
                    }else{
                    	Logger.stat("getUCVipInfo", "A", "");
                    }
					vipInfoListener.callback(statusCode, vipInfo);
				}
			}
		});
	}

	/**
	 * UC空间好友列表回调
	 */
	public static void callbackFriendList(final int statusCode, final UCFriendList friendList) {
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				
				if (friendListListener != null) {
					//操作成功
					if (statusCode == 0) {
                        Logger.stat("getUCZoneFriendList", "S", "");
                    //操作状态失败
                    }else{
                    	Logger.stat("getUCZoneFriendList", "A", "");
                    }
					friendListListener.callback(statusCode, friendList);
				}
			}
		});
	}

	/**
	 * 个人中心回调
	 */
	public static void callbackUserCenter(final int statusCode, final String msg) {
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				
				if (userCenterListener != null) {
					//操作成功
					if (statusCode == 0) {
                        Logger.stat("userCenter", "S", "");
                    //操作状态失败
                    }else{
                    	Logger.stat("userCenter", "A", "");
                    }
					userCenterListener.callback(statusCode, msg);
				}
			}
		});
	}
	
	/**
	 * Unlike the other callbacks, the listener is resolved at call time, not when the runnable
	 * runs. If no listener is registered for business and BusinessHolder.current is set, that
	 * holder's business listener is called. The stat keeps the passed business name and always
	 * records "S", whatever statusCode is. If neither listener exists, nothing happens.
	 */
	public static void callbackBusiness(final String business, final int statusCode, final String msg){
		final UCCallbackListener<String> listener = getBusinessListener(business);
		if(listener!=null){
			AppContext.mainHandler.post(new Runnable() {

				@Override
				public void run() {
					
					Logger.stat(business, "S", "");
					listener.callback(statusCode, msg);
				}
			});
		}else if (BusinessHolder.current != null) { 
			String currentBusiness = BusinessHolder.current.getBusiness();
			final UCCallbackListener<String> currentListener = getBusinessListener(currentBusiness);
			if (currentListener != null) {
				AppContext.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Logger.stat(business, "S", "");
						currentListener.callback(statusCode, msg);

					}
				});
			}
		}
	}

	/**
	 * On status 0 the tips are stopped before the listener is called. No stat is logged here.
	 */
	public static void callbackUserInfo(final int statusCode, final String msg) {
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				
				if (userInfoListener != null) {
					//操作成功
					if (statusCode == 0) {
					    TipsCtrl.stopTips();
                    }
					userInfoListener.callback(statusCode, msg);
				}
			}
		});
	}
	
	/**
	 * No stat is logged. The result goes only to the listener stored by the first non-null
	 * setSdkListener call.
	 */
	public static void callbackSdkAction(final int statusCode, final String msg) {
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (sdkListener != null) {
					sdkListener.callback(statusCode, msg);
				}
			}
		});
		
	}

	/**
	 * Replaces any earlier listener, and passing null stops init results from being delivered.
	 */
	public static void setInitListener(UCCallbackListener<String> listener) {
		initListener = listener;
	}

	public static void setLoginListener(UCCallbackListener<String> listener) {
		loginListener = listener;
	}

	public static void setPayListener(UCCallbackListener<OrderInfo> listener) {
		payListener = listener;
	}

	/**
	 * 设置获取UC空间好友列表回调监听
	 */
	public static void setFriendListListener(UCCallbackListener<UCFriendList> listener){
		friendListListener = listener;
	}
	
	/**
	 * 设置是否是UC高级用户回调监听
	 */
	public static  void setIsVipListener(UCCallbackListener<Boolean> listener){
		isVipListener = listener;
	}

	/**
	 * 设置获取UC高级用户信息回调监听
	 */
	public static void setVipInfoListener(UCCallbackListener<VipInfo> listener){
		vipInfoListener = listener;
	}

	/**
	 * 设置个人中心回调监听
	 */
	public static void setUserCenterListener(UCCallbackListener<String> listener){
		userCenterListener = listener;
	}
	
	/**
	 * 设置个人中心回调监听
	 */
	public static void setUserInfoListener(UCCallbackListener<String> listener){
	    userInfoListener = listener;
	}
	
	/**
	 * 获取个人中心回调监听
	 */
	public static UCCallbackListener<String> getUserInfoListener(){
	    return userInfoListener;
	}

	public static synchronized void putBusinessListener(String business, UCCallbackListener<String> listener) {
		businessListeners.put(business, listener);
	}

	public static UCCallbackListener<String> getBusinessListener(String business) {
		return businessListeners.get(business);
	}
	
	/**
	 * A null argument leaves the field unset, so a later call can still set it.
	 */
	public static void setSdkListener(UCCallbackListener<String> listener) {
	    if (sdkListener == null){
	    	sdkListener = listener;
	    } 
	}
	
	/**
     * 获取登录游客回调监听
     */
    public static UCCallbackListener<String> getLoginGuestListener() {
        return loginGuestListener;
    }

    /**
     * 设置登录游客回调监听，仅在尚未设置时生效
     */
    public static void setLoginGuestListener(UCCallbackListener<String> loginGuestListener) {
        if (ResultDispatcher.loginGuestListener == null){
            ResultDispatcher.loginGuestListener = loginGuestListener;
        }
    }
    
	public static void setActivateGuestListener(
			UCCallbackListener<String> activateGuestListener) {
		ResultDispatcher.activateGuestListener = activateGuestListener;
	}
	
	/**
	 * The stat and the tips restart happen even when no activate listener is set. isActivate picks
	 * "S" and a tips restart, or "C" with msg as the stat detail.
	 */
	public static void callbackActivateGuest(final int statusCode, final String msg, final boolean isActivate){
        AppContext.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if(isActivate){
                	Logger.stat("activateGuest", "S", "");
                    TipsCtrl.resumeTips();
                    TipsCtrl.scheduleTipsFetch();
                }else{
                	Logger.stat("activateGuest", "C", msg);
                }
                if (activateGuestListener != null) {
                    activateGuestListener.callback(statusCode, msg);
                }
            }
        });
    }
	
	/**
	 * Runs on the caller's thread, not posted. When it is reached from a parked login runnable, it
	 * is already on the main thread. Only accountStatus -801 restarts the tips, and only after the
	 * listener returns.
	 */
	public static void callbackLoginGuest(final int accountStatus, final String msg){
	    if(loginGuestListener!=null){
	    	Logger.stat("loginGuest", "S", msg);
        	loginGuestListener.callback(accountStatus, msg);
        	if(accountStatus == -801){
                TipsCtrl.resumeTips();
                TipsCtrl.scheduleTipsFetch();
            }
        }
    }

	public static void setUChargeListener(
			UCCallbackListener<String> uChargeListener) {
		ResultDispatcher.uChargeListener = uChargeListener;
	}

	/**
	 * Here success is -701, not 0, so a status of 0 logs "A". The listener still receives the raw
	 * statusCode.
	 */
	public static void callbackUCharge(final int statusCode, final String msg) {
		AppContext.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (uChargeListener != null) {
					//操作成功
					if (statusCode == -701) {
						Logger.stat("uCharge", "S", "");
					//操作状态失败
					}else{
						Logger.stat("uCharge", "A", "");
					}
					uChargeListener.callback(statusCode, msg);
				}
			}

		});
	}

}
