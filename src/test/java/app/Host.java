package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The host's part that Android plays for the app, and the stand-in server on the configured address. */
public final class Host {
	private Host() {
	}

	/** starts the stand-in on a new data folder holding one user and the app at its own versionCode 1 */
	public static HttpServer server(File data) throws IOException {
		// Files.write below needs the folder to exist already.
		data.mkdirs();
		Files.write(new File(data, "users.txt").toPath(), "test@example.com 123456\n".getBytes());
		// Publishes versionCode 1, the app's own, with must=0, so the server has nothing newer and
		// the update screen finishes without offering one.
		publish(data, 1, new byte[] {1}, 0);
		return start(data);
	}

	/** starts the stand-in on the port of -Duploadpic.server */
	public static HttpServer start(File data) throws IOException {
		String address = System.getProperty("uploadpic.server");
		return StandInServer.start(Integer.parseInt(address.substring(address.indexOf(':') + 1)), data);
	}

	/** publishes an APK of the app on the stand-in */
	public static void publish(File data, int versionCode, byte[] apk, int must) throws IOException {
		File folder = new File(data, "apk/UploadPicApp");
		folder.mkdirs();
		Files.write(new File(folder, versionCode + ".apk").toPath(), apk);
		// This is the file the server reads versionName and must from: versionCode 2 and must 1
		// give "versionName=2.0\nmust=1".
		Files.write(new File(folder, versionCode + ".properties").toPath(),
				("versionName=" + versionCode + ".0\nmust=" + must + "\n").getBytes());
	}

	/** runs the main thread's messages, letting time pass, until the condition holds */
	public static void waitFor(BooleanSupplier condition) {
		// The 20-second limit is wall time, not the looper's clock.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idleFor moves the paused main looper's clock on by 50 ms and runs what falls due, so
			// delayed posts fire. The real sleep gives the server and worker threads time to
			// answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** starts the manifest's launcher activity as Android would */
	public static Activity launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return run(intent).get();
	}

	/** the app's start: the launcher activity, the update screen it asks for (nothing newer), then the login form */
	public static Activity loginScreen() throws ClassNotFoundException {
		Activity login = launch();
		// Robolectric does not run started activities by itself, so the update screen is built
		// from the caller's recorded request.
		Activity update = startedForResult(login).get();
		waitFor(update::isFinishing);
		// The result is delivered only after the update screen has finished, as Android would
		// deliver it.
		handBack(login, update);
		waitFor(() -> login.findViewById(com.example.uploadpicapp.R.id.loginLayout).isShown());
		return login;
	}

	/** runs the activity that the caller started for result */
	public static ActivityController<? extends Activity> startedForResult(Activity caller) throws ClassNotFoundException {
		return run(shadowOf(caller).getNextStartedActivityForResult().intent);
	}

	/** creates, starts and resumes the activity that the intent names */
	private static ActivityController<? extends Activity> run(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component. A class that is not an Activity fails in
		// asSubclass with ClassCastException.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** hands the finished activity's result back to its caller */
	public static void handBack(Activity caller, Activity finished) {
		// The finished activity's own intent is the one the caller started, so the caller can
		// match it to its request code.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}
}
