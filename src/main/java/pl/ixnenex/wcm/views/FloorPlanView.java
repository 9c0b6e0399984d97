/*
 * Loads the floor plan image from the app's external files directory and keeps full, half and
 * quarter size copies. It picks one of them to paint from the shared zoom setting. The setZoom
 * methods only switch which copy onDraw paints at the top-left corner, so the view still has to be
 * redrawn to show the change.
 */
package pl.ixnenex.wcm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import pl.ixnenex.wcm.MainActivity;
import pl.ixnenex.wcm.SurveyState;

public class FloorPlanView extends View {
	private static final String TAG = "FloorPlan";
	private SurveyState state = SurveyState.getInstance();
	private Bitmap fPlanNormal, fPlanHalf, fPlanQuarter, fPlanCurrent;

	public FloorPlanView(Context context) {
		super(context);
		fPlanNormal = BitmapFactory.decodeFile(context.getExternalFilesDir(null).getAbsolutePath() + "/" + MainActivity.FILE_FLOORPLAN);

		// Set state values
		state.setFPlanHeight(fPlanNormal.getHeight());
		state.setFPlanWidth(fPlanNormal.getWidth());

		// Get bitmaps with different resolution
		fPlanHalf = getResized(state.getFPlanHalfWidth(), state.getFPlanHalfHeight());
		fPlanQuarter = getResized(state.getFPlanQuarterWidth(), state.getFPlanQuarterHeight());

		// The starting copy follows the zoom already held in state, so a recreated view keeps the
		// current zoom. Any value other than the half or quarter constant falls back to full size.
		if (state.getZoom() == SurveyState.ZOOM_HALF) {
			fPlanCurrent = fPlanHalf;
		} else if (state.getZoom() == SurveyState.ZOOM_QUARTER) {
			fPlanCurrent = fPlanQuarter;
		} else {
			fPlanCurrent = fPlanNormal;
		}
	}

	public void setZoomNormal() {
		fPlanCurrent = fPlanNormal;
	}

	public void setZoomHalf() {
		fPlanCurrent = fPlanHalf;
	}

	public void setZoomQuarter() {
		fPlanCurrent = fPlanQuarter;
	}

	private Bitmap getResized(int width, int height) {
		// With filtering off, each scaled pixel is picked from the nearest source pixel rather
		// than blended from its neighbours.
		return Bitmap.createScaledBitmap(fPlanNormal, width, height, false);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(state.getUiViewWidth(), state.getUiViewHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(fPlanCurrent, 0, 0, null);
	}

	/**
	 * Always the full-size plan, whichever zoom copy is on screen.
	 */
	public Bitmap getFloorplan() {
		return fPlanNormal;
	}
}
