/*
 * Holds the app's shared constants: integer message codes, request codes for picking pictures,
 * preference names, storage paths and the upload server URL. Every value is static and fixed when
 * the class loads, and no code here changes them afterwards.
 */
package common;

import android.os.Environment;

public final class SysPara {
	/**
	 * Codes 10 to 18 are all distinct from one another, so a new code in this group needs a number
	 * not yet used by it.
	 */
	public static final int APP_UPGRADE = 10;
	public static final int APP_DOWNLOAD_START = 15;
	public static final int APP_DOWNLOAD_PROCESS = 16;
	public static final int APP_UPGRADE_CANCEL = 12;
	public static final int APP_UPGRADE_INSTALL = 13;
	public static final int APP_UPGRADE_FAIL = 14;
	public static final int APP_MAKEAPK = 17;
	public static final int APP_SHOW_TOAST = 18;
	
	public final static int PHOTO_ZOOM_INT = 31;
	public final static int PHOTO_DISP_INT = 32;
	
	/**
	 * These name the preferences file and the key within it where UserPreference.getUserInfo looks
	 * for the stored user JSON.
	 */
	public static final String SP_XMLNAME_USERINFO_STRING = "userInfo";
	public static final String SP_USERINFO_JSONNAME_STRING = "userJson";
	
	/**
	 * This is computed once from the external storage directory when the class is first loaded,
	 * and it always ends with a slash.
	 */
	public static final String PATH_APP_ROOT_STRING = Environment.getExternalStorageDirectory().getPath() + "/GreeSJZ/";
	public static final String PATH_LOCAL_APPPATCH_STRING = "/ApkPatch/";
	public static final String PATH_LOCAL_APPBACK_STRING = "/ApkBackup/";
	public static final String PATH_LOCAL_APPTEMP_STRING = "/temp/";
	
	
	/**
	 * This is read from the uploadpic.server system property, falling back to the built-in host
	 * and port. The servlet URL below is built from it at the same time, so setting the property
	 * after the class has loaded changes neither value.
	 */
	public static final String SERVLET_IP_STRING = System.getProperty("uploadpic.server", "203.0.113.10:8088");
	public static final String SERVLET_URL_STRING = "http://" + SERVLET_IP_STRING + "/UploadPicService/UploadPicController/";
	public static final String SERVLET_CHARSET_STRING = "UTF-8";
	
	public static final String BRACKET_LEFT_STRING = "（";
	public static final String BRACKET_RIGHT_STRING = "）";

	/**
	 * These are request codes from 100 to 135. Util.pickPicture passes the wentiimage codes to
	 * startActivityForResult, so each one must stay different from the others for returned
	 * pictures to be told apart.
	 */
	public static final int bgnjmbzmimage = 100;
	public static final int bgnjmbcmimage = 101;
	public static final int bgnjdfbcmimage = 102;
	public static final int bgnjzfqimage = 103;
	public static final int bgnjdxgimage = 104;
	public static final int bgnjcfkzmimage = 105;
	public static final int bgnjcfkcimage = 106;
	public static final int gnjmbzmimage = 110;
	public static final int gnjmbcmimage = 111;
	public static final int gnjcfkcimage = 112;
	public static final int gnjhdmcmimage = 113;
	public static final int gnjzfqimage = 114;
	public static final int gnjjzfqdxgimage = 115;
	public static final int wjdxfmimage = 120;
	public static final int wjcfgzimage = 121;
	public static final int wjlnqimage = 122;
	public static final int wentiimage = 130;
	public static final int wentiimage1 = 131;
	public static final int wentiimage2 = 132;
	public static final int wentiimage3 = 133;
	public static final int wentiimage4 = 134;
	public static final int wentiimage5 = 135;
	
}
