/*
 * Builds a screen where the user picks up to six pictures and enters an email address, then
 * uploads them in the background. Each picture slot is an ImageView whose tag holds the chosen
 * file path, set through setPicPath. Submit reads those tags and the email into an UploadList and
 * sends it with HttpRequestPic on a HttpThreadManager task. The parsed reply returns through
 * MyHandler, which shows the message and, on success, finishes the Activity.
 */
package views;

import Entity.UploadList;
import Entity.User;

import JsonParse.ParseBase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.uploadpicapp.R;

import common.UserPreference;
import common.Util;

import java.lang.ref.WeakReference;

import protocols.HttpRequestPic;
import protocols.HttpThreadManager;

public class UploadPicView extends BaseView {
	ImageView picimage;

	ImageView picimage1;

	ImageView picimage2;

	ImageView picimage3;

	ImageView picimage4;

	ImageView picimage5;

	EditText mail;

	Button submit;

	/**
	 * Created during field initialisation, so it binds to the Looper of the thread that constructs
	 * the view. The upload task posts its results here, using string resource ids as message
	 * codes.
	 */
	MyHandler mHandler = new MyHandler(this);

	public MyHandler getmHandler() {
		return mHandler;
	}

	public void setmHandler(MyHandler mHandler) {
		this.mHandler = mHandler;
	}

	public UploadPicView(final Context context) {
		super(context, R.layout.activity_uploadpic);

		setTitle(R.string.wentiphoto, 0, 0);
		// The back button finishes the hosting Activity, so the context passed in must be an
		// Activity or the cast throws.
		setTitleBack(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) context).finish();

			}
		});

		// Runs after the super constructor, which supplies the inflated view that init searches
		// for its widgets.
		init();
	}

	private void init() {
		picimage = (ImageView) view.findViewById(R.id.wentiimage);
		picimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the tapped ImageView along with the Activity; setPicPath later takes such
				// a view and records the chosen path as its tag.
				Util.pickPicture((Activity) context, v);
			}

		});
		
		picimage1 = (ImageView) view.findViewById(R.id.wentiimage1);
		picimage1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.pickPicture((Activity) context, v);
			}

		});
		
		picimage2 = (ImageView) view.findViewById(R.id.wentiimage2);
		picimage2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.pickPicture((Activity) context, v);
			}

		});
		
		picimage3 = (ImageView) view.findViewById(R.id.wentiimage3);
		picimage3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.pickPicture((Activity) context, v);
			}

		});
		
		picimage4 = (ImageView) view.findViewById(R.id.wentiimage4);
		picimage4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.pickPicture((Activity) context, v);
			}

		});
		
		picimage5 = (ImageView) view.findViewById(R.id.wentiimage5);
		picimage5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.pickPicture((Activity) context, v);
			}

		});

		mail = (EditText) view.findViewById(R.id.mail);
		// Prefills the email field from the stored user info; the user can still edit it before
		// submitting.
		User user = new UserPreference(context).getUserInfo();
		mail.setText(user.getMail());

		submit = (Button) view.findViewById(R.id.wentiuploadbutton);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Tags are the only record of which slots hold a picture, so with all six null a
				// toast is shown and no request is made.
				if (picimage.getTag() == null  && picimage1.getTag() == null  && picimage2.getTag() == null
						&& picimage3.getTag() == null  && picimage4.getTag() == null  && picimage5.getTag() == null) {
					Toast.makeText(v.getContext(),
							com.talveren.appupgrade.R.string.view_need_pic, Toast.LENGTH_LONG).show();
					return;
				}

				// The upload is queued on HttpThreadManager instead of running inside the click
				// handler, and its results come back only through mHandler.
				HttpThreadManager.GetInstance().addTask(new Runnable() {

					@Override
					public void run() {
						// Only slots that have a tag are copied into the matching UploadList
						// field. For example, if only picimage2 and picimage5 were picked, just
						// setPicName2 and setPicName5 are called.
						UploadList uploadlist = new UploadList();
						if (picimage.getTag() != null) {
							uploadlist.setPicName(picimage.getTag().toString());
						}
						if (picimage1.getTag() != null) {
							uploadlist.setPicName1(picimage1.getTag().toString());
						}
						if (picimage2.getTag() != null) {
							uploadlist.setPicName2(picimage2.getTag().toString());
						}
						if (picimage3.getTag() != null) {
							uploadlist.setPicName3(picimage3.getTag().toString());
						}
						if (picimage4.getTag() != null) {
							uploadlist.setPicName4(picimage4.getTag().toString());
						}
						if (picimage5.getTag() != null) {
							uploadlist.setPicName5(picimage5.getTag().toString());
						}
						uploadlist.setUserMail(mail.getText().toString()) ;
						HttpRequestPic httpRequestPic = new HttpRequestPic(context);
						String json = httpRequestPic.UploadPic(uploadlist);
						System.out.println(json);
						// A null reply posts no message, so the screen shows nothing and stays
						// open.
						if (json != null) {
							ParseBase p = new ParseBase();
							if (p.parseResult(json)) {
								// ParseBase decides success; the parsed message text goes in obj
								// and the resource id in what, which selects the handler branch.
								mHandler.obtainMessage(com.talveren.appupgrade.R.string.handler_ok, p.parseMessage(json)).sendToTarget();
							} else {
								mHandler.obtainMessage(com.talveren.appupgrade.R.string.handler_error_fail,
										p.parseMessage(json)).sendToTarget();
							}

						}

					}
				});

			}

		});
	}

	/**
	 * Stores the path as the tag before decoding, so the path is still uploaded even when decoding
	 * returns null and the preview stays unchanged. The bitmap is scaled to the picture_width
	 * dimension.
	 */
	public void setPicPath(String picPath,ImageView viewchose) {
		viewchose.setTag(picPath);
		Bitmap bitmap = Util.getBitmapByWidth(picPath, view
				.getResources().getDimensionPixelSize(
						R.dimen.picture_width), 0);
		if (bitmap != null) {
			viewchose.setImageBitmap(bitmap);
		}
	}

	@Override
	public void setView(View view) {
		this.view = view;

	}

	@Override
	public View getView() {

		return this.view;
	}

	public ImageView getPicimage() {
		return picimage;
	}

	public void setPicimage(ImageView picimage) {
		this.picimage = picimage;
	}

	public Button getSubmit() {
		return submit;
	}

	public void setSubmit(Button submit) {
		this.submit = submit;
	}

	public ImageView getPicimage1() {
		return picimage1;
	}

	public void setPicimage1(ImageView picimage1) {
		this.picimage1 = picimage1;
	}

	public ImageView getPicimage2() {
		return picimage2;
	}

	public void setPicimage2(ImageView picimage2) {
		this.picimage2 = picimage2;
	}

	public ImageView getPicimage3() {
		return picimage3;
	}

	public void setPicimage3(ImageView picimage3) {
		this.picimage3 = picimage3;
	}

	public ImageView getPicimage4() {
		return picimage4;
	}

	public void setPicimage4(ImageView picimage4) {
		this.picimage4 = picimage4;
	}

	public ImageView getPicimage5() {
		return picimage5;
	}

	public void setPicimage5(ImageView picimage5) {
		this.picimage5 = picimage5;
	}

	public EditText getMail() {
		return mail;
	}

	public void setMail(EditText mail) {
		this.mail = mail;
	}

	private static class MyHandler extends Handler {

		/**
		 * Held weakly so queued messages do not keep the view alive.
		 */
		WeakReference<UploadPicView> mView;

		MyHandler(UploadPicView uploadPicView) {

			mView = new WeakReference<UploadPicView>(uploadPicView);

		}

		@Override
		public void handleMessage(Message msg) {
			UploadPicView uploadpicview = mView.get();
			switch (msg.what) {
			// Success shows the server message and closes the screen; every other code, including
			// handler_error_fail, only shows the message.
			case com.talveren.appupgrade.R.string.handler_ok:
				Toast.makeText(uploadpicview.context, msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				((Activity) uploadpicview.context).finish();
				break;
			default:
				Toast.makeText(uploadpicview.context, msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				break;
			}

		}

	}

}
