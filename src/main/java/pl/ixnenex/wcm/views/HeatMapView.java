/*
 * Shows a heat map over the floor plan at the shared zoom level, keeping the heat map at full size
 * plus copies scaled to the floor plan's half and quarter dimensions. The map is loaded from a PNG
 * in the app's external files directory when the shared state marks it ready. It can also be
 * handed in through setBitmap, which writes it to that same file so a later instance can reload
 * it. imgUpdateOnZoomChange selects the drawable for the current zoom, and clean drops everything
 * so the view shows nothing.
 */
package pl.ixnenex.wcm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.ixnenex.wcm.SurveyState;

public class HeatMapView extends ImageView {
	private SurveyState state = SurveyState.getInstance();

	public final static String FILE_HEATMAP = "tmp_hmap.png";
	private Bitmap imgHmapNorm, imgHmapHalf, imgHmapQuar;
	private BitmapDrawable drHmapNorm, drHmapHalf, drHmapQuar;

	// Load and prepare Bitmaps from disk, if they are present - otherwise remain null
	public HeatMapView(Context context) {
		super(context);
		
		// Only if heatmap ready
		if (state.isHeatmapReady() == SurveyState.HEATMAP_READY) {
			// Look for heat map file on disk
			imgHmapNorm = BitmapFactory.decodeFile(context.getExternalFilesDir(null).getAbsolutePath() + "/"
					+ FILE_HEATMAP);
			// The scaled copies take the floor plan's sizes, not the heat map's own, so both
			// layers line up at every zoom.
			imgHmapHalf = Bitmap.createScaledBitmap(imgHmapNorm, state.getFPlanHalfWidth(), state.getFPlanHalfHeight(),
					false);
			imgHmapQuar = Bitmap.createScaledBitmap(imgHmapNorm, state.getFPlanQuarterWidth(),
					state.getFPlanQuarterHeight(), false);

			// Create drawables based on bitmaps
			drHmapNorm = new BitmapDrawable(getResources(), imgHmapNorm);
			drHmapHalf = new BitmapDrawable(getResources(), imgHmapHalf);
			drHmapQuar = new BitmapDrawable(getResources(), imgHmapQuar);

			if (state.getZoom() == SurveyState.ZOOM_NORMAL) {
				setImageDrawable(drHmapNorm);
			} else if (state.getZoom() == SurveyState.ZOOM_HALF) {
				setImageDrawable(drHmapHalf);
			} else if (state.getZoom() == SurveyState.ZOOM_QUARTER) {
				setImageDrawable(drHmapQuar);
			}
		}
		// No heatmap was loaded, so imgHmapNorm is NULL
		else {
			imgHmapNorm = null;
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(state.getUiViewWidth(), state.getUiViewHeight());
	}

	/**
	 * After clean, or when nothing was loaded, the drawables are null and this clears the image. A
	 * zoom value matching none of the three constants leaves the current image in place.
	 */
	public void imgUpdateOnZoomChange() {
		if (state.getZoom() == SurveyState.ZOOM_NORMAL) {
			setImageDrawable(drHmapNorm);
		} else if (state.getZoom() == SurveyState.ZOOM_HALF) {
			setImageDrawable(drHmapHalf);
		} else if (state.getZoom() == SurveyState.ZOOM_QUARTER) {
			setImageDrawable(drHmapQuar);
		}
	}

	public void clean() {
		setImageDrawable(null);
		imgHmapNorm = null;
		imgHmapHalf = null;
		imgHmapQuar = null;
		drHmapNorm = null;
		drHmapHalf = null;
		drHmapQuar = null;
	}

	public void setBitmap(Bitmap bitmap) {

		this.imgHmapNorm = bitmap;
		this.imgHmapHalf = Bitmap.createScaledBitmap(bitmap, state.getFPlanHalfWidth(), state.getFPlanHalfHeight(),
				false);
		this.imgHmapQuar = Bitmap.createScaledBitmap(bitmap, state.getFPlanQuarterWidth(),
				state.getFPlanQuarterHeight(), false);

		this.drHmapNorm = new BitmapDrawable(getResources(), this.imgHmapNorm);
		this.drHmapHalf = new BitmapDrawable(getResources(), this.imgHmapHalf);
		this.drHmapQuar = new BitmapDrawable(getResources(), this.imgHmapQuar);

		File fsroot = getContext().getExternalFilesDir(null);
		File image = new File(fsroot, FILE_HEATMAP);
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(image);
			// PNG is lossless, so the quality argument has no effect.
			this.imgHmapNorm.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.close();

		} catch (FileNotFoundException e) {
			// A failed write is only logged, and the new bitmap is still shown. The file on disk
			// then does not hold this bitmap.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imgUpdateOnZoomChange();
	}

	public Bitmap getHeatmap() {
		return imgHmapNorm;
	}
}
