/*
 * Gathers static helpers for screen sizes, input checks, picking and viewing pictures, loading
 * scaled thumbnails and copying streams to files. pickPicture starts a pick whose request code
 * identifies the image view. getPicPath turns the returned URI into a file path, which
 * getBitmapByWidth or showPicture can then use. The methods keep no shared state.
 */
package common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.uploadpicapp.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class Util {

	/**
	 * Uses the resources' display metrics, so any Context works here, unlike getWindowHeight.
	 */
	public static int getWindowWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * Casts context to Activity, so passing any other kind of Context throws ClassCastException.
	 * The height comes from Display.getSize.
	 */
	@SuppressLint("NewApi")
	public static int getWindowHeight(Context context) {

		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		return outSize.y;
	}

	/**
	 * Reads the status_bar_height dimension id by reflection on the platform's internal resource
	 * class and converts it to pixels. On any failure the stack trace is printed and 0 is
	 * returned.
	 */
	public static int getStatusBarHeight(Context context) {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0, statusBarHeight = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}
	
	/**
	 * Returns false when the text is empty and shows an error made of the field's hint followed by
	 * the not-null message. Otherwise it returns true and leaves any earlier error in place.
	 */
	public static boolean validateNull(EditText editText) {
		boolean tag = true;
		if (TextUtils.isEmpty(editText.getText().toString())) {
			editText.setError(editText.getHint() + editText.getResources().getString(R.string.view_not_null));
			
			tag = false;
		}

		return tag;
	}
	
	/**
	 * view must be an ImageView. Its id picks the matching SysPara request code, and any id other
	 * than the six wentiimage ids starts nothing.
	 */
	public static void pickPicture(Activity activity, View view) {
		Intent wrapperIntent = Intent.createChooser(new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "选择图片");
		ImageView imageView = (ImageView) view;
		switch (imageView.getId()) {
		case R.id.wentiimage:
			activity.startActivityForResult(wrapperIntent, SysPara.wentiimage);
			break;
		case R.id.wentiimage1:
			activity.startActivityForResult(wrapperIntent, SysPara.wentiimage1);
			break;
		case R.id.wentiimage2:
			activity.startActivityForResult(wrapperIntent, SysPara.wentiimage2);
			break;
		case R.id.wentiimage3:
			activity.startActivityForResult(wrapperIntent, SysPara.wentiimage3);
			break;
		case R.id.wentiimage4:
			activity.startActivityForResult(wrapperIntent, SysPara.wentiimage4);
			break;
		case R.id.wentiimage5:
			activity.startActivityForResult(wrapperIntent, SysPara.wentiimage5);
			break;
		}


	}

	/**
	 * Opens the file in an image viewer through a file URI. FLAG_ACTIVITY_NEW_TASK lets a
	 * non-Activity context start the viewer.
	 */
	public static void showPicture(Context context, String filePath) {
		Uri u1 = Uri.parse("file://" + filePath);
		Intent lookPic = new Intent(Intent.ACTION_VIEW);
		lookPic.setDataAndType(u1, "image/*");
		lookPic.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		lookPic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(lookPic);
	}

	/**
	 * Expects the data URI returned by a picture pick. It reads the MediaStore DATA column of the
	 * first row and returns null when the query has no such column.
	 */
	public static String getPicPath(Activity activity, Intent intent) {
		Uri uri = intent.getData();

		Cursor cursor = activity.getContentResolver().query(uri,
				null, null, null, null);
		cursor.moveToFirst();
		int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		String strPath = column == -1 ? null : cursor.getString(column);
		cursor.close();
		return strPath;
	}
	
	/**
	 * Returns null for an empty path. On any error the stack trace is printed and the bitmap
	 * decoded so far, possibly null, is returned.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getBitmapByWidth(String localImagePath, int width, int addedScaling) {
		if (TextUtils.isEmpty(localImagePath))
			return null;
		
		Bitmap temBitmap = null;

		try {
			// The first decode reads only the image size, so no pixels are loaded before the
			// sample size is chosen.
			BitmapFactory.Options outOptions = new BitmapFactory.Options();
			outOptions.inJustDecodeBounds = true;
			temBitmap = BitmapFactory.decodeFile(localImagePath, outOptions);

			int outHeight = outOptions.outHeight;
			// For example, a 3000-pixel-wide image with width 400 and addedScaling 0 gives 3000 /
			// 400 + 1 = 8, so it is decoded at about an eighth of its size. Images no wider than
			// width are decoded at full size.
			if (outOptions.outWidth > width) {
				outOptions.inSampleSize = outOptions.outWidth / width + 1 + addedScaling;
				outOptions.outWidth = width;
				outOptions.outHeight = outOptions.outHeight / outOptions.inSampleSize;
			}

			outOptions.inJustDecodeBounds = false;
			outOptions.inPurgeable = true;
			outOptions.inInputShareable = true;
			temBitmap = BitmapFactory.decodeFile(localImagePath, outOptions);
			// Scales and center-crops the decoded image to a square of width by width pixels.
			temBitmap = ThumbnailUtils.extractThumbnail(temBitmap, width, width);

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return temBitmap;
	}

	/**
	 * Copies input to filename in 1024-byte chunks, replacing any existing file. It returns true
	 * only when the whole stream was read. It also closes input, so the caller must not reuse it.
	 */
	public static boolean writerToFile(String filename, InputStream input) {
		boolean isSucess = false;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(input);
			bos = new BufferedOutputStream(new FileOutputStream(filename));

			byte[] buf = new byte[1024];
			int len;
			while ((len = bis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}

			isSucess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The output is flushed before closing so buffered bytes reach the file. A failure
			// here is only printed and does not change the return value.
			try {
				if (bis != null)
					bis.close();
				if (bos != null) {
					bos.flush();
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isSucess;
	}

}
