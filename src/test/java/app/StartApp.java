package app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its Android host (not part of the test run):
 * mvn test -Dtest=StartApp. Starts the stand-in on stubs/data, the launcher activity,
 * the update screen it asks for, and prints the screen that the user then sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Uses stubs/data under the working directory, not a temporary folder. What is published
		// there decides whether an update is offered.
		HttpServer server = Host.start(new File("stubs/data"));
		try {
			Activity login = Host.loginScreen();
			System.out.println("== screen: " + login.getClass().getName());
			print(login.getWindow().getDecorView());
		} finally {
			server.stop(0);
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with all its children.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// A view without an id prints without a "#name".
			String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
			System.out.println(view.getClass().getSimpleName() + id + ": \"" + text.getText() + "\""
					+ (text.getHint() == null ? "" : " (hint \"" + text.getHint() + "\")"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
