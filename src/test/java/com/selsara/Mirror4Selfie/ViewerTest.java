package com.selsara.Mirror4Selfie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The picture viewer, opened with the mirror screen's pictures button, on photos saved as the camera names them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerTest.GifMovie.class)
public class ViewerTest extends Phone {
	/** A 4x2 GIF of two 100 ms frames (red, blue), looping. */
	static final String GIF = "R0lGODlhBAACAIAAAP8AAAAA/yH/C05FVFNDQVBFMi4wAwEAAAAh+QQACgAAACwAAAAABAACAAACBwRBEARBEAUAIfkEAAoAAAAsAAAAAAQAAgAAAgcMwzAMwzAFADs=";

	/** A share chooser or delete dialog left up closes and the viewer comes back, so that closing it ends its picture thread. */
	@After
	public void back() {
		if (screens.size() > 1 && ((CozyImgViewer) screens.get(1).get()).returningFromSubActivity) screens.get(1).pause().resume();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Saves 64x48 JPEGs (EXIF orientation 6 for a name ending in 6.jpg), or the GIF for a .gif name. */
	static void save(String... names) throws Exception {
		new File(CameraHelper.saveDirectory).mkdirs();
		for (String name : names) {
			String path = CameraHelper.saveDirectory + "/" + name;
			try (FileOutputStream out = new FileOutputStream(path)) {
				out.write(name.endsWith(".gif") ? Base64.decode(GIF, 0) : jpeg(64, 48));
			}
			if (name.endsWith("6.jpg")) {
				ExifInterface exif = new ExifInterface(path);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
				exif.saveAttributes();
			}
		}
	}

	/** Opens the viewer from the mirror screen's pictures button and waits for the first picture. */
	static CozyImgViewer openViewer() throws Exception {
		CozyMirror mirror = openMirror(false);
		click(mirror, R.id.x);
		Intent next = shadowOf(mirror).getNextStartedActivity();
		screens.get(0).pause().stop();
		CozyImgViewer viewer = open(CozyImgViewer.class, next);
		until(() -> viewer.imagePaths == null || CozyImgViewer.displayBitmap != null);
		return viewer;
	}

	static String counter(CozyImgViewer v) {
		return v.portraitCounter.getText().toString();
	}

	static String popupText() {
		return ((TextView) CameraHelper.popupView.findViewById(R.id.message_text)).getText().toString();
	}

	/** Two fingers spread apart. */
	static void pinch(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 150, 200);
		touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 170, 220);
		touch(v, MotionEvent.ACTION_MOVE, 100, 150, 250, 300);
	}

	static void doubleTap(View v) {
		for (int i = 0; i < 2; i++) {
			touch(v, MotionEvent.ACTION_DOWN, 150, 200);
			touch(v, MotionEvent.ACTION_UP, 150, 200);
		}
	}

	@Test
	public void listsNewestFirstWithThumbnailsAndBrowses() throws Exception {
		save("CM240315-103045001.jpg", "CM240315-103046002.jpg", "CM240315-110000006.jpg", "notes.txt");
		CozyImgViewer v = openViewer();
		assertEquals(Arrays.asList("CM240315-110000006.jpg", "CM240315-103046002.jpg", "CM240315-103045001.jpg"), v.imagePaths);
		assertEquals("1/3", counter(v));
		// The newest stands upright by its EXIF orientation 6: 48 wide.
		assertEquals(48, CozyImgViewer.displayBitmap.getWidth());
		assertEquals(3, v.gallery.getChildCount());
		for (Object name : v.imagePaths) assertTrue(new File(CameraHelper.thumbDirectory, (String) name).exists());
		assertNotNull(((ImageView) v.gallery.getChildAt(0)).getDrawable());
		// A fling to the right at the newest stays; to the left goes to the next older photo.
		fling(v.previewImage, 200, 0);
		assertEquals("1/3", counter(v));
		fling(v.previewImage, -200, 0);
		until(() -> CozyImgViewer.displayBitmap.getWidth() == 64);
		assertEquals("2/3", counter(v));
		// Where a tap or scroll on the thumbnails ends: the gallery selects the oldest.
		v.gallery.setSelection(2);
		until(() -> "3/3".equals(counter(v)));
		assertTrue(v.currentPath.endsWith("/CM240315-103045001.jpg"));
	}

	@Test
	public void pinchZoomsAndDoubleTapResets() throws Exception {
		save("CM240315-103045001.jpg");
		CozyImgViewer v = openViewer();
		pinch(v.previewImage);
		assertTrue(CameraHelper.viewerZoomScale > 100);
		doubleTap(v.previewImage);
		assertEquals(100, CameraHelper.viewerZoomScale);
	}

	@Test
	public void zoomedFlingUpGoesOnOnceTheBottomIsReached() throws Exception {
		save("CM240315-103045006.jpg", "CM240315-103046006.jpg");
		CozyImgViewer v = openViewer();
		pinch(v.previewImage);
		// The swipe scrolls the zoomed picture to its bottom, and the fling goes on to the next one.
		fling(v.previewImage, 0, -1000);
		assertEquals("2/2", counter(v));
	}

	@Test
	public void playsAnimatedGif() throws Exception {
		save("CM240315-103045001.jpg", "CM240315-120000002.gif");
		CozyImgViewer v = openViewer();
		// The 4x2 frames follow one another, a quarter turned as the viewer shows GIFs; edit is dimmed, crop hidden.
		Bitmap frame = CozyImgViewer.displayBitmap;
		assertEquals(2, frame.getWidth());
		until(() -> CozyImgViewer.displayBitmap != frame);
		assertEquals(0.1f, v.editButton.getAlpha(), 0.01f);
		assertEquals(View.GONE, v.cropButton.getVisibility());
	}

	@Test
	public void emptyFolderShowsTheGuide() throws Exception {
		CozyImgViewer v = openViewer();
		assertEquals(View.VISIBLE, v.findViewById(R.id.empty_image).getVisibility());
		click(v, R.id.edit_button);
		assertEquals(v.getString(R.string.empty_guide), popupText());
		assertTrue(CameraHelper.popupWindow.isShowing());
		// Red: back to the camera.
		CameraHelper.popupView.findViewById(R.id.cancel_OK).performClick();
		idle(10);
		assertTrue(v.isFinishing());
	}

	@Test
	public void deleteAsksThenRemovesThePhoto() throws Exception {
		save("CM240315-103045001.jpg", "CM240315-110000002.jpg");
		Robolectric.setupContentProvider(MediaRows.class, "media");
		CozyImgViewer v = openViewer();
		click(v, R.id.delete_button);
		assertTrue(CameraHelper.popupWindow.isShowing());
		assertEquals(v.getString(R.string.delete_guide), popupText());
		// Red: delete.
		CameraHelper.popupView.findViewById(R.id.cancel_OK).performClick();
		idle(10);
		assertFalse(new File(CameraHelper.saveDirectory, "CM240315-110000002.jpg").exists());
		assertEquals(Arrays.asList("CM240315-103045001.jpg"), v.imagePaths);
		assertFalse(CameraHelper.popupWindow.isShowing());
		until(() -> "1/1".equals(counter(v)));
		// Turned to landscape, a hint's picture of any shape is shown turned.
		v.orientationListener.onOrientationChanged(270);
		CameraHelper.showPreviewPopup(v.topBar, Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888), "", v.uiHandler, 4, 5, 6, false);
		assertEquals(60, CameraHelper.popupBitmap.getHeight());
	}

	@Test
	public void photoWithoutMediaRowStaysAndTheLastDeleteLeavesTheGuideUp() throws Exception {
		save("CM240315-103045001.jpg");
		CozyImgViewer v = openViewer();
		// No media-store row (a null cursor here): nothing is deleted and the viewer stays up.
		click(v, R.id.delete_button);
		CameraHelper.popupView.findViewById(R.id.cancel_OK).performClick();
		idle(10);
		assertTrue(new File(CameraHelper.saveDirectory, "CM240315-103045001.jpg").exists());
		assertEquals(1, v.adapter.getCount());
		assertFalse(v.isFinishing());
		Robolectric.setupContentProvider(MediaRows.class, "media");
		click(v, R.id.delete_button);
		CameraHelper.popupView.findViewById(R.id.cancel_OK).performClick();
		idle(300);
		assertEquals(0, v.adapter.getCount());
		assertEquals(View.VISIBLE, v.findViewById(R.id.empty_image).getVisibility());
		assertEquals(v.getString(R.string.empty_guide), popupText());
		assertTrue(CameraHelper.popupWindow.isShowing());
	}

	@Test
	public void shareOffersThePhotoThroughTheFileProvider() throws Exception {
		save("CM240315-103045001.jpg");
		CozyImgViewer v = openViewer();
		click(v, R.id.share_button);
		Intent chooser = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.selsara.Mirror4Selfie.provider", uri.getAuthority());
		assertEquals(64, BitmapFactory.decodeStream(v.getContentResolver().openInputStream(uri)).getWidth());
	}

	@Test
	public void cropWritesANewPhotoThatTheViewerLists() throws Exception {
		save("CM240315-103045001.jpg");
		CozyImgViewer v = openViewer();
		click(v, R.id.crop_button);
		Intent crop = shadowOf(v).getNextStartedActivityForResult().intent;
		screens.get(1).pause().stop();
		open(com.android.camera.CropImage.class, crop);
		screens.get(1).restart().resume();
		assertEquals(2, v.imagePaths.size());
		String cropped = (String) v.imagePaths.get(0);
		assertTrue(cropped.matches("CM\\d{6}-\\d{9}\\.jpg"));
		assertEquals(64, BitmapFactory.decodeFile(CameraHelper.saveDirectory + "/" + cropped).getWidth());
	}

	@Test
	public void editOpensTheEditorAndCloseLeaves() throws Exception {
		save("CM240315-103045001.jpg");
		CozyImgViewer v = openViewer();
		click(v, R.id.edit_button);
		assertEquals(CozyImgEditor.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
		assertEquals(64, CameraHelper.lastBitmap.getWidth());
		click(v, R.id.close_button);
		assertTrue(v.isFinishing());
	}

	@Test
	public void burstsAreRunsOfJpegsASecondApart() throws Exception {
		save("CM240315-103043000.jpg", "CM240315-103045001.jpg", "CM240315-103046002.jpg", "CM240315-103047003.gif",
				"CM240315-103047004.jpg");
		CozyImgViewer v = openViewer();
		// Newest first: 004.jpg, 003.gif, 002.jpg, 001.jpg, 000.jpg. The GIF and the 2 s gap end a burst.
		until(() -> v.burstEnd == 0);
		assertEquals(0, v.burstStart);
		v.gallery.setSelection(2);
		until(() -> v.burstEnd == 3);
		assertEquals(2, v.burstStart);
	}

	@Test
	public void editRightAfterADoubleTapOpensNoEditorWithoutPicture() throws Exception {
		save("CM240315-103045001.jpg");
		CozyImgViewer v = openViewer();
		// The double tap has the picture decoded again; Edit comes before that is done.
		doubleTap(v.previewImage);
		click(v, R.id.edit_button);
		assertTrue(shadowOf(v).getNextStartedActivity() == null || CameraHelper.lastBitmap != null);
	}

	/** The phone's media store: a row for each saved photo; deleting a row deletes its file. */
	public static class MediaRows extends ContentProvider {
		final List<String> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			if (new File(args[0]).exists() && rows.add(args[0])) cursor.addRow(new Object[] {rows.size() - 1});
			return cursor;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return where.startsWith("_id") && new File(rows.get(Integer.parseInt(args[0]))).delete() ? 1 : 0;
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
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** The phone's GIF decoder (Movie); the host has none. It shows the first frame at every time. */
	@Implements(Movie.class)
	public static class GifMovie {
		Bitmap frame;

		@Implementation
		protected static Movie decodeByteArray(byte[] data, int offset, int length) {
			Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
			((GifMovie) Shadow.extract(movie)).frame = BitmapFactory.decodeByteArray(data, offset, length);
			return movie;
		}

		@Implementation
		protected int width() {
			return frame.getWidth();
		}

		@Implementation
		protected int height() {
			return frame.getHeight();
		}

		@Implementation
		protected int duration() {
			return 200;
		}

		@Implementation
		protected boolean setTime(int ms) {
			return true;
		}

		@Implementation
		protected void draw(Canvas canvas, float x, float y) {
			canvas.drawBitmap(frame, x, y, null);
		}
	}
}
