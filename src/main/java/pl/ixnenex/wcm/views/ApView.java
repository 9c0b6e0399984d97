/*
 * Draws the access point marker as an X centred on a stored floor-plan point, scaled by the shared
 * zoom factor and sized to the shared UI view size. The marker appears only when the shared survey
 * state reports the point as placed. setLocation and updateColor change what the next draw shows.
 */
package pl.ixnenex.wcm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import pl.ixnenex.wcm.SurveyState;

public class ApView extends View {
	private SurveyState state = SurveyState.getInstance();
	private Paint paint = new Paint();
	private Point apPosition;

	public ApView(Context context) {
		super(context);
		paint.setColor(state.getUiColor());
		apPosition = new Point();
	}

	private void drawAp(Canvas canvas) {
		int size = 3;

		// The stored point is in full-size plan coordinates, so a zoom factor of 0.5 would draw
		// (100, 40) at (50, 20).
		int x = Math.round(apPosition.x * state.getZoom());
		int y = Math.round(apPosition.y * state.getZoom());

		canvas.drawLine(x - size, y - size, x + size, y + size, paint);
		canvas.drawLine(x + size, y - size, x - size, y + size, paint);

	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(state.getUiViewWidth(), state.getUiViewHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (state.isApPlaced() == SurveyState.AP_PLACED) {
			drawAp(canvas);
		}

	}

	// Copies the given point as the access point position
	public void setLocation(Point source) {
		apPosition.x = source.x;
		apPosition.y = source.y;
	}

	public void updateColor() {
		paint.setColor(state.getUiColor());
	}
}
