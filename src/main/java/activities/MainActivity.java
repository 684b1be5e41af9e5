/*
 * Builds the post-login screen in code: a MoveControlView hosts a MainBackgroundView and a
 * LeftMenuView and becomes the activity's whole content.
 */
package activities;

import android.app.Activity;
import android.os.Bundle;

import views.LeftMenuView;
import views.MainBackgroundView;
import views.MoveControlView;
import views.TabIndex;

/**
 * 登录后的主界面：左侧菜单与主界面
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MoveControlView moveControlView = new MoveControlView(this);
		// The left menu is given moveControlView itself, so the container has to exist before the
		// menu is created.
		moveControlView.setMainView(new MainBackgroundView(this), new LeftMenuView(moveControlView), TabIndex.wentiphoto);
		setContentView(moveControlView);
	}
}
