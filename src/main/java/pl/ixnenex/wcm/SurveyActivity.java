/*
 * Runs a Wi-Fi coverage survey over a floor plan: the user drags the plan under a fixed
 * viewfinder, places the access point, then records RSSI and link-speed samples at the viewfinder
 * position, and each result is stored through SurveyDbHandler. The viewfinder position is kept in
 * curPos in pixels of the current zoom and is divided by the SurveyState zoom before storage, so
 * stored points are full-size floor-plan pixels. The "done" action uploads the samples and AP
 * position in a background task; once the server has answered, another downloads a heatmap image
 * into HeatMapView. Sending packs the floor plan, the heatmap, an HTML page and marker images into a
 * zip and opens a share chooser. SurveyState is a singleton that holds zoom, view bounds, colour
 * and the AP and heatmap flags; onStop drops the reference and onResume fetches it again.
 */
package pl.ixnenex.wcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.ixnenex.wcm.views.ApView;
import pl.ixnenex.wcm.views.FloorPlanView;
import pl.ixnenex.wcm.views.HeatMapView;
import pl.ixnenex.wcm.views.SampleMapView;
import pl.ixnenex.wcm.views.ViewfinderView;

public class SurveyActivity extends Activity {
	
	/**
	 * Shared singleton; it is null between onStop and onResume, so nothing may touch it in that
	 * window.
	 */
	private SurveyState state;
	
	private Bitmap heatmap;
	private FrameLayout surveyCont;

	private FloorPlanView fPlanView;
	private ViewfinderView vFinder;
	private ApView apView;
	private SampleMapView sampleMapView;
	private HeatMapView heatmapView;

	/**
	 * In-memory copy of the stored samples; SampleMapView receives this same list, so adding or
	 * removing entries here changes what it draws on the next invalidate.
	 */
	private ArrayList<SurveySample> samples;
	private SurveyDbHandler dbHandler;
	
	/**
	 * Last raw screen coordinates of the finger, replaced on every move so each drag step scrolls
	 * only by the delta since the previous event.
	 */
	private int touchX;
	private int touchY;

	/**
	 * True once curPos holds a real position, either restored or taken from the viewfinder centre
	 * on first focus; later focus gains then leave it alone.
	 */
	private boolean centerCordSet;
	/**
	 * AP position in full-size floor-plan pixels, used by the HTML export and the upload.
	 */
	private Point apPos;
	/**
	 * Floor-plan point under the viewfinder centre, in pixels of the current zoom, kept within
	 * 0..uiViewWidth and 0..uiViewHeight by updateCurLoc.
	 */
	private Point curPos;
	
	private boolean pausedOnly;
	/**
	 * Set after a restore until the first focus gain has scrolled the containers from the centre
	 * back to the saved curPos.
	 */
	private boolean restoring;
	
	private WifiManager wMng;
	private WifiInfo wInfo;
	
	private Button btn_place;
	
	private HttpSurveyUploader httpUploader;
	
	private AlertDialog dgDone;
	/**
	 * Progress text of the done dialog; the upload and download tasks append their results to it,
	 * and the dialog button resets it.
	 */
	private String dgDoneMsg;
	
	private RelativeLayout fPlanCont;
	private RelativeLayout vFinderCont;
	private RelativeLayout apCont;
	private RelativeLayout sampleMapCont;
	private RelativeLayout heatmapCont;
	
	// WCM server address
	private static final String HM_URL = "http://wcm.host.example/hm/";
	
	// The filename to get the heatmap from server
	private String fPlanFilename;
	
	/**
	 * Restores the position, zoom and heatmap flag from a saved bundle, or starts at zoom 1 with
	 * view bounds equal to the full plan. It then loads samples, the AP position and the colour
	 * from the database, stacks the layer views in their containers and wires the place/save
	 * button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        state = SurveyState.getInstance();

        curPos = new Point();
        centerCordSet = false;
        pausedOnly = false;
        /*
         * if onCreate is called with a not null Bundle, restore the snapshot
         * saved in onSaveInstanceState
         */
        if (savedInstanceState != null) {
        	// The position is restored in the saved zoom's pixels, which is consistent because the
        	// zoom is restored with it.
        	curPos.x = savedInstanceState.getInt("curPosX");
        	curPos.y = savedInstanceState.getInt("curPosY");

        	state.setZoom(savedInstanceState.getFloat("zoom"));
        	// Marking the position as set keeps onWindowFocusChanged from overwriting the restored
        	// point with the viewfinder centre.
        	centerCordSet = true;
        	state.setHeatmapReady(savedInstanceState.getInt("heatmapReady"));
        	restoring = true;
        } else {
        	state.setZoom(SurveyState.ZOOM_NORMAL);
        	state.setUiViewWidth(state.getFPlanWidth());
        	state.setUiViewHeight(state.getFPlanHeight());
        }

        // create fPlanView before the layout is set
        fPlanView = new FloorPlanView(this);
		dgDoneMsg = "Uploading samples...";
		
		dbHandler = new SurveyDbHandler(this);
		// Assigned before SampleMapView is built, because that view keeps this list object.
		samples = dbHandler.getAllSamples();
		state.setUiColor(dbHandler.getUiColor());
		
		setContentView(R.layout.activity_survey);
		// surveyCont - container for all others views
		surveyCont = findViewById(R.id.survey);	
		
		fPlanCont = findViewById(R.id.floorplan);
		vFinderCont = findViewById(R.id.viewfinder);
		apCont = findViewById(R.id.ap);
		sampleMapCont = findViewById(R.id.surveysamples);
		heatmapCont = findViewById(R.id.heatmap);
		
		vFinder = new ViewfinderView(this);
		apView = new ApView(this);
		sampleMapView = new SampleMapView(this, samples);
		heatmapView = new HeatMapView(this);
		
		// FPLAN
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
		fPlanCont.addView(fPlanView, layoutParams);
		// VIEWFINDER
		vFinderCont.addView(vFinder);
		// AP
		apCont.addView(apView);
		// SAMPLES
		sampleMapCont.addView(sampleMapView);
		// HEATMAP
		heatmapCont.addView(heatmapView);
		
		httpUploader = new HttpSurveyUploader();
		btn_place = findViewById(R.id.btn_place);

		// Whether the AP is placed comes from the database rather than the bundle; with an AP
		// stored, the button starts in sample mode, and in landscape the label is split over two
		// lines.
		if (dbHandler.isApPlaced()) {
			state.setApPlaced(SurveyState.AP_PLACED);
			apPos = dbHandler.getApPosition();
			apView.setLocation(apPos);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				btn_place.setText("Save\nRSSI");
			} else {
				btn_place.setText("Save RSSI");
			}
		} else {
			state.setApPlaced(SurveyState.AP_NOT_PLACED);
			apPos = new Point();
		}
		
		btn_place.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				String msgText = "Not connected to WiFi network";
				// Both button actions need a connected Wi-Fi network; otherwise only the toast
				// with the default message is shown.
				if (wifiNetwork != null && wifiNetwork.isConnected()) {
					if (state.isApPlaced() == SurveyState.AP_NOT_PLACED) {
						// Dividing by the zoom converts to full-size plan pixels, e.g. curPos
						// (150, 80) at zoom 0.5 gives (300, 160).
						Point apLocPoint = new Point(Math.round(curPos.x*(1.0f/state.getZoom())), 
								Math.round(curPos.y*(1.0f/state.getZoom())));
						
						apPos = apLocPoint;
						apView.setLocation(apLocPoint);
						dbHandler.setApPosition(apLocPoint);
						state.setApPlaced(SurveyState.AP_PLACED);
						
						apView.invalidate();
						sampleMapView.invalidate();
						
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							btn_place.setText("Save\nRSSI");
						} else {
							btn_place.setText("Save RSSI");
						}
						
						msgText = "AP placed";
					} else {
						// In sample mode each tap records the current connection's RSSI and link
						// speed at the viewfinder point and appends the sample to both the list
						// and the database.
						SurveySample sample = new SurveySample(Math.round(curPos.x*(1.0f/state.getZoom())), 
								Math.round(curPos.y*(1.0f/state.getZoom())));
						
						// wMng is assigned at the end of onCreate, which completes before any
						// click can be delivered.
						wInfo = wMng.getConnectionInfo();
						int rssi = wInfo.getRssi();
						int speed = wInfo.getLinkSpeed();
						
						sample.setBitrate(speed);
						sample.setRssi(rssi);
						
						samples.add(sample);
						dbHandler.addSample(sample);
						
						sampleMapView.invalidate();
						msgText = "Rssi:" + rssi + ",Bitrate:" + speed;
					}
				}
				Toast toast = Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		
		wMng = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    }
	
	/**
	 * Removes the newest sample from the list and the database and redraws; only when no samples
	 * remain does it clear the AP-placed flag, also in the database, and restore the "Place AP" label.
	 */
	public void actionUndo(View view) {
		if (samples.size() > 0) {
			samples.remove(samples.size() - 1);
			dbHandler.removeLastSample();
		} else if (state.isApPlaced() == SurveyState.AP_PLACED) {
			state.setApPlaced(SurveyState.AP_NOT_PLACED);
			dbHandler.setApPlaced(false);
			btn_place.setText("Place AP");
		}
		apView.invalidate();
		sampleMapView.invalidate();
	}
	
	/**
	 * Requires a placed AP and more than two samples, i.e. at least three, plus any active
	 * network. It shows a progress dialog and then starts the upload task, which starts the download
	 * task once the server has answered.
	 */
	public void actionDone(View view) {
		ConnectivityManager connMgr = (ConnectivityManager) 
        getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if (samples.size() > 2 && state.isApPlaced() == SurveyState.AP_PLACED) {			
			if (netInfo != null && netInfo.isConnected()) {	
				// display simple progress dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dg_done_title);
				builder.setMessage(dgDoneMsg);
			    builder.setNeutralButton(
			    		R.string.dg_done_btn,
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dgDoneMsg = "Uploading samples...";
					}
				});
				dgDone = builder.create();
				dgDone.show();
				// The dialog's buttons exist only after show(), so they are disabled here;
				// DownloadImage enables them again when it finishes.
				Button dgDoneBtn = dgDone.getButton(DialogInterface.BUTTON_NEUTRAL);
				dgDoneBtn.setEnabled(false);
				
				// start samples uploading to server; the heatmap download follows its answer
				new UploadSurvey().execute();
			} else {
				Context context = getApplicationContext();
				CharSequence text = "No network connection";
				Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		} else {
			Context context = getApplicationContext();
			CharSequence text = "Place AP and take at least three samples.";
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * Called after the new colour is stored in SurveyState and the database; each overlay
	 * refreshes its colour and is redrawn.
	 */
	private void updateUiColor() {
		apView.updateColor();
		vFinder.updateColor();
		sampleMapView.updateColor();
		apView.invalidate();
		vFinder.invalidate();
		sampleMapView.invalidate();
	}	
	
	/**
	 * Clears samples in memory and in the database, the AP and heatmap flags and the heatmap
	 * bitmap, then redraws the layers.
	 */
	private void resetSurvey() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			btn_place.setText("Place\nAP");
		} else {
			btn_place.setText("Place AP");
		}
		samples.clear();
		state.setApPlaced(SurveyState.AP_NOT_PLACED);
		state.setHeatmapReady(SurveyState.HEATMAP_NOT_READY);
		heatmapView.clean();
		
		dbHandler.clearSamples();
		dbHandler.setApPlaced(false);
		
		apView.invalidate();
		sampleMapView.invalidate();
		heatmapView.invalidate();
	}
	
	/**
	 * Builds one absolutely positioned marker per sample, with the RSSI as its tooltip, plus an AP
	 * marker. Coordinates are full-size plan pixels, so the markers line up with the exported
	 * floor plan. Note the format order: top comes from y, then left from x. E.g. a sample at
	 * (100, 40) gets margin-top 34px and margin-left 94px.
	 */
	private String getHtmlSamples() {
		String res = "";
		
		final int IMG_OFFSET = -6; // image offset - make it better CENTERED on pixel
		
		for (SurveySample sample : samples) {
			int xpos = sample.getX() + IMG_OFFSET;
			int ypos = sample.getY() + IMG_OFFSET;
			int rssi = sample.getRssi();
			
			String curS = String.format(
				"<a href=\"#\" title=\"%s\">\r\n" +
				"<img style=\"position: absolute; margin-top: %spx; margin-left: %spx;\" src=\"sample.png\" />\r\n" +
				"</a>\r\n", 
				rssi, ypos, xpos);
			res += curS;
		}
		String apOut = String.format(
			"<a href=\"#\" title=\"AP\">\r\n" +
			"<img style=\"position: absolute; margin-top: %spx; margin-left: %spx;\" src=\"ap.png\" />\r\n" +
			"</a>\r\n", 
			apPos.y + IMG_OFFSET, apPos.x + IMG_OFFSET);
		res += apOut;
		
		return res;
	}
	
	/**
	 * Writes a zip into the app's external files directory, with every entry under a folder of the
	 * same name, then shares it through a chooser. On an IO error a toast tells so and nothing is
	 * shared.
	 */
	private void sendSurvey() {
		// simple implementation of dummy survey sharing	
		Intent sendSurvey = new Intent(Intent.ACTION_SEND);
		sendSurvey.setType("text/plain");
		sendSurvey.putExtra(Intent.EXTRA_SUBJECT, "WCM output");
		
		// The suffix has minute resolution, so two sends within the same minute produce the same
		// file name.
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH-mm");
		String dateSuffix = sdf.format(new Date());
		
		String survDirName = "survey" + dateSuffix;
		
		File zipFile = new File(getExternalFilesDir(null), survDirName + ".zip");	
	
		try {
			ZipOutputStream zipOut = new ZipOutputStream(
					new BufferedOutputStream(new FileOutputStream(zipFile)));
			
			ZipEntry entryFplan = new ZipEntry(
					survDirName + "/" + "floorplan.png");
			ZipEntry entryHmap = new ZipEntry(
					survDirName + "/" + "heatmap.png");
			ZipEntry entryPage = new ZipEntry(
					survDirName + "/" + "survey.html");
			ZipEntry entryApImg = new ZipEntry(
					survDirName + "/" + "ap.png");
			ZipEntry entrySampleImg = new ZipEntry(
					survDirName + "/" + "sample.png");
			
			// Each entry is started, written completely and closed before the next one begins.
			// This method is only reached when heatmapReady is 1, so a heatmap bitmap is expected.
			zipOut.putNextEntry(entryFplan);
			ByteArrayOutputStream fPlanOutStream = new ByteArrayOutputStream();
			fPlanView.getFloorplan().compress(Bitmap.CompressFormat.PNG, 100, fPlanOutStream);
			zipOut.write(fPlanOutStream.toByteArray());
			zipOut.closeEntry();
			
			zipOut.putNextEntry(entryHmap);
			ByteArrayOutputStream heatmapOutStream = new ByteArrayOutputStream();
			heatmapView.getHeatmap().compress(Bitmap.CompressFormat.PNG, 100, heatmapOutStream);
			zipOut.write(heatmapOutStream.toByteArray());
			zipOut.closeEntry();
			
			zipOut.putNextEntry(entryPage);
			ByteArrayOutputStream pageOut = new ByteArrayOutputStream();
			AssetManager assetManager = getAssets();
			// The page is the asset's HTML followed by the generated markers and the closing div,
			// body and html tags.
			InputStream is = assetManager.open("html/survey.html");
			byte[] htmlBeg = new byte[is.available()];
			is.read(htmlBeg);
			is.close();
			pageOut.write(htmlBeg);
			pageOut.write(getHtmlSamples().getBytes());
			pageOut.write("</div></body></html>".getBytes());
			zipOut.write(pageOut.toByteArray());
			zipOut.closeEntry();
			
			zipOut.putNextEntry(entryApImg);
			InputStream isAp = assetManager.open("html/ap.png");
			byte[] apBytes = new byte[isAp.available()];
			isAp.read(apBytes);
			isAp.close();
			zipOut.write(apBytes);
			zipOut.closeEntry();
			
			zipOut.putNextEntry(entrySampleImg);
			InputStream isSample = assetManager.open("html/sample.png");
			byte[] sampleBytes = new byte[isSample.available()];
			isSample.read(sampleBytes);
			isSample.close();
			zipOut.write(sampleBytes);
			zipOut.closeEntry();
			
			zipOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Saving survey failed", Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Saving survey failed", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri zipUri = Uri.fromFile(zipFile);
		sendSurvey.putExtra(Intent.EXTRA_STREAM, zipUri);
		
		startActivity(Intent.createChooser(sendSurvey, "Send survey"));
	}
	
	/**
	 * Rescales curPos and the scroll using the old zoom still held in state, and only then stores
	 * the new zoom. Only 1, 0.5 and 0.25 change the floor-plan image and the view bounds.
	 */
	private void setZoomAction(float newZoom) {
		updateLocOnZoomChange(state.getZoom(), newZoom);
		state.setZoom(newZoom);
		
		// tell background view to update its content
		if (newZoom == SurveyState.ZOOM_NORMAL) {
			fPlanView.setZoomNormal();
			state.setUiViewHeight(state.getFPlanHeight());
			state.setUiViewWidth(state.getFPlanWidth());
		} else if (newZoom == SurveyState.ZOOM_HALF) {
			fPlanView.setZoomHalf();
			state.setUiViewHeight(state.getFPlanHalfHeight());
			state.setUiViewWidth(state.getFPlanHalfWidth());
		} else if (newZoom == SurveyState.ZOOM_QUARTER) {
			fPlanView.setZoomQuarter();
			state.setUiViewHeight(state.getFPlanQuarterHeight());
			state.setUiViewWidth(state.getFPlanQuarterWidth());
		}
		
		// The heatmap rescales itself, and the other layers are relaid out and redrawn at the new
		// size.
		heatmapView.imgUpdateOnZoomChange();
		
		apView.requestLayout();
		fPlanView.requestLayout();
		sampleMapView.requestLayout();
		
		// refresh views
		apView.invalidate();
		fPlanView.invalidate();
		sampleMapView.invalidate();
	}
	
	public void setZoomNormal(View view) {
		setZoomAction(SurveyState.ZOOM_NORMAL);
	}
	
	public void setZoomHalf(View view) {
		setZoomAction(SurveyState.ZOOM_HALF);
	}
	
	public void setZoomQuarter(View view) {
		setZoomAction(SurveyState.ZOOM_QUARTER);
	}
	
	/**
	 * The viewfinder container is not scrolled, so it stays fixed while the plan, AP, sample and
	 * heatmap layers move together.
	 */
	private void scrollViews(int x, int y) {
		fPlanCont.scrollBy(x, y);
		apCont.scrollBy(x, y);
		sampleMapCont.scrollBy(x, y);
		heatmapCont.scrollBy(x, y);
	}

	/**
	 * Scales the viewfinder point by the zoom ratio and scrolls by the difference, so the same
	 * plan point stays under the viewfinder. E.g. (400, 300) going from zoom 1 to 0.5 becomes
	 * (200, 150) with a scroll of (-200, -150).
	 */
	private void updateLocOnZoomChange(float oldZoom, float newZoom) {
		int nCurPosX = Math.round(curPos.x * (newZoom/oldZoom));
		int nCurPosY = Math.round(curPos.y * (newZoom/oldZoom));
		
		scrollViews(nCurPosX - curPos.x, nCurPosY - curPos.y);
		
		curPos.x = nCurPosX;
		curPos.y = nCurPosY;
	}
	
	/**
	 * Runs after layout, so getCenterPoint sees measured sizes; losing focus only sets pausedOnly.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {			
			Point point = getCenterPoint();
			if (!centerCordSet) {
				curPos.x = point.x;
				curPos.y = point.y;
				centerCordSet = true;
			}
			// restored position, scroll views from the center to it
			if (restoring) {
				// The containers start unscrolled with the viewfinder centre over the plan point
				// equal to that centre; scrolling by the difference brings the saved point under
				// it.
				scrollViews(curPos.x - point.x, curPos.y - point.y);
				restoring = false;
			}
		} else {
			this.pausedOnly = true;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.survey, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Send works only once the heatmap is ready and otherwise shows a message. The colour list
	 * maps indexes 0, 1 and 2 to red, green and blue, and any other index to red.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_send:
				if (state.isHeatmapReady() == SurveyState.HEATMAP_READY) {
					sendSurvey();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.dg_send_msg)
						.setNeutralButton(R.string.dg_ok_btn,
							new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.action_reset:
				resetSurvey();
				break;
			case R.id.action_uicolor:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(R.string.dg_uicolor_text);
				builder.setItems(R.array.dg_uicolor_items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int newColor;
						switch (which) {
						case 0:
							newColor = Color.RED;
							break;
						case 1:
							newColor = Color.GREEN;
							break;
						case 2:
							newColor = Color.BLUE;
							break;
						default:
							newColor = Color.RED;
						}
						dbHandler.setUiColor(newColor);
						state.setUiColor(newColor);
						
						updateUiColor();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * On a move, the finger delta is reversed (touchX - rawX), so dragging right by 10 px gives
	 * -10 and the content follows the finger. updateCurLoc clamps the step at the plan edges.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchX = (int) event.getRawX();
				touchY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int rawX = (int) event.getRawX();
				int rawY = (int) event.getRawY();
				int[] scroll = updateCurLoc(touchX-rawX, touchY-rawY);
				scrollViews(scroll[0], scroll[1]);
	
				touchX = rawX;
				touchY = rawY;
				break;
			default:
				break;
		}
		return true;
	}
        
    @Override
    public void onStart() {
        super.onStart();
    }
        
    /**
     * Fetches the singleton again after onStop cleared it. The heatmap flag is taken from whether
     * HeatMapView holds a bitmap, overriding the restored flag, and the view bounds are recomputed
     * from the zoom.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        state = SurveyState.getInstance();
        if (heatmapView.getHeatmap() != null) {
        	state.setHeatmapReady(SurveyState.HEATMAP_READY);
        } else {
        	state.setHeatmapReady(SurveyState.HEATMAP_NOT_READY);
        }
        
        if (state.getZoom() == SurveyState.ZOOM_NORMAL) {
        	state.setUiViewWidth(state.getFPlanWidth());
        	state.setUiViewHeight(state.getFPlanHeight());
        } else if (state.getZoom() == SurveyState.ZOOM_HALF) {
        	state.setUiViewWidth(state.getFPlanHalfWidth());
        	state.setUiViewHeight(state.getFPlanHalfHeight());     	
        } else if (state.getZoom() == SurveyState.ZOOM_QUARTER) {
        	state.setUiViewWidth(state.getFPlanQuarterWidth());
        	state.setUiViewHeight(state.getFPlanQuarterHeight());  
        }
    }
        
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        pausedOnly = false;
        
        // drop the state reference; it is fetched again in onResume
        state = null;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * The position is saved in the current zoom's pixels together with the zoom, so onCreate
     * restores the two consistently.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	savedInstanceState.putInt("curPosX", curPos.x);
    	savedInstanceState.putInt("curPosY", curPos.y);
    	// Since Android 9 this runs after onStop has dropped state, so the singleton is read directly.
    	savedInstanceState.putInt("apPlaced", SurveyState.getInstance().isApPlaced());
    	savedInstanceState.putInt("heatmapReady", SurveyState.getInstance().isHeatmapReady());
    	savedInstanceState.putFloat("zoom", SurveyState.getInstance().getZoom());
    }
    
    /*
     * Moves the current position within the view bounds and
     * returns the scroll that was actually applied
     */
    private int[] updateCurLoc(int x, int y) {		
		// Example: curPos.x 10 with a step of -25 would leave the plan, so the step becomes -10
		// and curPos.x becomes 0; the returned scroll then stops the content at the edge. The
		// upper edge works the same against uiViewWidth and uiViewHeight.
		if (curPos.x + x < 0) {
			x = -curPos.x;
			curPos.x = 0;
		} else if (curPos.x + x > state.getUiViewWidth()) {
			x = state.getUiViewWidth() - curPos.x;
			curPos.x = state.getUiViewWidth();
		} else {
			curPos.x += x;
		}
		
		if (curPos.y + y < 0) {
			y = -curPos.y;
			curPos.y = 0;
		} else if (curPos.y + y > state.getUiViewHeight()) {
			y = state.getUiViewHeight() - curPos.y;
			curPos.y = state.getUiViewHeight();
		} else {
			curPos.y += y;
		}
		
		return new int[] {x, y};
    }
	
	/**
	 * Uses measured sizes, which are zero before the first layout, so it is called only once focus
	 * is gained.
	 */
	private Point getCenterPoint() {
		return new Point(vFinderCont.getMeasuredWidth()/2, vFinderCont.getMeasuredHeight()/2);
	}
	
	/**
	 * Fetches the heatmap PNG named by fPlanFilename with a 15 s connect and 10 s read timeout; an
	 * IOException or an undecodable body yields null.
	 */
	private class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			HttpURLConnection conn;
			Bitmap bitmap;
			try {
				String urlString = HM_URL + fPlanFilename + ".png";
				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				conn.getResponseCode();
				bitmap = BitmapFactory.decodeStream(conn.getInputStream());
			} catch (IOException ex) {
				ex.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// On success the heatmap becomes visible and is marked ready, which enables sending;
			// either way the result is appended to the dialog and its button is enabled.
			if (result != null) {
				dgDoneMsg += " succeed";
				dgDone.setMessage(dgDoneMsg);
				// The user may have left meanwhile, and onStop drops state, so the singleton is read directly.
				SurveyState.getInstance().setHeatmapReady(SurveyState.HEATMAP_READY);
				heatmapView.setBitmap(result);
				heatmapView.invalidate();
			} else {
				dgDoneMsg += " failed";
				dgDone.setMessage(dgDoneMsg);
			}
			Button dgDoneBtn = dgDone.getButton(DialogInterface.BUTTON_NEUTRAL);
			dgDoneBtn.setEnabled(true);
		}
	}
	
	/**
	 * Uploads the samples, the AP position and the full-size plan dimensions. result[0] is the
	 * HTTP status as text, and for status 200, result[1] carries the heatmap file name after its
	 * first colon.
	 */
	private class UploadSurvey extends AsyncTask<Void, Void, String[]> {
        
        @Override
        protected String[] doInBackground(Void... params) {
            return httpUploader.makeRequest(samples, apPos, 
            		SurveyState.getInstance().getFPlanWidth(), SurveyState.getInstance().getFPlanHeight());
        }
        
        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            
            Context context;
            CharSequence text;
           
            // if HTTP code is 200 then the file was uploaded successfully
            if (result[0].equals("200")) {
                text = "Upload completed";
                // E.g. "file:plan42\r\n" splits into "file" and "plan42\r\n", and the line breaks
                // are then stripped, leaving "plan42".
                String filename = result[1].split(":")[1];
                fPlanFilename = filename.replace("\r", "").replace("\n", "");
                dgDoneMsg += " succeed\n";
                dgDone.setMessage(dgDoneMsg);
            } else {
            	text = "Upload failed";
            	dgDoneMsg += " failed\n";
            	dgDone.setMessage(dgDoneMsg);
            }
            // The download starts whatever the upload result, and DownloadImage enables the
            // dialog's button when it finishes.
            dgDoneMsg += "Downloading heatmap...";
            dgDone.setMessage(dgDoneMsg);
            new DownloadImage().execute();
            context = getApplicationContext();
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
