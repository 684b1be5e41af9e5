package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import Session.Session_2;
import activities.MainActivity;
import activities.UploadPicActivity;

import com.example.uploadpicapp.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import views.MoveControlView;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh data folder holding only the sample user and versionCode 1.
		server = Host.server(folder.newFolder("data"));
	}

	@After
	public void stopServer() {
		// No delay, so the port set by uploadpic.server is free for the next test.
		server.stop(0);
	}

	static Activity login(String mail, String password) throws Exception {
		Activity login = Host.loginScreen();
		((EditText) login.findViewById(R.id.loginEdit)).setText(mail);
		((EditText) login.findViewById(R.id.passwordEdit)).setText(password);
		// The click only sends the request. Callers wait for the answer through Host.waitFor.
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	/** logs the sample user in and runs the main screen it opens */
	static Activity mainScreen() throws Exception {
		Activity login = login("test@example.com", "123456");
		Host.waitFor(login::isFinishing);
		// The main screen is built by hand from the intent the login screen recorded, because
		// Robolectric does not start it.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@Test
	public void loginOpensTheMainScreenAndSavesTheUser() throws Exception {
		Activity login = login("test@example.com", "123456");
		Host.waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("test@example.com", Session_2.LoginUser.getMail());
		String saved = login.getSharedPreferences("userInfo", 0).getString("userJson", "");
		// The server echoes kaiJiPwd in userBean, so the saved JSON holds the password. The
		// message argument shows the saved text if the check fails.
		assertTrue(saved, saved.contains("\"kaiJiPwd\":\"123456\""));

		// A second start reads the saved preferences and fills in the form.
		Activity next = Host.loginScreen();
		assertEquals("test@example.com", ((EditText) next.findViewById(R.id.loginEdit)).getText().toString());
		assertEquals("123456", ((EditText) next.findViewById(R.id.passwordEdit)).getText().toString());
	}

	@Test
	public void refusedLoginShowsTheServersMessageAndStays() throws Exception {
		Activity login = login("test@example.com", "wrong");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast shows the server's own refusal text, unchanged.
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// With the server stopped, the next click cannot connect. The toast is reset so the wait
		// sees only the new toast.
		server.stop(0);
		ShadowToast.reset();
		login.findViewById(R.id.loginButton).performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("联网操作失败。"));
		assertFalse(login.isFinishing());
	}

	private static void drag(ViewGroup view, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		// All three events use y=200 and are 50 ms apart. Right to left (200→100) closes the menu,
		// and left to right (50→200) opens it again.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void mainScreenSlidesItsMenuAndOpensItsItems() throws Exception {
		Activity main = mainScreen();
		MoveControlView moveView = (MoveControlView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// The menu takes three quarters of the width: 480 px gives 360. When the menu is open, the
		// third child's left edge sits there.
		int menuWidth = moveView.getWidth() * 3 / 4;
		// The slide animates on the looper, so the test waits instead of asserting at once.
		Host.waitFor(() -> moveView.getChildAt(2).getLeft() == menuWidth);
		assertEquals(MoveControlView.LEFT, moveView.getNowState());

		drag(moveView, 200, 100);
		Host.waitFor(() -> moveView.getChildAt(2).getLeft() == 0);
		assertEquals(MoveControlView.MAIN, moveView.getNowState());
		drag(moveView, 50, 200);
		Host.waitFor(() -> moveView.getChildAt(2).getLeft() == menuWidth);

		main.findViewById(R.id.leftmenu_wentiphoto).performClick();
		assertEquals(UploadPicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.leftmenu_exit).performClick();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
		// The negative button only closes the dialog. The test then waits for it to go.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitFor(() -> !exit.isShowing());
	}
}
