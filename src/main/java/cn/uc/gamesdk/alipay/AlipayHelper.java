/*
 * Checks whether the payment plugin package is installed and, if it is not, takes the user through
 * downloading and installing its APK. ensureAlipayPlugin picks the save path and download URL,
 * then shows a confirm dialog. Accepting it leads to startDownload, which runs retrieveApk on a
 * worker thread while a progress dialog is shown. The downloader reports back through handler
 * messages keyed by msg.what: these size and advance the progress bar, and on completion or
 * failure dismiss it and show the install or failure dialog. The progressDialog and apkPath fields
 * are shared across these steps, so apkPath must be set before a download completes.
 */
package cn.uc.gamesdk.alipay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.util.BitmapLoader;
import cn.uc.gamesdk.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * 支付宝插件帮助类
 * 
 */
public class AlipayHelper {
    /**
	 * A tag for logging.
	 */
	static final String TAG = "MobileSecurePayHelper";
	
	/**
	 * Relative path appended to the host root to form the download URL.
	 */
	public static final String ALIPAY_PATH = "misc/alipay";

	/**
	 * Created by startDownload and nulled by dismissProgress; the handler checks for null, so
	 * progress messages arriving after dismissal do nothing.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Set by ensureAlipayPlugin and read by the handler on the completion message to choose the
	 * file the install dialog opens.
	 */
	private String apkPath = "";
	
	Context context = null;
	
    public AlipayHelper(Context context) {
    	this.context = context;
    }

    /**
     * 检测alipay客户端的安装，未安装时提示下载
     *            
     * @return
     * 			  true:支付宝已安装  false:支付宝未安装
     */
    public boolean ensureAlipayPlugin(){
    	boolean installed = isAlipayInstalled();
        // The prompt is asynchronous, so this returns false without waiting; the caller must treat
        // false as "not available yet", not as a final answer.
        if (!installed) {
        	apkPath = getApkSavePath();
        	
        	String apkUrl = getDownloadUrl();

            Logger.debug(AlipayHelper.TAG, "detectMobile_sp", "apk url: " + apkUrl );
            showDownloadPrompt(context, apkUrl, apkPath);
        } 

        
        return installed;
    }

    /**
     * 获取插件安装包的保存路径（SD卡或缓存目录）
     * 
     * @return
     */
    private String getApkSavePath() {
    	// Prefers external storage when BitmapLoader returns a non-empty root and creates the tmp
    	// directory first; for example, root "/sdcard" gives "/sdcard/ucgamesdk/tmp/aliuc.apk".
    	// Otherwise the app cache directory is used.
    	String path = "";
		String sdCardRootPath = BitmapLoader.getSdCardPath();
		if ((sdCardRootPath != null) && (sdCardRootPath.length() > 0)) {

			if (!FileUtil.exists(
					sdCardRootPath + "/ucgamesdk/tmp")) {
				FileUtil.createDirs(sdCardRootPath + "/ucgamesdk/tmp");
			}

			path = sdCardRootPath + "/ucgamesdk/tmp/aliuc.apk";
		} else {
			
			File cacheDir = context.getCacheDir();
			
			File localFile = new File(cacheDir.getAbsolutePath() + "/aliuc.apk");
			path = localFile.getAbsolutePath();
		}

		return path;
	}
    
    /**
     * 获取插件下载地址
     * 
     * @return
     */
    private String getDownloadUrl(){
    	String url;
    	String host = HostConfig.getHostRoot();
		// A null or empty host root falls back to a fixed default root.
		if((host != null) && (host.length() > 0)){
			url = host + "/" + ALIPAY_PATH;
		}else{
			url = "http://sdk.example/" + ALIPAY_PATH;
		}
    	
    	return url;
    }

    /**
     * 安装插件的确认提示框
     * 
     * @param context
     * @param cachePath
     */
	public void showInstallConfirm(Context context, final String cachePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("确定安装？");
		builder.setMessage(
				"是否安装支付宝安全插件");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {					
					// When the SD card is not writable, mode 644 (owner read-write, everyone read)
					// is applied so the package installer, running as another app, can read the
					// file.
					if (!BitmapLoader.isSdCardWritable()) {
						FileModeHelper.setFileMode("644",cachePath);
					}

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is required when starting an activity from a context that may not be an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + cachePath), "application/vnd.android.package-archive");
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}

    /**
     * 下载插件的确认提示框
     * 
     * @param ctx
     * @param url
     * 			插件安装包下载地址
     * @param path
     * 			插件安装包存放路径
     */
	public void showDownloadPrompt(final Context ctx, final String url,final String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("确定下载?");
		builder.setMessage("你尚未安装支付宝安全插件,是否下载支付宝安全插件?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload(ctx,url,path);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// Logged each time the prompt is shown, whether or not the user accepts.
		Logger.stat("aliPluginPromptDown", "S","");
		builder.show();
	}

    /**
     * 下载失败提示框
     * 
     * @param ctx
     */
	private void showDownloadFailed(final Context ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("下载失败");
		builder.setIcon(android.R.drawable.ic_delete);
		builder.setMessage("下载支付宝安全插件失败");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	private void startDownload(final Context ctx,final String url,final String path){
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setTitle("下载中");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog only closes through dismissProgress when a completion or
        // failure message arrives.
        progressDialog.setCancelable(false);
        Logger.stat("aliPluginDownStart", "S","");

        // Network I/O must stay off the UI thread; results come back only through handler
        // messages.
        new Thread( new Runnable(){
            public void run() {
                retrieveApk(url, path);
            }
        }).start();

        progressDialog.show();
	}
	
    /**
     * 检查支付宝安全插件是否已安装
     */
    public boolean isAlipayInstalled() {
        boolean bInstalled = false;
        
        PackageManager manager = context.getPackageManager();
        // Flag 0 requests basic package info; the scan compares names case-insensitively and stops
        // at the first match.
        List<PackageInfo> pkgList = manager.getInstalledPackages(0);
        for (int i = 0; i < pkgList.size(); i++) {
            PackageInfo packageInfo = pkgList.get(i);
            if ( packageInfo.packageName.equalsIgnoreCase("com.alipay.android.app") ) { 
                bInstalled = true;
                break;
            }
        }

        return bInstalled;
    }
    
    /**
     * Reads an APK file's package info and metadata without installing it; returns null if the
     * archive cannot be parsed.
     */
    public static PackageInfo getApkArchiveInfo(Context context, String archiveFilePath) {   
    	PackageManager pm = context.getPackageManager();   
    	return pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_META_DATA);   
    } 
    
    /**
     * 从服务器获取安装支付宝插件安装包
     * 
     * @param url
     */
    public boolean retrieveApk(String url, String path) {
    	boolean bRet = false;
        try {
            // 开始下载安装包
            cn.uc.gamesdk.util.http.HttpDownloader downloader = new cn.uc.gamesdk.util.http.HttpDownloader();
            Logger.debug(AlipayHelper.TAG, "retrieveApkFromNet", "apk Url addr:" + url);
            // Any exception during download is caught and leaves the result false.
            bRet = downloader.download(url, path, handler);       
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs AlipayHelper, so
     * dialog updates run there.
     */
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		try {
    			
        		switch (msg.what) {
        		// 0 carries the total size in arg1, and a size of zero or less is treated as
        		// failure. 2 carries the bytes done so far, 3 means finished, and 6 means failed;
        		// any other code is ignored.
        		case 0:
        			int totalSize = msg.arg1;
        			if (totalSize > 0) {
	            		if(progressDialog!=null){
	            			// 开始下载支付宝安装包
	            			progressDialog.setMax(totalSize);
	            		}
        			} else {
        				dismissProgress();
        				showDownloadFailed(context);
        			}
        			break;
        		case 2:
        			//下载中
        			int finishedSize = msg.arg1;
            		if(progressDialog!=null){
            			progressDialog.setProgress(finishedSize);
            		}
        			break;
        		case 3:
        			//下载完毕
        			dismissProgress();
        			Logger.stat("aliPluginDownFinish", "S","");
        			// Uses the apkPath field set by ensureAlipayPlugin.
        			showInstallConfirm(context, apkPath);
        			break;
        		case 6:
        			//下载失败
        			dismissProgress();
        			showDownloadFailed(context);
        			break;
        		}

    		super.handleMessage(msg);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    };
    
    /**
     * Safe to call repeatedly: nulling the field makes later calls no-ops.
     */
    void dismissProgress(){
    	try{
    		if( progressDialog!=null ){
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
