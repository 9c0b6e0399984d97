/*
 * Exercises SurveyActivity end to end in Robolectric: panning and zooming the layered plan,
 * placing the access point, taking RSSI samples, undo, the upload on Done, the heat map, sharing a
 * zipped report, reset, colour choice and recreation. Each test starts from a fresh 800x600 plan
 * and a survey opened through MainActivity's survey_start. SurveyState is a singleton shared with
 * the activity, so setup clears its heat-map flag. Helpers fake the Wi-Fi connection through
 * Robolectric shadows and drive touch, click and menu events. planPoint turns the viewfinder
 * centre into full-size plan pixels, which are compared with what the database and the upload
 * hold, and startServer runs a local HTTP server that records upload bodies and serves one
 * heat-map PNG.
 */
package pl.ixnenex.wcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
	/**
	 * Size of the seeded plan in full-size pixels; the upload's fplan_size and the heat map's
	 * width at 1:1 are checked against it.
	 */
	private static final int PLAN_W = 800, PLAN_H = 600;
	private ActivityController<SurveyActivity> controller;
	private SurveyActivity survey;
	private HttpServer server;
	/** What the test's server answers to an upload, and the bodies it received. */
	private int uploadStatus = 200;
	/**
	 * Upload bodies in arrival order; the server's handler adds to this list, and tests read it
	 * after done() has waited for the dialog.
	 */
	private final List<String> uploads = new ArrayList<>();

	@Before
	public void openSurvey() throws Exception {
		// SurveyState is a singleton that outlives a test, so a heat map left ready by an earlier
		// test is cleared first.
		SurveyState.getInstance().setHeatmapReady(0);
		MainActivityTest.writePng(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
				MainActivity.FILE_FLOORPLAN), PLAN_W, PLAN_H);
		survey = reopen();
	}

	@After
	public void stopServer() {
		// Frees port 80 for the next test's server; tests that never start one leave the field
		// null.
		if (server != null) server.stop(0);
	}

	/** Opens the survey as MainActivity's survey_start does, with window focus as a device gives it. */
	private SurveyActivity reopen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.survey_start).performClick();
		// The intent that MainActivity started is passed on, so the survey opens exactly as the
		// button opens it.
		controller = Robolectric.buildActivity(SurveyActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// Focus is given by hand after setup, as a device gives it on showing the window.
		controller.get().onWindowFocusChanged(true);
		return controller.get();
	}

	private View layer(int id) {
		return survey.findViewById(id);
	}

	/** The full-size plan point under the viewfinder's centre. */
	private int[] planPoint() {
		float zoom = SurveyState.getInstance().getZoom();
		View finder = layer(R.id.viewfinder);
		// Adds the viewfinder's half size to the plan's scroll to get the displayed point, then
		// divides by zoom to get full-size pixels; with a 320-wide finder, scroll 100 and zoom
		// 0.5, x = (160 + 100) / 0.5 = 520.
		return new int[] {Math.round((finder.getWidth() / 2 + layer(R.id.floorplan).getScrollX()) / zoom),
				Math.round((finder.getHeight() / 2 + layer(R.id.floorplan).getScrollY()) / zoom)};
	}

	private void drag(int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp, and only the offset from 160,150 forms the drag:
		// as the pan test checks, a drag of -100,-50 scrolls the layers by +100,+50.
		survey.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 150, 0));
		survey.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 160 + dx, 150 + dy, 0));
		survey.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160 + dx, 150 + dy, 0));
	}

	private void click(String label) {
		ArrayList<View> found = new ArrayList<>();
		// Views are found by their visible text, so if a label appears more than once, the first
		// view found is clicked.
		survey.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Runs work posted to the main looper so that toasts, dialogs and view updates from the
		// click are visible to the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ImageView heatMap() {
		// The heat map is the first child of the heatmap layer; its drawable is null after a
		// reset.
		return (ImageView) ((ViewGroup) layer(R.id.heatmap)).getChildAt(0);
	}

	private Button place() {
		return (Button) survey.findViewById(R.id.btn_place);
	}

	/** The device's Wi-Fi: connected, with the given signal and link speed. */
	private void wifi(int rssi, int speed) {
		ConnectivityManager cm = survey.getSystemService(ConnectivityManager.class);
		NetworkInfo network = ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		// Both the Wi-Fi network and the active network are set, so a check of either sees a
		// connection; setting the active network to null later simulates losing it.
		shadowOf(cm).setActiveNetworkInfo(network);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(rssi);
		shadowOf(info).setLinkSpeed(speed);
		// RSSI and link speed are read from this connection info when the AP is placed or a sample
		// is saved.
		shadowOf(survey.getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	/** Places the AP here, then takes a sample at each given drag from the last point. */
	private void takeSurvey(int... drags) {
		// The AP is placed at the current viewfinder point, with -40 dBm and a speed of 72.
		wifi(-40, 72);
		place().performClick();
		// drags holds dx, dy pairs, so its length must be even.
		for (int i = 0; i < drags.length; i += 2) {
			drag(drags[i], drags[i + 1]);
			// Because i steps by 2, sample k (counting from 0) gets RSSI -50 - 2k and speed 54 -
			// 2k; three drags give RSSIs -50,-52,-54 and rates 54,52,50.
			wifi(-50 - i, 54 - i);
			place().performClick();
		}
	}

	/** Picks an item of the survey's own options menu. */
	private void menu(int id) {
		// The activity's own onCreateOptionsMenu fills the RoboMenu, so item ids resolve as they
		// do in the real menu.
		Menu menu = new RoboMenu(survey);
		survey.onCreateOptionsMenu(menu);
		survey.onOptionsItemSelected(menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The heat-map server: answers an upload with file:NAME and serves NAME's PNG only. */
	private void startServer() throws Exception {
		// Listens on port 80 on loopback; create throws if the port is in use, and the test then
		// fails.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/survey/submit", ex -> {
			uploads.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Every upload is answered with the name hm1, whatever the body holds, and with
			// uploadStatus as the status, so a test can force a failure.
			byte[] body = "file:hm1\r\n".getBytes();
			ex.sendResponseHeaders(uploadStatus, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/hm/", ex -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap map = Bitmap.createBitmap(PLAN_W, PLAN_H, Bitmap.Config.ARGB_8888);
			map.eraseColor(0x8000ff00);
			map.compress(Bitmap.CompressFormat.PNG, 100, png);
			// Only /hm/hm1.png gets the plan-sized PNG; any other path gets 404, and the length -1
			// means the response has no body.
			boolean known = ex.getRequestURI().getPath().equals("/hm/hm1.png");
			ex.sendResponseHeaders(known ? 200 : 404, known ? png.size() : -1);
			if (known) ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
	}

	/** Taps Done and waits until the dialog's button is enabled again. */
	private AlertDialog done() throws Exception {
		click("Done");
		return finished();
	}

	private AlertDialog finished() throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button is expected to stay disabled while the upload and download run, so
		// its becoming enabled marks the end of that work.
		Button ok = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		// Polls up to 400 times every 25 ms, about 10 s, and idles the main looper each time so
		// results posted back to the main thread reach the dialog.
		for (int i = 0; i < 400 && !ok.isEnabled(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ok.isEnabled());
		return dialog;
	}

	/** The colour of a layer's pixel, without its alpha: hairlines are drawn half covering two pixels. */
	private int colorAt(int id, int x, int y) {
		View view = ((ViewGroup) layer(id)).getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// OR-ing with opaque black sets alpha to 0xff, so a pixel that a hairline only half covers
		// still compares equal to the colour's RGB.
		return bitmap.getPixel(x, y) | Color.BLACK;
	}

	@Test
	public void panMovesEveryLayerButTheViewfinderAndStopsAtThePlanEdges() {
		int[] start = planPoint();
		// Before any pan the scroll is zero, so at zoom 1 the plan point is the viewfinder's
		// centre.
		assertArrayEquals(new int[] {layer(R.id.viewfinder).getWidth() / 2, layer(R.id.viewfinder).getHeight() / 2}, start);
		drag(-100, -50);
		for (int id : new int[] {R.id.floorplan, R.id.heatmap, R.id.surveysamples, R.id.ap}) {
			assertEquals(100, layer(id).getScrollX());
			assertEquals(50, layer(id).getScrollY());
		}
		assertEquals(0, layer(R.id.viewfinder).getScrollX());
		assertArrayEquals(new int[] {start[0] + 100, start[1] + 50}, planPoint());
		// Large drags show that the pan clamps: the viewfinder centre stops at the plan's top-left
		// corner, and then at its bottom-right corner, 800,600.
		drag(5000, 5000);
		assertArrayEquals(new int[] {0, 0}, planPoint());
		drag(-5000, -5000);
		assertArrayEquals(new int[] {PLAN_W, PLAN_H}, planPoint());
	}

	@Test
	public void zoomSwapsThePlanSizeAndKeepsThePointUnderTheViewfinder() {
		drag(-120, -60);
		int[] point = planPoint();
		String[] labels = {"1:2", "1:4", "1:1"};
		int[] widths = {PLAN_W / 2, PLAN_W / 4, PLAN_W};
		for (int i = 0; i < labels.length; i++) {
			click(labels[i]);
			View plan = ((ViewGroup) layer(R.id.floorplan)).getChildAt(0);
			// Measuring with an unspecified spec gives the image's own width at each zoom: 400,
			// 200, then 800.
			plan.measure(0, 0);
			assertEquals(widths[i], plan.getMeasuredWidth());
			int[] now = planPoint();
			// A 2-pixel tolerance absorbs the rounding at each zoom.
			assertEquals(point[0], now[0], 2);
			assertEquals(point[1], now[1], 2);
		}
	}

	@Test
	public void placeApNeedsWifiAndStoresTheApInFullSizePixels() {
		place().performClick();
		// Without a call to wifi() there is no connection, so placing is refused and the button
		// keeps its label.
		assertEquals("Not connected to WiFi network", ShadowToast.getTextOfLatestToast());
		assertEquals("Place AP", place().getText().toString());
		click("1:2");
		drag(-30, -20);
		int[] point = planPoint();
		wifi(-40, 72);
		place().performClick();
		assertEquals("AP placed", ShadowToast.getTextOfLatestToast());
		assertEquals("Save RSSI", place().getText().toString());
		SurveyDbHandler db = new SurveyDbHandler(survey);
		assertTrue(db.isApPlaced());
		// The position is stored in full-size pixels despite the 1:2 zoom; planPoint has already
		// divided by the zoom.
		assertEquals(new Point(point[0], point[1]), db.getApPosition());
	}

	@Test
	public void saveRssiStoresTheConnectionAtTheViewfinderPoint() {
		takeSurvey();
		click("1:4");
		drag(-10, -15);
		int[] point = planPoint();
		wifi(-67, 39);
		place().performClick();
		assertEquals("Rssi:-67,Bitrate:39", ShadowToast.getTextOfLatestToast());
		List<SurveySample> stored = new SurveyDbHandler(survey).getAllSamples();
		assertEquals(1, stored.size());
		assertArrayEquals(point, new int[] {stored.get(0).getX(), stored.get(0).getY()});
		assertEquals(-67, stored.get(0).getRssi());
		assertEquals(39, stored.get(0).getBitrate());
	}

	@Test
	public void undoRemovesSamplesNewestFirstThenTheAp() throws Exception {
		int x = planPoint()[0];
		// Four samples at 10-pixel steps to the right of the AP, because each drag of -10 moves
		// the point +10.
		takeSurvey(-10, 0, -10, 0, -10, 0, -10, 0);
		click("Undo");
		assertEquals(3, new SurveyDbHandler(survey).getAllSamples().size());
		startServer();
		done();
		// One undo has removed the newest sample, at x+40, so the first three remain in order.
		assertEquals((x + 10) + "," + (x + 20) + "," + (x + 30), new JSONObject(uploads.get(0)).getString("xpoints"));
		click("Undo");
		click("Undo");
		click("Undo");
		// Three more undos remove the remaining samples; the AP stays, so the button still saves
		// RSSI.
		assertEquals("Save RSSI", place().getText().toString());
		click("Undo");
		assertEquals("Place AP", place().getText().toString());
		// Reopening reads the database, so the undone AP and samples must be gone there too, not
		// only in memory.
		survey = reopen();
		assertEquals("Place AP", place().getText().toString());
		assertTrue(new SurveyDbHandler(survey).getAllSamples().isEmpty());
		wifi(-40, 72);
		place().performClick();
		assertEquals("AP placed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void doneUploadsTheSurveyAndShowsTheHeatMapItNames() throws Exception {
		int[] ap = planPoint();
		// Each drag moves the point by its opposite, adding up: the samples lie at +10,+20, then
		// +40,+20, then +40,+60 from the AP.
		takeSurvey(-10, -20, -30, 0, 0, -40);
		startServer();
		AlertDialog dialog = done();
		assertEquals("Uploading samples... succeed\nDownloading heatmap... succeed", shadowOf(dialog).getMessage());
		JSONObject sent = new JSONObject(uploads.get(0));
		assertEquals((ap[0] + 10) + "," + (ap[0] + 40) + "," + (ap[0] + 40), sent.getString("xpoints"));
		assertEquals((ap[1] + 20) + "," + (ap[1] + 20) + "," + (ap[1] + 60), sent.getString("ypoints"));
		assertEquals("-50,-52,-54", sent.getString("rssis"));
		assertEquals("54,52,50", sent.getString("rates"));
		assertEquals(ap[0] + "," + ap[1], sent.getString("ap_pos"));
		assertEquals(PLAN_W + "," + PLAN_H, sent.getString("fplan_size"));
		// 1 marks the heat map as ready; the setup sets the flag to 0.
		assertEquals(1, SurveyState.getInstance().isHeatmapReady());
		assertTrue(new File(survey.getExternalFilesDir(null), "tmp_hmap.png").exists());
		click("1:2");
		// At 1:2 the heat map is scaled to half the plan's width, like the floor plan layer.
		assertEquals(PLAN_W / 2, heatMap().getDrawable().getIntrinsicWidth());
	}

	@Test
	public void leavingWhileDoneRunsStillBringsTheHeatMapBack() throws Exception {
		takeSurvey(-10, 0, -10, 0, -10, 0);
		startServer();
		click("Done");
		// The activity is stopped while the upload runs, so the result arrives while it is in the
		// background.
		controller.pause().stop();
		finished();
		controller.restart().resume();
		// After the restart the heat map is shown at full width, so the result that arrived while
		// the activity was stopped was kept.
		assertEquals(PLAN_W, heatMap().getDrawable().getIntrinsicWidth());
		assertEquals(1, SurveyState.getInstance().isHeatmapReady());
	}

	@Test
	public void doneRefusesAnUnfinishedSurveyAndReportsAFailedUpload() throws Exception {
		startServer();
		click("Done");
		// With no AP and no samples, Done only shows a toast; with two samples the same refusal
		// follows, and nothing reaches the server.
		assertEquals("Place AP and take at least three samples.", ShadowToast.getTextOfLatestToast());
		takeSurvey(-10, 0, -10, 0);
		click("Done");
		assertEquals("Place AP and take at least three samples.", ShadowToast.getTextOfLatestToast());
		assertTrue(uploads.isEmpty());
		takeSurvey(-10, 0);
		// With the active network cleared, Done stops before uploading.
		shadowOf(survey.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		click("Done");
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertTrue(uploads.isEmpty());
		wifi(-50, 54);
		// The server now answers 500, so the upload fails and the heat-map flag stays at 0.
		uploadStatus = 500;
		AlertDialog dialog = done();
		assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Uploading samples... failed\n"));
		assertEquals(0, SurveyState.getInstance().isHeatmapReady());
	}

	@Test
	public void sendNeedsAHeatMapThenSharesTheZippedReport() throws Exception {
		// Before any heat map exists, send only shows the dg_send_msg dialog.
		menu(R.id.action_send);
		assertEquals(survey.getString(R.string.dg_send_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		int[] ap = planPoint();
		takeSurvey(-10, 0, -10, 0, -10, 0);
		startServer();
		done();
		menu(R.id.action_send);
		Intent chooser = shadowOf(survey).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Map<String, String> entries = new HashMap<>();
		// The stream URI carries a file path here, which is read straight from disk.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				String[] path = e.getName().split("/");
				// Each entry sits one folder deep, in a folder whose name starts with survey_.
				assertEquals(2, path.length);
				assertTrue(path[0].startsWith("survey_"));
				// ISO-8859-1 maps each byte to one char, so the PNG entries are read without
				// decoding errors.
				entries.put(path[1], new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		assertEquals(Set.of("floorplan.png", "heatmap.png", "survey.html", "ap.png", "sample.png"), entries.keySet());
		String page = entries.get("survey.html");
		// The number of split pieces minus one counts the occurrences; the limit of -1 keeps a
		// trailing empty piece.
		assertEquals(3, page.split("src=\"sample.png\"", -1).length - 1);
		// The last sample, 30 px right of the AP, is drawn with its image offset 6 px up and left:
		// top ap-6, left ap+30-6 = ap+24; the AP image uses the same offsets.
		assertTrue(page.contains("margin-top: " + (ap[1] - 6) + "px; margin-left: " + (ap[0] + 24) + "px;\" src=\"sample.png\""));
		assertTrue(page.contains("margin-top: " + (ap[1] - 6) + "px; margin-left: " + (ap[0] - 6) + "px;\" src=\"ap.png\""));
		assertTrue(page.endsWith("</div></body></html>"));
	}

	@Test
	public void resetClearsSamplesApAndHeatMapInMemoryAndDatabase() throws Exception {
		takeSurvey(-10, 0, -10, 0, -10, 0);
		startServer();
		done();
		menu(R.id.action_reset);
		SurveyDbHandler db = new SurveyDbHandler(survey);
		assertTrue(db.getAllSamples().isEmpty());
		assertFalse(db.isApPlaced());
		assertEquals("Place AP", place().getText().toString());
		assertEquals(0, SurveyState.getInstance().isHeatmapReady());
		// Reset also clears the heat map's image view.
		assertNull(heatMap().getDrawable());
		// The Wi-Fi set by takeSurvey is still connected, so a new AP can be placed; Done then
		// refuses for lack of samples.
		place().performClick();
		assertEquals("AP placed", ShadowToast.getTextOfLatestToast());
		click("Done");
		assertEquals("Place AP and take at least three samples.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void colourChoiceIsStoredAndDrawsApSamplesAndViewfinder() {
		int[] ap = planPoint();
		takeSurvey(-10, 0);
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		// Going through items 2, 1, 0 makes each choice change the colour, since the database
		// starts at red.
		for (int which = 2; which >= 0; which--) {
			menu(R.id.action_uicolor);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			assertEquals(colors[which], new SurveyDbHandler(survey).getUiColor());
			// Reads a pixel in row 1 at the viewfinder's centre column.
			assertEquals(colors[which], colorAt(R.id.viewfinder, layer(R.id.viewfinder).getWidth() / 2, 1));
			assertEquals(colors[which], colorAt(R.id.ap, ap[0], ap[1]));
			// A pixel 8 px right of the AP is read; the first sample lies 10 px right of it.
			assertEquals(colors[which], colorAt(R.id.surveysamples, ap[0] + 8, ap[1]));
		}
	}

	@Test
	public void rotationKeepsZoomPointAndHeatMapAndReopeningReloadsTheSurvey() throws Exception {
		takeSurvey(-10, 0, -10, 0, -10, 0);
		startServer();
		done();
		menu(R.id.action_uicolor);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		click("1:2");
		drag(-40, -30);
		int[] point = planPoint();
		// recreate rebuilds the activity as a rotation does; zoom, the viewed point and the heat
		// map must all come back.
		controller.recreate();
		survey = controller.get();
		survey.onWindowFocusChanged(true);
		assertEquals(0.5f, SurveyState.getInstance().getZoom(), 0f);
		assertArrayEquals(point, planPoint());
		assertEquals(PLAN_W / 2, heatMap().getDrawable().getIntrinsicWidth());
		survey = reopen();
		assertEquals("Save RSSI", place().getText().toString());
		// The colour choice survives reopening because it is stored in the database.
		assertEquals(Color.BLUE, colorAt(R.id.viewfinder, layer(R.id.viewfinder).getWidth() / 2, 1));
		click("Undo");
		click("Undo");
		click("Undo");
		assertEquals("Save RSSI", place().getText().toString());
		click("Undo");
		assertEquals("Place AP", place().getText().toString());
	}
}
