/*
 * Draws a crosshair through the centre of whatever size the layout gives the view, in the shared
 * UI colour.
 */
package pl.ixnenex.wcm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import pl.ixnenex.wcm.SurveyState;

public class ViewfinderView extends View {
	private SurveyState state = SurveyState.getInstance();
	private Paint paint = new Paint();
	
	public ViewfinderView(Context context) {
		super(context);
		paint.setColor(state.getUiColor());
	}
	
	/**
	 * The arms stop 2 px short of the centre, leaving a 4 px gap. For a 200 by 100 view the top
	 * arm runs from (100, 0) to (100, 48), and integer division puts the centre of a 201 px width
	 * at 100.
	 */
	private void drawViewFinder(Canvas canvas) {
		int h, w;
		h = getMeasuredHeight();
		w = getMeasuredWidth();

		//vertical top
		canvas.drawLine(w / 2, 0, w / 2, h / 2 - 2, paint);

		//vertical bottom
		canvas.drawLine(w / 2, h / 2 + 2, w / 2, h, paint);

		//horizontal left
		canvas.drawLine(0, h / 2, w / 2 - 2, h / 2, paint);

		//horizontal right
		canvas.drawLine(w / 2 + 2, h / 2, w, h / 2, paint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawViewFinder(canvas);

	}
	
	public void updateColor() {
		paint.setColor(state.getUiColor());
	}
}
