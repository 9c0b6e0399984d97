/*
 * Draws every survey sample as a small square outline at its plan position, scaled by the shared
 * zoom factor. The list is the caller's own reference, not a copy, so samples added to it appear
 * on the next redraw without this view being told.
 */
package pl.ixnenex.wcm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import pl.ixnenex.wcm.SurveySample;
import pl.ixnenex.wcm.SurveyState;

public class SampleMapView extends View {
	private SurveyState state = SurveyState.getInstance();
	private Paint paint;
	private ArrayList<SurveySample> samples;
	private int width, height;

	public SampleMapView(Context context, ArrayList<SurveySample> samplesRef) {
		super(context);
		samples = samplesRef;
		paint = new Paint();
		paint.setColor(state.getUiColor());
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(state.getUiViewWidth(), state.getUiViewHeight());
	}

	private void drawSample(Canvas canvas, SurveySample sample) {
		int size = 2;
		// The four lines trace the square clockwise from the top-left corner, each corner 2 px
		// from the centre, giving a 4 px box. A zoom of 0.5 would put a sample at (60, 20) in the
		// box from (28, 8) to (32, 12).
		canvas.drawLine(sample.getX() * state.getZoom() - size, sample.getY() * state.getZoom() - size, sample.getX()
				* state.getZoom() + size, sample.getY() * state.getZoom() - size, paint);
		canvas.drawLine(sample.getX() * state.getZoom() + size, sample.getY() * state.getZoom() - size, sample.getX()
				* state.getZoom() + size, sample.getY() * state.getZoom() + size, paint);
		canvas.drawLine(sample.getX() * state.getZoom() + size, sample.getY() * state.getZoom() + size, sample.getX()
				* state.getZoom() - size, sample.getY() * state.getZoom() + size, paint);
		canvas.drawLine(sample.getX() * state.getZoom() - size, sample.getY() * state.getZoom() + size, sample.getX()
				* state.getZoom() - size, sample.getY() * state.getZoom() - size, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (SurveySample sample : samples) {
			drawSample(canvas, sample);
		}
	}

	public void updateColor() {
		paint.setColor(state.getUiColor());
	}
}
