package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.example.uploadpicapp.R;
import com.sun.net.httpserver.HttpServer;
import com.talveren.apkup.activities.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private File data;
	private byte[] installed;
	private byte[] newer;

	/** the device: the installed APK (the app's sourceDir) is a file, and external storage is mounted */
	@Before
	public void startServer() throws Exception {
		data = folder.newFolder("data");
		server = Host.server(data);
		// The fixed seed makes the bytes the same on every run.
		Random random = new Random(7);
		installed = new byte[40000];
		random.nextBytes(installed);
		newer = installed.clone();
		// This overwrites all 40000 bytes; the copy below then restores the first 30000, so newer
		// differs from installed only in its last 10000 bytes.
		random.nextBytes(newer);
		System.arraycopy(installed, 0, newer, 0, 30000);
		Host.publish(data, 1, installed, 0);
		File apk = folder.newFile("installed.apk");
		Files.write(apk.toPath(), installed);
		String name = RuntimeEnvironment.getApplication().getPackageName();
		// The package's sourceDir now names the file written above, so the patch is applied to
		// these installed bytes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(name).applicationInfo.sourceDir = apk.getPath();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static AlertDialog dialogSaying(String text) {
		// Both showing and text are checked, because the latest dialog may still be one from an
		// earlier step.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** hands the update screen's result to LoginActivity, and returns the dialog that LoginActivity shows */
	private static String failure(Activity login, Activity update) {
		Host.waitFor(update::isFinishing);
		// The value 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0); every failure path here
		// ends with it.
		assertEquals(1, shadowOf(update).getResultCode());
		// After the reset, the latest dialog can only be one shown during handBack. The message is
		// read without waiting, so it must be shown synchronously there.
		ShadowAlertDialog.reset();
		Host.handBack(login, update);
		return message(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** 立刻升级, up to the installer that the update screen starts */
	private static ShadowActivity.IntentForResult upgrade(Activity update) {
		dialogSaying("有新版本，是否更新？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> shadowOf(update).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult installer = shadowOf(update).getNextStartedActivityForResult();
		// The installer is the activity started with request code 13; any other start would fail
		// here.
		assertEquals(13, installer.requestCode);
		return installer;
	}

	@Test
	public void newerVersionIsPatchedAndInstalled() throws Exception {
		Host.publish(data, 2, newer, 0);
		Activity login = Host.launch();
		Activity update = Host.startedForResult(login).get();
		ShadowActivity.IntentForResult installer = upgrade(update);
		File apk = new File(installer.intent.getData().getPath());
		assertTrue(apk.getPath(), apk.getPath().endsWith("/GreeSJZ/UploadPicApp/temp/UploadPicApp.apk"));
		assertArrayEquals(newer, Files.readAllBytes(apk.toPath()));

		// RESULT_OK from the installer finishes the update screen at once, since the next lines
		// assert without waiting.
		shadowOf(update).receiveResult(installer.intent, Activity.RESULT_OK, null);
		assertTrue(update.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		Host.handBack(login, update);
		Host.waitFor(() -> login.findViewById(R.id.loginLayout).isShown());
	}

	@Test
	public void cancelledInstallFails() throws Exception {
		Host.publish(data, 2, newer, 0);
		Activity login = Host.launch();
		Activity update = Host.startedForResult(login).get();
		// A cancelled installer result turns into the failure code and the install-failed message.
		shadowOf(update).receiveResult(upgrade(update).intent, Activity.RESULT_CANCELED, null);
		assertEquals("更新或安装失败：安装失败，即将退出\n请扫描二维码下载完整版本", failure(login, update));
	}

	@Test
	public void laterIsRefusedWhenTheUpdateIsAMust() throws Exception {
		// must=1 makes 以后再说 (the negative button) end the update instead of skipping it.
		Host.publish(data, 2, newer, 1);
		Activity login = Host.launch();
		Activity update = Host.startedForResult(login).get();
		dialogSaying("有新版本，是否更新？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("更新或安装失败：本次更新太重要，不更不行啊，即将退出\n请扫描二维码下载完整版本", failure(login, update));
	}

	@Test
	public void failedVersionCheckOffersRetryThenFails() throws Exception {
		new File(data, "apk/UploadPicApp/1.apk").delete();
		Activity login = Host.launch();
		Activity update = Host.startedForResult(login).get();
		AlertDialog first = dialogSaying("未发布的应用：UploadPicApp");
		assertEquals("联网操作异常，请重试", shadowOf(first).getTitle().toString());
		// With the server stopped, the retry cannot connect, so a different dialog and a toast
		// follow.
		server.stop(0);
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog again = dialogSaying("获取版本数据异常");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("联网操作失败。"));
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("更新或安装失败：获取版本数据异常，即将退出\n请扫描二维码下载完整版本", failure(login, update));
	}

	@Test
	public void updateFailsWithoutStorageOrPatch() throws Exception {
		Host.publish(data, 2, newer, 0);
		new File(data, "apk/UploadPicApp/1.apk").delete();
		Activity login = Host.launch();
		// Storage is removed after launch but before the update screen is built, so the missing
		// card is seen when the user accepts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Host.startedForResult(login);
		dialogSaying("有新版本，是否更新？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> "sd卡不可用".equals(ShadowToast.getTextOfLatestToast()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The reset keeps dialogSaying from matching the dialog left over from the first run.
		ShadowAlertDialog.reset();
		login = Host.launch();
		Activity update = Host.startedForResult(login).get();
		dialogSaying("有新版本，是否更新？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("更新或安装失败：无补丁包，即将退出\n请扫描二维码下载完整版本", failure(login, update));
	}

	/** each kilobyte that the download reports moves the bar once */
	@Test
	public void downloadProgressCountsEachKilobyteOnce() throws Exception {
		Host.publish(data, 2, newer, 0);
		Activity update = Host.startedForResult(Host.launch()).get();
		upgrade(update);
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog is shown so that progress updates reach a live bar.
		bar.show();
		Field field = MainActivity.class.getDeclaredField("myHandler");
		field.setAccessible(true);
		// myHandler is private, so reflection is the only way to post messages straight to the
		// screen's handler.
		Handler handler = (Handler) field.get(update);
		// Message 15 carries a long and is sent first. The check below relies only on message 16
		// with argument 3 raising the progress by exactly 3.
		handler.obtainMessage(15, 100L).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		int before = bar.getProgress();
		handler.obtainMessage(16, 3).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 3, bar.getProgress());
	}

	/** a crash on a worker thread is shown with its cause; one on the main thread, and any after the screen, go to the handler that was there before */
	@Test
	public void uncaughtExceptionsAreShownOrHandedOn() throws Exception {
		// The runner's own handler is restored in finally, so a failed assertion cannot leave the
		// test handler installed for later tests.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = (thread, t) -> handedOn.add(t);
		// This is set before the update screen is created, so the screen records it as the handler
		// that was there before.
		Thread.setDefaultUncaughtExceptionHandler(before);
		try {
			Host.publish(data, 2, newer, 0);
			ActivityController<? extends Activity> update = Host.startedForResult(Host.launch());
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("坏了");
			});
			worker.start();
			worker.join();
			// The dialog text is the exception's toString, class name and message.
			dialogSaying("java.lang.IllegalStateException: 坏了");
			IllegalStateException crash = new IllegalStateException();
			// The crash is reported on the main thread, so it must reach the earlier handler and
			// not a dialog.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Arrays.asList(crash), handedOn);
			update.destroy();
			// Destroying the screen puts the earlier handler back as the default.
			assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}

	@Test
	public void patcherRefusesACorruptPatch() throws Exception {
		File old = folder.newFile("old.apk");
		Files.write(old.toPath(), installed);
		File patch = folder.newFile("bad.patch");
		Files.write(patch.toPath(), "BSDIFF40 but not a patch".getBytes());
		// Only a nonzero return is asserted; the output path is never created beforehand.
		assertNotEquals(0, MainActivity.patcher(old.getPath(), new File(folder.getRoot(), "new.apk").getPath(), patch.getPath()));
	}
}
