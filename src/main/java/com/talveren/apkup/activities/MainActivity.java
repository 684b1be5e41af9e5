/*
 * Runs an app self-upgrade: it shows a background image, asks a server whether a newer version
 * exists, and, if the user agrees, downloads a patch, backs up the installed APK, rebuilds a new
 * APK with the native patcher and starts installing it. Network and file work runs as tasks on
 * HttpThreadManager, which report back only by posting messages to MyHandler on the main thread,
 * where dialogs, progress and results are handled. Fields such as versionName, must, patchPath,
 * oldApk and newApk are written by those tasks and read by later handler cases, so the message
 * order sequences the steps. The caller gets RESULT_NONE when already current, RESULT_OK after
 * install, or RESULT_Exception with an optional "msg" extra.
 */
package com.talveren.apkup.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.talveren.apkup.protocols.HttpRequestApp;
import com.talveren.apkup.protocols.HttpThreadManager;
import com.talveren.apkup.util.AppUtils;
import JsonParse.ParseBase;
import common.SysPara;
import common.Util;
import com.talveren.appupgrade.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing UncaughtExceptionHandler lets crashes on worker threads become a retry dialog
 * instead of ending the process.
 */
public class MainActivity extends Activity implements Thread.UncaughtExceptionHandler {
	private static final String tag = "MainActivity";
	/**
	 * MyHandler's switch also uses SysPara.APP_DOWNLOAD_START and APP_DOWNLOAD_PROCESS as case
	 * labels, so these codes must stay distinct from them or the switch will not compile.
	 */
	private static final int MSG_UPDATE_Dialog = 10;
	private static final int MSG_UPDATE_EXIST = 12;
	private static final int MSG_UPDATE_PATCHER_SUC = 13;
	private static final int MSG_UPDATE_Exception = 14;
	private static final int MSG_UPDATE_NETException = 18;
	/**
	 * RESULT_NONE shares the value 0 with Activity.RESULT_CANCELED, and RESULT_Exception the value
	 * 1 with RESULT_FIRST_USER.
	 */
	private static final int RESULT_NONE = 0;
	private static final int RESULT_Exception = 1;
	private String apkName;
	private String packageName;
	private String patchPath;
	private String oldApk;
	private String newApk;
	/**
	 * Read from the server's "must" field; 0 lets the user decline, and any other value turns
	 * declining into an exception result.
	 */
	private int must;
	private String versionName;
	ProgressDialog pd;
	Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Built during field initialization on the main thread, so its messages are handled on the
	 * main looper.
	 */
	MyHandler myHandler = new MyHandler(this);

    static {
        // Provides the native patcher method; if the library cannot be loaded, class
        // initialization fails.
        System.loadLibrary("Patcher");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The previous handler is kept so main-thread crashes can be passed on and it can be put
		// back in onDestroy.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);

                ImageView iv = new ImageView(this);
                Bitmap bg1 = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
		// Crops the image to the window size minus the status bar, so it fills the visible area.
		bg1 = ThumbnailUtils.extractThumbnail(bg1, Util.getWindowWidth(this),Util.getWindowHeight(this)-Util.getStatusBarHeight(this));
                iv.setImageBitmap(bg1);
	        setContentView(iv);

		init();
	}

	final void init() {
		apkName = getString(R.string.apk_name);
		packageName = getString(R.string.package_name);
		// An empty value ends the activity at once through MSG_UPDATE_Exception, with this text as
		// the "msg" extra.
		if (TextUtils.isEmpty(apkName) || TextUtils.isEmpty(packageName)) {
			myHandler.obtainMessage(MSG_UPDATE_Exception, "请设置apk_name和package_name").sendToTarget();
			return;
		}

		//请求网络，检查更新对话框
		HttpThreadManager.GetInstance().addTask(new Runnable() {
			@Override
			public void run() {
				HttpRequestApp httpReq = new HttpRequestApp(MainActivity.this);
				if (apkName != null) {
					int vCode = AppUtils.getVersionCode(MainActivity.this);
					// A null result means the request failed, which shows the retry dialog with
					// its default text.
					String result = httpReq.getVersion(apkName, String.valueOf(vCode));
							
					if(result==null){
							myHandler.obtainMessage(MSG_UPDATE_NETException).sendToTarget();
							return;
					}
					ParseBase parsing=new ParseBase();
					try{
						// On success the reply must contain data.versionNew with versionCode,
						// versionName and must. Example: installed code 5 and server code 5 finish
						// with RESULT_NONE; server code 6 opens the update dialog.
						if(parsing.parseResult(result) ){
							JSONObject jsonObj = new JSONObject(result);
							JSONObject versionNew = jsonObj.getJSONObject("data").getJSONObject("versionNew");
							int serverVCode = versionNew.getInt("versionCode");

							if (vCode >= serverVCode) {
									myHandler.sendEmptyMessage(MSG_UPDATE_EXIST);
							}
							else {
								// These fields are set before the message is posted, so
								// showUpdateDialog and its buttons see them.
								versionName=versionNew.getString("versionName");
								must=versionNew.getInt("must");
								myHandler.obtainMessage(MSG_UPDATE_Dialog).sendToTarget();
							}
							
						}
						else{
							// On a failed reply, data.Mesg becomes the retry dialog's text; if
							// that key is missing, the JSONException below shows the default text
							// instead.
							JSONObject jsonObj = new JSONObject(result);
							String errorStr=jsonObj.getJSONObject("data").getString("Mesg");
							myHandler.obtainMessage(MSG_UPDATE_NETException, errorStr).sendToTarget();
						}
					}
					catch (JSONException e) {
						myHandler.obtainMessage(MSG_UPDATE_NETException).sendToTarget();
						e.printStackTrace();
					}
				} else {
					myHandler.obtainMessage(MSG_UPDATE_EXIST).sendToTarget();
				}
			}
		});

	}
	
	
	protected void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更新提醒");
		builder.setMessage("有新版本，是否更新？");
		// Not cancelable, so only the two buttons can close it.
		builder.setCancelable(false);
		builder.setPositiveButton("立刻升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(tag, "下载最新版本");
				//下载最新的版本程序
				pd = new ProgressDialog(MainActivity.this);
				pd.setTitle("更新提醒:最新版本" + versionName);
				pd.setMessage("获取新版本...");
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setCancelable(false);
				pd.show();
				// The download needs mounted external storage; otherwise only a toast is shown.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					HttpThreadManager.GetInstance().addTask(new Runnable() {
						@Override
						public void run() {
							if (apkName != null) {
								HttpRequestApp httpReq = new HttpRequestApp(MainActivity.this);
                                // Returns the patch URL for this app name, version code and
                                // version name; an empty value means no patch.
                                String url = httpReq.getUpGrade(apkName, String.valueOf(AppUtils.getVersionCode(MainActivity.this)), AppUtils.getVersionName(MainActivity.this));
								if (!TextUtils.isEmpty(url)) {
									Log.i(tag, url);
									//在root/apk名/ApkPatch文件夹下生成patch补丁包
                                    patchPath = SysPara.PATH_APP_ROOT_STRING + apkName + "/ApkPatch/"
									+ url.substring(url.lastIndexOf("/") + 1);
									Log.i(tag, patchPath);
                                    // The patch file is named after the URL's last path segment,
                                    // e.g. ".../p/a.patch" becomes ROOT + apkName +
                                    // "/ApkPatch/a.patch". download reports progress through
                                    // myHandler and returns the saved path or null.
                                    patchPath =httpReq.download(url, patchPath, myHandler);
									if (patchPath != null) {
										Log.i(tag, "下载成功替换安装" + patchPath);
										//生成老的apk到ApkBackup文件夹下
										oldApk = SysPara.PATH_APP_ROOT_STRING + apkName + "/ApkBackup/" + apkName + ".apk";

										try {
											// A backup failure is only printed, and the patcher
											// still runs against the file at oldApk.
											AppUtils.backupApp(packageName, oldApk, MainActivity.this);
										} catch (IOException e1) {
											e1.printStackTrace();
										}
										//生成补丁后的新的apk到temp文件夹下
										newApk = SysPara.PATH_APP_ROOT_STRING + apkName + "/temp/" + apkName + ".apk";
										// The temp folder is created first because the patcher
										// writes newApk there.
										File file = new File(new File(newApk).getParent());
										if (!file.exists()) {
											file.mkdirs();
										}
										// Only 0 counts as success; any other value ends with
										// "安装文件生成失败".
										int isp = patcher(oldApk, newApk, patchPath);
										if(isp==0){
												myHandler.sendEmptyMessage(MSG_UPDATE_PATCHER_SUC);
										}
										else{
												myHandler.obtainMessage(MSG_UPDATE_Exception,"安装文件生成失败").sendToTarget();
										}
									} else {
										Log.i(tag, "下载的文件不存在");	
										myHandler.obtainMessage(MSG_UPDATE_Exception,"下载的补丁包不存在").sendToTarget();
									}
								} else {
									myHandler.obtainMessage(MSG_UPDATE_Exception, "无补丁包").sendToTarget();
								}
							} else {
								myHandler.sendEmptyMessage(MSG_UPDATE_Exception);
							}
						}
					});
				} else {
					Toast.makeText(getApplicationContext(), "sd卡不可用", Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					// Finishing without setResult gives the caller RESULT_CANCELED.
					if (must==0){
					    finish();
					}
					else{
						myHandler.obtainMessage(MSG_UPDATE_Exception,"本次更新太重要，不更不行啊").sendToTarget();
					}
			}
		});
		builder.show();
	}

	@Override
	protected void onDestroy() {
		// Removes the patch, backup and rebuilt APK; paths that were never set are skipped.
		if(!TextUtils.isEmpty(patchPath)){
			File file = new File(patchPath);
			if (file.exists()) {
				file.delete();
			}
		}
		if(!TextUtils.isEmpty(oldApk)) {
			File file = new File(oldApk);
			if (file.exists()) {
				file.delete();
			}
		}
        if(!TextUtils.isEmpty(newApk)) {
            File file = new File(newApk);
            if (file.exists()) {
                file.delete();
            }
        }

		// Puts back the earlier handler so this activity stops receiving crashes after it is
		// destroyed.
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(tag, "请求代码：" + requestCode + ";结果代码：" + resultCode);
		switch (requestCode) {
			// Only the install request is handled: RESULT_OK is passed on to the caller, and any
			// other result ends with "安装失败".
			case SysPara.APP_UPGRADE_INSTALL:
				if (resultCode == RESULT_OK) {
										setResult(RESULT_OK);
										finish();
				} else {
					myHandler.obtainMessage(MSG_UPDATE_Exception, "安装失败").sendToTarget();
				}
				break;
		}
	}

	// 捕捉系统异常，主线程的异常交给原来的处理者
	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		// Crashes on the main thread go to the earlier handler; those from other threads, or any
		// crash when no earlier handler exists, show the retry dialog with t.toString().
		if (thread == Looper.getMainLooper().getThread() && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, t);
			return;
		}
		myHandler.obtainMessage(MSG_UPDATE_NETException, t.toString()).sendToTarget();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without repeat is consumed so the user cannot leave mid-upgrade; other keys report
		// false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return false;
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding the activity in memory.
		 */
		WeakReference<MainActivity> mReference;

		MyHandler(MainActivity initApp) {
			mReference = new WeakReference<MainActivity>(initApp);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainActivity initApp = mReference.get();
			switch (msg.what) {
				case MSG_UPDATE_PATCHER_SUC:
					if (initApp.pd != null) {
						initApp.pd.dismiss();
					}
					if (initApp.newApk != null) {
						AppUtils.installApk(initApp, initApp.newApk);
					}
					break;
				case SysPara.APP_DOWNLOAD_START:
					if (initApp.pd != null) {
						// msg.obj carries the total size as text and becomes the bar's maximum.
						initApp.pd.setMax(Integer.valueOf(msg.obj.toString()));
						initApp.pd.setMessage("正在下载...");
					}
					break;
				case SysPara.APP_DOWNLOAD_PROCESS:
					if (initApp.pd != null) {
						// Each message carries a delta that is added to the bar, e.g. max 2048
						// with four deltas of 512 fills it; deltas of 0 or less are ignored.
						int l = Integer.valueOf(msg.obj.toString());
						if (l > 0) {
							initApp.pd.setProgressNumberFormat("%1d/%2d KB");
							initApp.pd.incrementProgressBy(l);
						}
					}
					break;
				case MSG_UPDATE_Exception:
					if (initApp.pd != null) {
						initApp.pd.dismiss();
					}
					Intent intent = new Intent();
					if (msg != null && msg.obj != null) {
						intent.putExtra("msg", msg.obj.toString());
					}
					// The optional text travels to the caller as the "msg" extra before the
					// activity finishes.
					initApp.setResult(RESULT_Exception, intent);
					initApp.finish();
					break;
				case MSG_UPDATE_NETException:
					String error = "获取版本数据异常";
					if (msg.obj != null) {
						error=msg.obj.toString();
					}
					new AlertDialog.Builder(initApp)
							.setCancelable(false).setTitle("联网操作异常，请重试")
							.setMessage(error).
							setPositiveButton("重试", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Retry reruns init, repeating the whole version check.
									initApp.init();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel becomes an exception result with a fixed message.
							initApp.myHandler.obtainMessage(MSG_UPDATE_Exception, "获取版本数据异常").sendToTarget();
						}
					})
							.show();
					break;
				case MSG_UPDATE_Dialog:
					initApp.showUpdateDialog();
					break;
				case MSG_UPDATE_EXIST:
					initApp.setResult(RESULT_NONE);
					initApp.finish();
					break;
			}
		}
	}
    /**
     * Builds new_apk_path from old_apk_path and the patch file; the caller treats only a return
     * value of 0 as success.
     */
    public static native int patcher(String old_apk_path, String new_apk_path,String patchname);
}
