/*
 * Hosts an UploadPicView as its whole content and passes picture results back into it. Each
 * SysPara request code selects one of the view's six image slots. That slot receives the path
 * Util.getPicPath takes from the returned intent.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import common.SysPara;
import common.Util;

import views.UploadPicView;

public class UploadPicActivity extends Activity {
	
	UploadPicView uploadPicView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		uploadPicView = new UploadPicView(UploadPicActivity.this);
		
		System.out.println("WenTiPhotoActivity");
		setContentView(uploadPicView.getView());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results that are not RESULT_OK are ignored, so the target slot keeps its previous
		// picture. Request codes outside the six listed are also ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SysPara.wentiimage:
				// For example, a result for wentiimage3 is routed to getPicimage3, and so on for
				// each slot.
				uploadPicView.setPicPath(Util.getPicPath(this, data), uploadPicView.getPicimage());
				break;				
			case SysPara.wentiimage1:
				uploadPicView.setPicPath(Util.getPicPath(this, data), uploadPicView.getPicimage1());
				break;
			case SysPara.wentiimage2:
				uploadPicView.setPicPath(Util.getPicPath(this, data), uploadPicView.getPicimage2());
				break;
			case SysPara.wentiimage3:
				uploadPicView.setPicPath(Util.getPicPath(this, data), uploadPicView.getPicimage3());
				break;
			case SysPara.wentiimage4:
				uploadPicView.setPicPath(Util.getPicPath(this, data), uploadPicView.getPicimage4());
				break;
			case SysPara.wentiimage5:
                    uploadPicView.setPicPath(Util.getPicPath(this, data), uploadPicView.getPicimage5());
                    break;
			}
		}
	}
}
