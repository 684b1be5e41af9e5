package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import activities.UploadPicActivity;

import com.example.uploadpicapp.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private File data;

	/** the device's gallery: MediaStore rows of its columns, _id and _data (the file) */
	public static class Gallery extends ContentProvider {
		/**
		 * The index in this list is the row id; for example, the first pick in a test gets id 0.
		 */
		static final List<String> files = new ArrayList<String>();
		/**
		 * Changing the order or set of these columns checks that the app finds the file by column
		 * name.
		 */
		static String[] columns;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are ignored, so every query returns a single row
			// built from the URI's id alone.
			MatrixCursor cursor = new MatrixCursor(columns);
			// MatrixCursor's RowBuilder skips a named column that the cursor lacks, so without a
			// _data column the row carries no file.
			cursor.newRow().add(MediaStore.Images.Media._ID, ContentUris.parseId(uri))
					.add(MediaStore.Images.Media.DATA, files.get((int) ContentUris.parseId(uri)));
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void startServer() throws Exception {
		data = folder.newFolder("data");
		server = Host.server(data);
		// files is static, so it is cleared to make row ids start at 0 again in each test.
		Gallery.files.clear();
		Gallery.columns = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
		// Registering under MediaStore.AUTHORITY makes the app's queries on MediaStore image URIs
		// reach Gallery.
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static Activity uploadScreen() throws Exception {
		Activity main = LoginTest.mainScreen();
		main.findViewById(R.id.leftmenu_wentiphoto).performClick();
		// The menu click only records the started intent, so the upload activity is built and set
		// up from it here.
		return Robolectric.buildActivity(UploadPicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** taps the picture and answers the gallery picker with a new image file */
	private File pick(Activity upload, int pictureId, int request) throws Exception {
		// The request code in the file name keeps each pick's file distinct, so uploads stored by
		// name cannot overwrite each other.
		File image = folder.newFile("photo" + request + ".png");
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", image);
		upload.findViewById(pictureId).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals(request, picker.requestCode);
		// The started intent is a chooser; the actual pick request travels in its EXTRA_INTENT.
		Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Gallery.files.add(image.getPath());
		// The row id is the index of the file just added, built on the pick intent's own data URI.
		Uri row = ContentUris.withAppendedId(pick.getData(), Gallery.files.size() - 1);
		shadowOf(upload).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(row));
		ImageView picture = upload.findViewById(pictureId);
		assertEquals(image.getPath(), picture.getTag());
		assertNotNull(picture.getDrawable());
		return image;
	}

	@Test
	public void uploadsTwoPickedPicturesUnderTheUsersMail() throws Exception {
		Activity upload = uploadScreen();
		assertEquals("问题照片", ((TextView) upload.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("test@example.com", ((EditText) upload.findViewById(R.id.mail)).getText().toString());
		File first = pick(upload, R.id.wentiimage, 130);
		File second = pick(upload, R.id.wentiimage3, 133);

		upload.findViewById(R.id.wentiuploadbutton).performClick();
		Host.waitFor(upload::isFinishing);
		assertEquals("上传成功，共2张照片", ShadowToast.getTextOfLatestToast());
		File kept = new File(data, "uploads/test@example.com");
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(kept, first.getName()).toPath()));
		assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(kept, second.getName()).toPath()));
	}

	/** another gallery's rows: the file is found by its column, and a row with no file leaves the picture unset */
	@Test
	public void pickedFileIsFoundByItsColumn() throws Exception {
		Activity upload = uploadScreen();
		// With _data placed first, a lookup by fixed position instead of by name would read the
		// id.
		Gallery.columns = new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
		pick(upload, R.id.wentiimage1, 131);

		// With only _id, the row has no path, so the picture's tag must stay null.
		Gallery.columns = new String[] {MediaStore.Images.Media._ID};
		upload.findViewById(R.id.wentiimage2).performClick();
		Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
		shadowOf(upload).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0)));
		assertNull(upload.findViewById(R.id.wentiimage2).getTag());
	}

	@Test
	public void uploadWithoutPictureAsksForOneAndSendsNothing() throws Exception {
		Activity upload = uploadScreen();
		upload.findViewById(R.id.wentiuploadbutton).performClick();
		assertEquals(upload.getString(R.string.view_need_pic), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(data, "uploads").exists());
		assertFalse(upload.isFinishing());

		upload.findViewById(R.id.back).performClick();
		assertTrue(upload.isFinishing());
	}

	@Test
	public void unknownMailIsRefusedAndTheScreenStays() throws Exception {
		Activity upload = uploadScreen();
		pick(upload, R.id.wentiimage5, 135);
		((EditText) upload.findViewById(R.id.mail)).setText("nobody@example.com");
		upload.findViewById(R.id.wentiuploadbutton).performClick();
		Host.waitFor(() -> "用户不存在：nobody@example.com".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(upload.isFinishing());
		assertFalse(new File(data, "uploads").exists());
	}
}
