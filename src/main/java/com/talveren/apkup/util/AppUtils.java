/*
 * Static helpers around installed packages: they read this app's version code and name, copy an
 * installed package's APK to a chosen path, and launch the system installer for an APK file. Both
 * version getters share one PackageInfo lookup for the app's own package name.
 */
package com.talveren.apkup.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import common.SysPara;
import common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AppUtils {

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Wrapped as an unchecked exception, so the public version getters need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 当前安装的版本号
	 */
	public static int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	/**
	 * 当前安装的版本名
	 */
	public static String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	/**
	 * 把已安装的apk复制到dest
	 */
	public static void backupApp(String packageName, String dest, Context context) throws IOException {
		String sourceDir;
		try {
			sourceDir = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IOException(e);
		}
		// Missing parent folders of dest are created first, so the copy can be written to a new
		// directory.
		new File(dest).getParentFile().mkdirs();
		// Util.writerToFile reports failure as false, which is raised as an IOException carrying
		// the destination path.
		if (!Util.writerToFile(dest, new FileInputStream(sourceDir))) {
			throw new IOException(dest);
		}
	}

	/**
	 * 安装apk，结果回到 SysPara.APP_UPGRADE_INSTALL
	 */
	public static void installApk(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file Uri is paired with the APK MIME type so that the system installer opens it.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		activity.startActivityForResult(intent, SysPara.APP_UPGRADE_INSTALL);
	}
}
