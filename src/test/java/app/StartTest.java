package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.example.uploadpicapp.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private File data;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh data folder, so earlier uploads or published APKs never carry
		// over.
		data = folder.newFolder("data");
		server = Host.server(data);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void startFindsNoNewerVersionAndShowsTheLoginForm() throws Exception {
		Activity login = Host.launch();
		// Peeking leaves the intent queued, so Host.startedForResult can still take it on the next
		// line.
		assertEquals(10, shadowOf(login).peekNextStartedActivityForResult().requestCode);
		Activity update = Host.startedForResult(login).get();
		Host.waitFor(update::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
		Host.handBack(login, update);
		// This waits rather than asserts, because the form appears only after main-thread messages
		// run.
		Host.waitFor(() -> login.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE);
		assertEquals("邮箱", ((EditText) login.findViewById(R.id.loginEdit)).getHint().toString());
		assertTrue(login.findViewById(R.id.passwordEdit).isShown());
		assertTrue(login.findViewById(R.id.loginButton).isShown());
	}
}
