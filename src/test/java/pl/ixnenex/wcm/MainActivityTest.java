/*
 * Drives MainActivity in Robolectric through its two buttons: choosing a floor plan and starting a
 * survey. pick registers MediaProvider as the "media" authority, so the content URI in the
 * picker's result resolves to a file made by writePng. It then feeds that result to the activity
 * and returns the place where the stored plan is expected, under the external files directory. The
 * tests check the stored plan's size or bytes, the warning dialog for a cancelled or unreadable
 * pick, and that survey_start opens SurveyActivity only when a plan file exists.
 */
package pl.ixnenex.wcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The gallery's MediaStore: one row whose DATA column points at the given file. */
	static class MediaProvider extends ContentProvider {
		/**
		 * The path that each query returns; the uri, projection and selection are ignored, so any
		 * media URI resolves to this one row.
		 */
		final String path;
		MediaProvider(String path) { this.path = path; }
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			// Only the DATA column is offered, as a one-row MatrixCursor.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		/**
		 * Writes are refused: insert yields no URI, and delete and update report zero rows.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String sel, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
	}

	/** Writes a PNG of the given size to the device's storage, as the gallery holds it. */
	static File writePng(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Fills every pixel with one opaque colour so the written image has fixed, non-empty
		// content.
		bitmap.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Picks the given image through select_floorplan and returns the stored floor plan. */
	private File pick(File image) {
		ShadowContentResolver.registerProviderInternal("media", new MediaProvider(image.getPath()));
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.select_floorplan).performClick();
		ShadowActivity shadow = shadowOf(activity);
		// The click must have started the picker for a result; its own intent is passed back so
		// receiveResult matches the request.
		Intent picker = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("image/png", picker.getType());
		// Any media URI would do, since MediaProvider answers every query with the same row.
		shadow.receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Only the expected location is returned; each test checks the content or existence
		// itself.
		return new File(activity.getExternalFilesDir(null), MainActivity.FILE_FLOORPLAN);
	}

	@Test
	public void chooseFloorplanScalesALargeImageToTheMaximumSide() throws Exception {
		// A 2000x1000 image shrinks so that its longer side is 1600: the scale 1600/2000 = 0.8
		// gives 1600x800 and keeps the 2:1 ratio.
		File plan = pick(writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png"), 2000, 1000));
		Bitmap stored = BitmapFactory.decodeFile(plan.getPath());
		assertEquals(1600, stored.getWidth());
		assertEquals(800, stored.getHeight());
	}

	@Test
	public void chooseFloorplanCopiesASmallImageByteForByte() throws Exception {
		// A width of 1600 equals the maximum side, so no scaling is expected and the file must be
		// copied unchanged.
		File image = writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "small.png"), 1600, 300);
		File plan = pick(image);
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(plan.toPath()));
	}

	@Test
	public void chooseFloorplanThatCannotBeReadWarnsAndKeepsNoPlan() throws Exception {
		// A plan from an earlier choice is written first so the test can see it removed.
		File old = writePng(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), MainActivity.FILE_FLOORPLAN), 400, 300);
		File unreadable = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unreadable.png");
		// A directory at the image path can be neither decoded nor copied, which makes the pick
		// fail.
		unreadable.mkdir();
		pick(unreadable);
		assertWarningShown(RuntimeEnvironment.getApplication());
		// A failed pick deletes the earlier plan instead of keeping it.
		assertFalse(old.exists());
	}

	@Test
	public void cancellingThePickerShowsTheWarning() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.select_floorplan).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertWarningShown(activity);
	}

	@Test
	public void startSurveyWithoutAFloorplanWarnsAndStartsNothing() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.survey_start).performClick();
		assertWarningShown(activity);
		// Null means that the click started no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void startSurveyWithAFloorplanOpensTheSurvey() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The plan is written after setup, so MainActivity must look for the file when the button
		// is clicked, not when it is created.
		writePng(new File(activity.getExternalFilesDir(null), MainActivity.FILE_FLOORPLAN), 400, 300);
		activity.findViewById(R.id.survey_start).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, started).setup().get();
		// The survey's view width takes the plan's 400-pixel width and is read through the
		// SurveyState singleton.
		assertEquals(400, SurveyState.getInstance().getUiViewWidth());
		assertNotNull(survey.findViewById(R.id.btn_place));
	}

	private static void assertWarningShown(Context context) {
		// Reads the newest dialog Robolectric has recorded, so call it right after the action that
		// should show the warning.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.dg_fplan_sel_msg), shadowOf(dialog).getMessage());
	}
}
