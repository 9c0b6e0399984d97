/*
 * Holds process-wide UI and survey state in a single eagerly created instance reached through
 * getInstance. Every caller therefore reads and writes the same zoom, view size, floorplan size,
 * placement and heatmap flags and drawing color. All values are plain in-memory fields that are
 * not persisted, and each starts at zero until it is set.
 */
package pl.ixnenex.wcm;

/**
* Singleton class to handle the application state
*/
public class SurveyState {
	public static final int PHASE_AP_PLACEMENT = 0;
	public static final int PHASE_SURVEY = 1;
	/**
	 * These are the values passed to setApPlaced and returned by isApPlaced, which hold an int
	 * rather than a boolean.
	 */
	public static final int AP_PLACED = 1;
	public static final int AP_NOT_PLACED = 0;
	/**
	 * These are the values passed to setHeatmapReady and returned by isHeatmapReady.
	 */
	public static final int HEATMAP_READY = 1;
	public static final int HEATMAP_NOT_READY = 0;
	
	public static final float ZOOM_NORMAL	= 1;
	public static final float ZOOM_HALF		= 0.5f;
	public static final float ZOOM_QUARTER	= 0.25f;
	
	/**
	 * Created when the class loads; the private constructor stops any other instance from being
	 * made.
	 */
	private static SurveyState surveyState = new SurveyState();
	
	/** Current floorplan zoom */
	private float curZoom;
	/** SurfaceView height */
	private int uiViewHeight;
	/** SurfaceView width */
	private int uiViewWidth;
	/** Floorplan height */
	private int fPlanHeight;
	/** Floorplan width */
	private int fPlanWidth;
	
	private int ap_placed;
	private int heatmapReady;
	
	/** Color to be used for all drawing operations */
	private int uiColor;
	
	private SurveyState() {
	}
	
	public static SurveyState getInstance() {
		return surveyState;
	}
	
	/**
	 * curZoom stays 0 until this is called, so the zoom must be set before it is read for scaling.
	 */
	public void setZoom(float zoom) {
		this.curZoom = zoom;
	}
	public float getZoom() {
		return this.curZoom;
	}
	
	public void setUiViewWidth(int viewWidth) {
		this.uiViewWidth = viewWidth;
	}
	public int getUiViewWidth() {
		return this.uiViewWidth;
	}
	
	public void setUiViewHeight(int viewHeight) {
		this.uiViewHeight = viewHeight;
	}
	public int getUiViewHeight() {
		return this.uiViewHeight;
	}
	public void setFPlanHeight(int fPlanHeight) {
		this.fPlanHeight = fPlanHeight;
	}
	public int getFPlanHeight() {
		return this.fPlanHeight;
	}
	public void setFPlanWidth(int fPlanWidth) {
		this.fPlanWidth = fPlanWidth;
	}
	public int getFPlanWidth() {
		return this.fPlanWidth;
	}
	
	/**
	 * Scaled sizes are rounded to the nearest int. For example, a height of 1001 gives 501 at half
	 * zoom (500.5 rounded) and 250 at quarter zoom (250.25 rounded).
	 */
	public int getFPlanHalfHeight() {
		return Math.round(this.getFPlanHeight() * ZOOM_HALF);
	}
	public int getFPlanHalfWidth() {
		return Math.round(this.getFPlanWidth() * ZOOM_HALF);
	}
	public int getFPlanQuarterHeight() {
		return Math.round(this.getFPlanHeight() * ZOOM_QUARTER);
	}
	public int getFPlanQuarterWidth() {
		return Math.round(this.getFPlanWidth() * ZOOM_QUARTER);
	}
	
	public void setApPlaced(int placed) {
		this.ap_placed = placed;
	}
	
	public int isApPlaced() {
		return this.ap_placed;
	}
	
	public int isHeatmapReady() {
		return this.heatmapReady;
	}
	
	public void setHeatmapReady(int heatmap_ready) {
		this.heatmapReady = heatmap_ready;
	}
	
	public void setUiColor(int color) {
		this.uiColor = color;
	}
	
	public int getUiColor() {
		return this.uiColor;
	}
	
}
