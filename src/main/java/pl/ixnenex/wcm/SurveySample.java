package pl.ixnenex.wcm;

import android.graphics.Point;

/**
 * Encapsulates all data found in a survey sample
 * @param Point pos		position on the floorplan [in pixels]
 * @param int	rssi	signal strength of the received signal
 */
public class SurveySample {
	/**
	 * Each sample owns its own Point; setters change it in place.
	 */
	private Point pos = 	new Point();
	private int rssi;
	private int bitrate;
	
	public SurveySample(int x, int y, int rssi, int bitrate) {
		this.pos.x = 		x;
		this.pos.y = 		y;
		this.rssi = 		rssi;
		this.bitrate = 		bitrate;
	}
	/**
	 * RSSI and bitrate default to 0 until set.
	 */
	public SurveySample(int x, int y) {
		this(x, y, 0, 0);
	}
	public SurveySample() {
		this(0, 0, 0, 0);
	}
	
	public int getX() {
		return this.pos.x;
	}
	public int getY() {
		return this.pos.y;
	}
	public int getRssi() {
		return this.rssi;
	}
	public int getBitrate() {
		return this.bitrate;
	}
	
	public void setX(int x) {
		this.pos.x = x;
	}
	public void setY(int y) {
		this.pos.y = y;
	}
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	public void setBitrate(int rate) {
		this.bitrate = rate;
	}
}
