/*
 * Keeps a local copy of the UI resource project and brings it up to date. It copies the packaged
 * project out of the app assets into a project directory and records project, node and file rows
 * through the DAOs. Later it checks for and downloads updates. startResourceInit runs initTask,
 * which copies through initLogic and then installs an update-frequency interceptor; when
 * ConfigResponse reports a frequency, checkDownload compares it with the last update time in
 * LoginCache and downloads on its own thread. checkRexState and checkInitialized check or wipe
 * existing data at startup. All state is in public static fields shared by these threads, and
 * ResourceUpdater.callbackLock guards the download callback handoff.
 */
package cn.uc.gamesdk.resource.update;

import cn.uc.gamesdk.http.ConfigResponse;
import cn.uc.gamesdk.http.UpdateFreqInterceptor;
import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.core.BackgroundWorker;
import cn.uc.gamesdk.core.Callback;
import cn.uc.gamesdk.dao.DaoProvider;
import cn.uc.gamesdk.dao.rexproj.RexFileDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeDao;
import cn.uc.gamesdk.dao.rexproj.RexNodeTaskDao;
import cn.uc.gamesdk.dao.rexproj.RexProjDao;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.rex.RexFile;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexProj;
import cn.uc.gamesdk.pack.LoginCache;
import cn.uc.gamesdk.util.BitmapLoader;
import cn.uc.gamesdk.util.FileCallback;
import cn.uc.gamesdk.util.FileUtil;
import cn.uc.gamesdk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * UI资源（Rex）的初始化与更新控制
 */
public class RexUpdateState {

	public static final String TAG = "UIRexCtrl";
	public static final int DEFAULT_MAP_CAPACITY = 4;
	public static final String EMPTY = "";
	public static final String ENV_DEV = "dev";
	public static final String ENV_TEST = "test";
	public static final String ENV_BETA = "beta";
	public static final String UI_URL_KEY = "ui_url_key";
	/**
	 * Written as a long literal, so multiplying an int hour count by it stays in long arithmetic;
	 * 24 hours gives 86,400,000 ms.
	 */
	private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000L;

	/**
	 * Receives EMPTY once checkRexState has finished, and after initResources when that call is an
	 * initial one.
	 */
	public static Callback<String> uiRexCtrlListener = null;
	public static int currentUpdateFreq = -1;

	/**
	 * Both flags start true and change only through applyConfig; rexUpdateEnabled is the one that
	 * gates syncCheckUpdate and checkDownload.
	 */
	public static boolean rexInitEnabled = true;
	public static boolean rexUpdateEnabled = true;

	/**
	 * Set true by a successful initializeHtml or when checkRexState finds a valid project, and set
	 * false by every clearRexData; startResourceInit does nothing while it is true.
	 */
	public static boolean rexInitialized = false;

	/** 最近一次解压更新是否成功 */
	public static boolean lastOperSucc = false;

	/**
	 * The copy runs before the interceptor is registered, so frequency reports can start downloads
	 * only after the asset copy has been attempted.
	 */
	public static final BackgroundWorker<Boolean> initTask = new BackgroundWorker<Boolean>() {
		@Override
		public void onExecute(Boolean isSdAvailable) {
			initLogic(isSdAvailable);
			if (AppContext.isInitialized) {
				Logger.debug(TAG, "UCSingleTask", "资源初始化执行完毕");
			}
			registerUpdateListener(isSdAvailable);
		}
	};

	/**
	 * Returns false, so startResourceInit always passes false as the SD flag.
	 */
	public static boolean isUsingSdCard() {
		return false;
	}

	/**
	 * 应用配置选项
	 * 
	 * @param configOption
	 */
	public static void applyOption(String configOption) {
		UIRexConfCtrl.setRexConfigOption(configOption);
	}

	/**
	 * 是否包含配置项
	 * 
	 * @param option
	 * @return
	 */
	public static boolean hasOption(String option) {
		return StringUtils.equals(option, LoginCache.getRexConfigOption());
	}

	private static void initLogic(boolean isSdAvailable) {
		// The log states the threshold as 2 MB; below it nothing is copied and existing data is
		// left as it is.
		if (!AppContext.hasFreeSpace(2)) {
			Logger.warn(TAG, "initLogic", "系统空间不足2MB，不进行初始化");
			return;
		}

		// A failed copy may leave some files and rows behind, so everything is wiped and the next
		// start finds no project.
		if (!initializeHtml(isSdAvailable)) {
			Logger.info(TAG, "checkInitialized", "检查初始化－执行初始化失败，清空数据库和机身存储记录");
			clearRexData(isSdAvailable);
		}
		Logger.trace(TAG, "initializeHtml", "", "assets文件拷贝完毕");
	}

	/**
	 * 注册下载监听器
	 * 
	 * @param listener
	 */
	public static synchronized void setRexDownloadListener(final Callback<Boolean> listener) {
		// When no update is running, the listener is answered false at once and any earlier
		// waiting callback is dropped.
		synchronized (ResourceUpdater.callbackLock) {
			if (ResourceUpdater.isUpdating) {
				ResourceUpdater.downloadCallback = listener;
			} else {
				ResourceUpdater.downloadCallback = null;
				listener.callback(false);
			}
		}

		// 超时后仍未回调则以失败回调并复位下载状态
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// An interrupt is only printed, and the timeout check below still runs right
					// away.
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// After 60 s this listener, if still waiting, gets false and isUpdating is reset. A
				// listener already called back, or replaced, leaves a later update's state alone.
				synchronized (ResourceUpdater.callbackLock) {
					if (ResourceUpdater.downloadCallback == listener) {
						Logger.debug(TAG, "setRexDownloadListener", "下载回调超时");
						ResourceUpdater.downloadCallback.callback(false);
						ResourceUpdater.downloadCallback = null;
						ResourceUpdater.isUpdating = false;
					}
				}
			}
		}).start();
	}

	/**
	 * 是否正在更新
	 * 
	 * @return
	 */
	public static boolean isRexDownloading() {
		// Read without taking callbackLock.
		return ResourceUpdater.isUpdating;
	};

	/**
	 * 检查SDK的资源是否初始化
	 */
	public static void checkInitialized() {
		// Wipes internal-storage data unconditionally, then reloads the entry config; full-screen
		// mode follows whether that reload succeeded.
		Logger.info(TAG, "checkInitialized", "检查初始化－初始化和更新被屏蔽isInitUpdateVailable＝false，资源被重置");
		clearRexData(false);
		boolean isSucc = UIRexConfCtrl.initUIHtmlEntryConf();
		if (isSucc) {
			AppContext.isFullScreen = true;
		} else {
			AppContext.isFullScreen = false;
		}

	};

	public static void startResourceInit() {
		boolean isSdAvailable = isUsingSdCard();
		// A call made while the worker runs only logs, so the copy is never started twice at once.
		if (initTask.isRunning()) {
			if (AppContext.isInitialized) {
				Logger.debug(TAG, "assetsCopy", "资源初始化逻辑已经在运行");
			}

		} else if (!rexInitialized) {
			initTask.execute(isSdAvailable);
		}
	}

	/**
	 * 检查资源初始化状态并设置监听
	 * 
	 * @param isSdAvailable
	 * @param listener
	 */
	public static void checkRexState(final boolean isSdAvailable, Callback<String> listener) {
		uiRexCtrlListener = listener;
		// Clears download state at startup so that no callback from an earlier session is fired.
		ResourceUpdater.isUpdating = false;
		ResourceUpdater.downloadCallback = null;
		Logger.info(TAG, "checkInitialized", "检查初始化开始");
		// 已经有项目了，说明资源初始化完成了
		RexProjDao projDao = DaoProvider.getRexProjDao();
		// A valid project row means the assets were copied on an earlier run.
		RexProj rexProj = projDao.findCurValidRexProj(isSdAvailable);
		if (rexProj != null) {
			rexInitialized = true;

			RexProj assetsRexProj = UIRexConfCtrl.getAssetsRexProj();
			String packagedAtOfAssets = assetsRexProj.getPackTime();
			String lastPackagedAt = LoginCache.getDefaultPackTime();
			// initializeHtml saved the pack time of the last copy. A different value means the
			// bundled assets changed, so the data is wiped. clearRexData then resets
			// rexInitialized to false, which lets startResourceInit copy the new assets.
			if (!packagedAtOfAssets.equals(lastPackagedAt)) {
				Logger.info(TAG, "checkInitialized", "检查初始化－默认资源打包时间不一致，执行初始化，" + "当前打包时间："
						+ packagedAtOfAssets + "上次打包时间:" + lastPackagedAt);
				clearRexData(false);
			} else {
				// The size check can only fail when a size was stored before and differs from the
				// current one; see checkIntegrity.
				boolean isRexProjIntegrity = checkIntegrity(rexProj);
				if (!isRexProjIntegrity) {
					Logger.info(TAG, "checkInitialized", "检查初始化－完整性校验失败");
					clearRexData(isSdAvailable);
				} else {
					Logger.info(TAG, "checkInitialized", "检查初始化－完整性校验成功");
				}
			}
			// Runs in both branches after any wipe, so the entry config matches whatever data is
			// left.
			UIRexConfCtrl.initUIHtmlEntryConf();
			if (uiRexCtrlListener != null) {
				uiRexCtrlListener.callback(EMPTY);
			}

		} else {
			rexInitialized = false;
			UIRexConfCtrl.initUIHtmlEntryConf();
			if (uiRexCtrlListener != null) {
				uiRexCtrlListener.callback(EMPTY);
			}

		}
	}

	public static void initResources(final boolean isInit, final boolean isSdAvailable, final Callback<String> callback) {

		// Order on the worker thread: update synchronously, answer callback, notify
		// uiRexCtrlListener when isInit is set, then install the interceptor.
		new Thread(new Runnable() {

			@Override
			public void run() {
				RexUpdateState.syncCheckUpdate(isSdAvailable);
				callback.callback(EMPTY);
				if (isInit && uiRexCtrlListener != null) {
					uiRexCtrlListener.callback(EMPTY);
				}
				registerUpdateListener(isSdAvailable);
			}
		}).start();

	}

	/**
	 * 注册更新频率的监听，用于触发更新
	 * 
	 * @param isSdAvailable
	 */
	public static void registerUpdateListener(final boolean isSdAvailable) {
		// ConfigResponse calls this with the server's update frequency in hours.
		ConfigResponse.setUpdateFreqInterceptor(new UpdateFreqInterceptor() {
			@Override
			public void onUpdateFreq(int updateFrequencyInHour) {
				// A check starts only when no download is running and findRexProjByState returns
				// no project.
				if (!ResourceUpdater.isUpdating && !hasRexProject(isSdAvailable)) {
					// 当前无项目更新时才启动
					checkDownload(updateFrequencyInHour, isSdAvailable);
				} else {
					Logger.info(TAG, "handle", "更新频率监听－资源已在下载或者已有更新，对此更新频率不做任何操作");
				}
			}
		});
	}

	/**
	 * Returns false only when updates are disabled or unzipping fails. When checkUpdate reports
	 * nothing downloaded, the result stays true.
	 */
	public static boolean syncCheckUpdate(boolean beUsingSDCard) {
		boolean isUpdateSucc = true;
		if (!rexUpdateEnabled) {
			Logger.info(TAG, "syncCheckUpdate", "更新评率为零-没有启用更新机制");
			isUpdateSucc = false;
			return isUpdateSucc;
		}
		RexProjDao curValidProjDao = new RexProjDao();
		RexProj curValidProj = curValidProjDao.findCurValidRexProj(beUsingSDCard);
		Logger.info(TAG, "downloadUpdateRightNow", "更新评率为零－立即下载更新");

		if (ResourceUpdater.checkUpdate(beUsingSDCard, curValidProj)) {
			Logger.info(TAG, "downloadUpdateRightNow", "更新评率为零－立即下载更新， 下载成功");
			if (RexUnzipper.syncCheckUpdate(beUsingSDCard)) {
				Logger.info(TAG, "downloadUpdateRightNow", "更新评率为零－解压");
			} else {
				// A failed unzip restores the asset copy, so a valid project exists again.
				resetResources(beUsingSDCard);
				isUpdateSucc = false;
			}
		}

		return isUpdateSucc;

	}

	public static void resetResources(boolean isSdAvailable) {
		Logger.info(TAG, "checkInitialized", "资源重置开始");
		// 数据库清理
		clearRexData(isSdAvailable);
		// A second wipe after a failed copy keeps partial files and rows from surviving.
		boolean initHtmlSucc = initializeHtml(isSdAvailable);
		if (!initHtmlSucc) {
			// 初始化失败了做一次项目资源数据的清理
			clearRexData(isSdAvailable);
		}
		Logger.info(TAG, "checkInitialized", "资源重置结束");
	}

	/**
	 * 是否有有效框架数据的状态
	 * 
	 * @return
	 */
	public static boolean hasRexProject(boolean isSdAvailable) {
		// True exactly when findRexProjByState returns a row; the SD flag is not used in the
		// lookup.
		RexProjDao projDao = new RexProjDao();
		RexProj rexProj = projDao.findRexProjByState();
		return rexProj != null ? true : false;
	}

	/**
	 * 更新资源
	 * 
	 * @param listener
	 */
	public static void updateResourcesAsync(final boolean isSdAvailable, final Callback<String> listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Only the unzip step runs here, with no download, and the listener gets EMPTY
				// whether or not it succeeded.
				RexUnzipper.syncCheckUpdate(isSdAvailable);
				listener.callback(EMPTY);
			}
		}).start();
	}

	private static boolean shouldDownload(int updateFrequencyInHour) {
		long lastUpdateTime = LoginCache.getRexLastUpdateTime();
		long currentTime = System.currentTimeMillis();
		Logger.info(TAG, "checkDownload", "检查下载－上次更新时间：" + lastUpdateTime + ",当前更新频率：" + updateFrequencyInHour + "(小时), "
				+ "当前系统时间：" + currentTime);

		// 本地时间早于上次更新时间时也视为需要下载
		long intervalMs = currentTime - lastUpdateTime;
		// With a 24-hour frequency, an update 10 h ago gives 36,000,000 ms, which is not above
		// 86,400,000, so the result is false; 25 h ago gives true. An interval of 0 never
		// downloads. A frequency of 0 downloads after any positive interval.
		if ((intervalMs < 0) || (intervalMs > updateFrequencyInHour * ONE_HOUR_MILLIS)) {
			return true;
		}

		return false;
	}

	/**
	 * 根据更新频率检查下载更新包
	 * 
	 * @param updateFrequencyInHour
	 * @param isSdAvailable
	 *            是否可用sd卡
	 */
	public static void checkDownload(final int updateFrequencyInHour, final boolean isSdAvailable) {
		if (!rexUpdateEnabled) {
			return;
		}
		Logger.info(TAG, "checkDownload", "检查下载－开始执行");
		// When the interval is short enough, nothing is started and the interceptor will trigger
		// again on the next frequency report.
		if (shouldDownload(updateFrequencyInHour)) {
			Logger.info(TAG, "checkDownload", "更新频率满足下载条件");
			new Thread(new Runnable() {
				@Override
				public void run() {
					RexProjDao curValidProjDao = DaoProvider.getRexProjDao();
					// The download compares against the current valid project; without one there
					// is nothing to update, so the thread ends.
					RexProj curValidProj = curValidProjDao.findCurValidRexProj(isSdAvailable);
					if (curValidProj == null) {
						Logger.warn(TAG, "checkDownload", "当前不存在有效项目资源，资源模块代码逻辑有问题，请开发review排查");
						return;
					}
					// The result is only logged here; checkDownload returns before this thread
					// finishes.
					boolean isUpdateSucc = ResourceUpdater.checkUpdate(isSdAvailable, curValidProj, updateFrequencyInHour);

					if (isUpdateSucc) {
						Logger.info(TAG,
								"checkDownload",
								"检查下载－下载成功, 检查对应的有效资源项目："
										+ ((curValidProj != null) ? curValidProj.getRexProjNbr() : EMPTY));
					}

				}
			}).start();
		} else {
			Logger.info(TAG, "checkDownload", "检查下载－更新频率未满足下载更新条件");
		}
	}

	public static String getH5EntryPath(String entryKey) {
		return UIRexConfCtrl.getClientApiUrl(entryKey);
	}

	public static boolean hasH5Entry(String entryKey) {
		// True when UIRexConfCtrl has a non-empty client URL for the key.
		return StringUtils.isNotEmpty(getH5EntryPath(entryKey));
	}

	/**
	 * 清理冗余数据
	 */
	public static void clearRexData(boolean isSdAvailable) {
		Logger.trace(TAG, "clearRexData", "enter", "");
		Logger.info(TAG, "clearRexData", "清理资源数据库-清理条件，sd卡是否可用＝" + isSdAvailable);
		RexProjDao projDao = DaoProvider.getRexProjDao();

		RexNodeDao nodeDao = DaoProvider.getRexNodeDao();

		RexFileDao rexFileDao = DaoProvider.getRexFileDao();

		RexNodeTaskDao nodeTaskDao = DaoProvider.getRexNodeTaskDao();

		// The files on disk go first, then the project, node, file and node-task records.
		// rexInitialized ends false whatever state it was in before.
		String rexProjRootDir = UIRexConfCtrl.getRexProjRootDir(isSdAvailable);
		FileUtil.delete(rexProjRootDir);

		projDao.deleteAllRexProj();

		nodeDao.deleteAll();

		rexFileDao.deleteAll();

		nodeTaskDao.clearTasks();

		Logger.trace(TAG, "clearRexData", "cost", "");
		rexInitialized = false;
	}

	/**
	 * 完整性校验，获取资源文件夹的大小，比较大小，大小一致默认是完整性ＯＫ的
	 * 
	 * @param rexProj
	 * @return
	 */
	private static boolean checkIntegrity(RexProj rexProj) {
		boolean result = true;
		// The size is always measured on the non-SD project path, the same path whose size
		// initializeHtml stores.
		long curRexProjFileSize = FileUtil.getDirSize(UIRexConfCtrl
				.getRexProjPath(rexProj.getRexProjNbr(), false));
		// The first check stores the current size and passes.
		if (!LoginCache.hasRexProjDirSize()) {
			LoginCache.setRexProjDirSize(curRexProjFileSize);
		} else {
			// 非首次，比较
			long oldRexProjFileSize = LoginCache.getRexProjDirSize();
			Logger.info(TAG, "rexProjIntegrityCheckByFileSize", "资源完整性校验，资源项目文件夹大小比较: old="
					+ oldRexProjFileSize + ", new =" + curRexProjFileSize);
			// A stored size of 0 never fails the check, so a project measured as empty at copy
			// time is always accepted.
			if ((oldRexProjFileSize != curRexProjFileSize)
					&& (oldRexProjFileSize != 0)) {
				result = false;
				Logger.info(TAG, "rexProjIntegrityCheckByFileSize",
						"资源完整性校验，资源项目文件夹大小不一致: old="
								+ oldRexProjFileSize + ", new ="
								+ curRexProjFileSize);
				Logger.error(TAG, "rexProjIntegrityCheckByFileSize", "resource manager error",
						"资源完整性校验，资源项目文件夹大小不一致: old="
								+ oldRexProjFileSize + ", new ="
								+ curRexProjFileSize);
			}
		}
		return result;
	}

	/**
	 * 将assets内的资源拷贝到绝对路径下
	 * 
	 * @param isSdAvailable
	 */
	protected static boolean initializeHtml(boolean isSdAvailable) {
		Logger.trace(TAG, "initializeHtml", "enter", "");
		RexProj assetsRexProj = UIRexConfCtrl.getAssetsRexProj();
		// Saved before copying, so a failed copy still records the new pack time that
		// checkRexState compares against.
		LoginCache.setDefaultPackTime(assetsRexProj.getPackTime());
		String assetsRexProjNumber = assetsRexProj.getRexProjNbr();
		String assetsRexProjRelativePath = UIRexConfCtrl.getRexProjRelativeDir(assetsRexProjNumber);
		String rexProjPathForDstRexProj = UIRexConfCtrl.getRexProjPath(assetsRexProjNumber, isSdAvailable);
		Logger.info(TAG, "initializeHtml", "检查初始化－执行初始化，拷贝文件，资源项目asset目录源路径：" + assetsRexProjRelativePath + "，目的路径："
				+ rexProjPathForDstRexProj);
		boolean isSuccess = false;

		long startTimeToExtractResourcePkg = System.currentTimeMillis();
		long endTimeToExtractResourcePkg = System.currentTimeMillis();

		ArrayList<RexNode> rexNodeList = assetsRexProj.getRexNodeList();

		long endTimeToPrepareDb = 0;

		// 数据库保存的数据准备
		final HashMap<String, ArrayList<File>> rexNodeNumberVsRexFiles = new HashMap<String, ArrayList<File>>(DEFAULT_MAP_CAPACITY);

		// An empty node list leaves isSuccess false, so initialization reports failure.
		int rexNodeSize = rexNodeList.size();
		for (int i = 0; i < rexNodeSize; i++) {
			RexNode rexNode = rexNodeList.get(i);
			String assetsRexNodeNumber = rexNode.getNbr();
			String assetsRexNodeRelativePath = new StringBuilder().append(assetsRexProjRelativePath).append(File.separator)
					.append(assetsRexNodeNumber).toString();
			String rexProjPathForDstRexNode = new StringBuilder().append(rexProjPathForDstRexProj).append(File.separator)
					.append(assetsRexNodeNumber).toString();
			// 资源节点的项目文件列表
			final ArrayList<File> copiedFiles = new ArrayList<File>();
			// 拷贝资源
			isSuccess = BitmapLoader.copyAssetsToPath(AppContext.context.getAssets(), assetsRexNodeRelativePath,
					rexProjPathForDstRexNode, new FileCallback<File>() {
						@Override
						public void onResult(File file) {
							copiedFiles.add(file);
						}
					});
			rexNodeNumberVsRexFiles.put(assetsRexNodeNumber, copiedFiles);

			if (!isSuccess) {
				Logger.info(TAG, "initializeHtml", "检查初始化－执行初始化失败，文件操作异常");
				// Stops at the first node that fails; nodes copied before it remain on disk for
				// the caller to wipe.
				break;
			}
		}
		endTimeToExtractResourcePkg = System.currentTimeMillis();
		long costExtractResourcePkgTime = endTimeToExtractResourcePkg - startTimeToExtractResourcePkg;
		float costInSeconds = ((float) costExtractResourcePkgTime) / 1000;
		Logger.info(TAG, "initializeHtml", "检查初始化－执行初始化，拷贝文件耗时＝" + costInSeconds + "s");
		if (isSuccess) {

			Logger.info(TAG, "initializeHtml", "检查初始化－执行初始化成功，保存资源项目及资源节点数据库记录");
			// 拷贝成功，保存资源项目及资源节点
			HashMap<String, Long> rexNodeNumberVsId = new HashMap<String, Long>(DEFAULT_MAP_CAPACITY);

			RexProjDao projDao = DaoProvider.getRexProjDao();

			startTimeToExtractResourcePkg = System.currentTimeMillis();
			Logger.info(TAG, "initializeHtml", "检查初始化－执行初始化成功，保存数据库记录， 资源项目绝对路径：" + rexProjPathForDstRexProj);
			assetsRexProj.setUsingSD(isSdAvailable);
			assetsRexProj.setValid(true);
			// The project is marked valid with state 1, and its size is measured from the copied
			// directory.
			assetsRexProj.setState(1);
			assetsRexProj.setSize(FileUtil.getDirSize(rexProjPathForDstRexProj));
			// The project is saved first because each node below needs the id it gets here.
			projDao.saveRexProj(assetsRexProj);

			Iterator<RexNode> rexNodeIterator = rexNodeList.iterator();

			RexNodeDao nodeDao = DaoProvider.getRexNodeDao();

			while (rexNodeIterator.hasNext()) {
				RexNode rexNode = rexNodeIterator.next();
				rexNode.setProjId(assetsRexProj.getId());
				rexNode.setValid(true);
				String path = rexProjPathForDstRexProj + File.separator + rexNode.getNbr();
				rexNode.setSize(FileUtil.getDirSize(path));
				long nodeId = nodeDao.saveRexNode(rexNode);
				// A node id of -1 means the save failed. The method returns false, leaving the
				// rows saved so far for initLogic or resetResources to wipe.
				if (nodeId == -1) {
					Logger.trace(TAG, "initializeHtml", "cost", "保存失败");
					return false;
				}
				// Keyed by node number, so two nodes with the same number would share one id
				// entry.
				rexNodeNumberVsId.put(rexNode.getNbr(), nodeId);
			}

			// 保存文件内容
			Iterator<String> rexNodeNumberIterator = rexNodeNumberVsId.keySet().iterator();

			RexFileDao rexFileDao = DaoProvider.getRexFileDao();

			// Files are saved one batch per node, with each copied file's absolute path, name and
			// modification time.
			while (rexNodeNumberIterator.hasNext()) {
				String rexNodeNumber = rexNodeNumberIterator.next();
				long id = rexNodeNumberVsId.get(rexNodeNumber);
				Iterator<File> copiedFileIterator = rexNodeNumberVsRexFiles.get(rexNodeNumber).iterator();
				ArrayList<RexFile> rexFileList = new ArrayList<RexFile>();
				while (copiedFileIterator.hasNext()) {
					File copiedFile = copiedFileIterator.next();
					RexFile rexFile = new RexFile();
					rexFile.setLastModified(copiedFile.lastModified());
					rexFile.setPath(copiedFile.getAbsolutePath());
					rexFile.setValid(true);
					rexFile.setNodeId(id);
					rexFile.setName(copiedFile.getName());
					rexFileList.add(rexFile);
				}
				rexFileDao.saveRexFiles(rexFileList);
			}
			endTimeToPrepareDb = System.currentTimeMillis();
			long costPrepareDbTime = endTimeToPrepareDb - startTimeToExtractResourcePkg;
			long rexProjDirSize = FileUtil.getDirSize(UIRexConfCtrl.getRexProjPath(assetsRexProjNumber, false));
			Logger.debug(TAG, "initializeHtml", "检查初始化－执行初始化后的资源项目文件大小＝" + rexProjDirSize);

			// Becomes the baseline that later checkIntegrity calls compare against.
			LoginCache.setRexProjDirSize(rexProjDirSize);

			float costDbSeconds = ((float) costPrepareDbTime) / 1000;
			Logger.info(TAG, "initializeHtml", "检查初始化－执行初始化成功，保存数据库耗时＝" + costDbSeconds + "s");
		} else {
			// rexInitialized goes false here; rexInitialized = true below is reached only on full
			// success.
			rexInitialized = false;
			Logger.trace(TAG, "initializeHtml", "cost", "拷贝失败");
			return false;
		}

		Logger.trace(TAG, "initializeHtml", "cost", "");

		rexInitialized = true;
		return true;
	}

	/**
	 * 应用json配置
	 */
	public static void applyConfig(JSONObject response) {
		// Without a response, all flags and options keep their current values.
		if (response == null) {
			return;
		}

		if (response.has("rexInitEnable")) {
			// A key that is missing leaves its flag unchanged, and a value that is not a boolean
			// falls back to true.
			rexInitEnabled = response.optBoolean("rexInitEnable", true);
		}
		if (response.has("rexUpdateEnable")) {
			rexUpdateEnabled = response.optBoolean("rexUpdateEnable", true);
		}

		// Only a response that has this key changes the config option; the default empty string is
		// used only when its value is null.
		if (response.has("initRexConfigOption")) {
			// 初始化配置项
			applyOption(response.optString("initRexConfigOption", ""));
		}
	}

}
