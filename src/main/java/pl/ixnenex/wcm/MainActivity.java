package pl.ixnenex.wcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
* Main activity launching the interface. Allows the user to select the floorplan image to use for the survey,
* starts the survey.
*/
public class MainActivity extends Activity {
	/** Name of the file where the floorplan is stored */
	public static final String FILE_FLOORPLAN = "floorplan.png";
	/** Name of the file where the zip for upload is placed */
	public static final String FILE_ZIP = "survey.zip";
	/** Maximum accepted side length (width or height) of the floorplan image */
	public static final int MAX_SIZE = 1600;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	* Starts the survey. It is invoked by the survey_start button.
	* @param view view
	*/
	public void startSurvey(View view) {
		// The survey starts only if a decodable floorplan was saved earlier by onActivityResult.
		Bitmap tmpFPlan = BitmapFactory.decodeFile(getApplicationContext().getExternalFilesDir(null).getAbsolutePath()+"/"+FILE_FLOORPLAN);
		if (tmpFPlan == null) {
			AlertDialog dg = getFplanWarningDialog();
			dg.show();
		}
		else {
			Intent intent = new Intent(this, SurveyActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	* Handles the launching of the floorplan selection interface. It is invoked by the select_floorplan button.
	* @param view view
	*/
	public void selectFloorplan(View view) {
		Intent selectFplan = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		selectFplan.setType("image/png");
		selectFplan.putExtra("return-data", true);
		// Request code 1 must match the check in onActivityResult.
		startActivityForResult(selectFplan, 1);
	}
	
	/**
	* Handles the returned selected image from the gallery/filemanager. If all is fine the image is 
	* stored as png in the application working directory, otherwise the user is warned about the 
	* incorrect selection made and is asked to retry.
	*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// Cancelling the picker shows the warning; other non-OK results are ignored
				// silently.
				Uri imgUri = data.getData();
				String imgPath = getPathFromUri(imgUri);
				File floorplanFile = new File(getExternalFilesDir(null), FILE_FLOORPLAN);
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Reads only the dimensions without allocating pixel memory, so an oversized
					// image is sized before it is loaded.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imgPath, options);
					int imgHeight = options.outHeight;
					int imgWidth = options.outWidth;
					
					// Images within MAX_SIZE on both sides are copied byte for byte, keeping the
					// original PNG file.
					if(imgHeight <= MAX_SIZE && imgWidth <= MAX_SIZE) {
						File userFile = new File(imgPath);
						BufferedInputStream fis = new BufferedInputStream(new FileInputStream(userFile));
						BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(floorplanFile));
						// 1 MiB copy buffer; read returns -1 at end of stream, which ends the
						// loop.
						byte[] tmpArray = new byte[1048576];
						int avail = 0;
						while ((avail = fis.read(tmpArray)) > 0) {
							fos.write(tmpArray, 0, avail);
						}
						fis.close();
						fos.flush();
						fos.close();
					}
					else {
						// Scales so the longer edge becomes MAX_SIZE, e.g. 3200x1200 gives divider
						// 0.5 and 1600x600. A square image takes the height branch, which gives
						// the same result.
						float imgRatio = (float) imgWidth / imgHeight;
						int longerEdge = imgRatio>1 ? imgWidth : imgHeight;
						float divider = (float) MAX_SIZE / longerEdge;
						// Casting truncates, so the shorter edge may be one pixel smaller than
						// exact scaling.
						int newWidth = (int) (imgWidth * divider);
						int newHeight = (int) (imgHeight * divider);
						// The full image is decoded here at its original size before scaling, so
						// very large images need that much memory.
						Bitmap bigFplan = BitmapFactory.decodeFile(imgPath);
						Bitmap resizedFplan = Bitmap.createScaledBitmap(bigFplan, newWidth, newHeight, false);
						FileOutputStream resizedOut = new FileOutputStream(floorplanFile);
						resizedFplan.compress(Bitmap.CompressFormat.PNG, 100, resizedOut);
						resizedOut.close();
					}
					
				} catch (IOException e) {
					// a partly written or earlier floorplan must not stay in use
					floorplanFile.delete();
					AlertDialog dg = getFplanWarningDialog();
					dg.show();
				}
			}
			else if (resultCode==RESULT_CANCELED) {
				AlertDialog dg = getFplanWarningDialog();
				dg.show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	* Creates the warning dialog shown when there's an error with the user's floorplan selection (or when no selection is made).
	*/
	private AlertDialog getFplanWarningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dg_fplan_sel_msg)
				.setTitle(R.string.dg_fplan_sel_title)
				.setNeutralButton(R.string.dg_ok_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		return builder.create();
	}
	
	/**
	 * Resolves the file system path of the image behind the given content URI.
	 */
	private String getPathFromUri(Uri localUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(localUri, proj, null, null, null);
		int col_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		// Assumes the cursor has a row; an empty result makes getString fail.
		cursor.moveToFirst();
		return cursor.getString(col_index);
	}
}
