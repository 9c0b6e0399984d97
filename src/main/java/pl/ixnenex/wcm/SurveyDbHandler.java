/*
 * Keeps survey samples and a few session settings in a local SQLite database, using the table and
 * column names from SurveyDbContract. When the database is first created, the helper builds both
 * tables and seeds the general table with one row per setting key. Every later setter therefore
 * updates an existing row rather than inserting a new one. The sample methods add a sample, list
 * all samples, delete all of them or delete the newest one, while the setting methods read or
 * overwrite the text value stored under a fixed key. Each public method gets the database itself
 * and closes it before returning, so constructing the helper with a Context is the only setup
 * needed.
 */
package pl.ixnenex.wcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;

/**
* Handles database operations for the application
*/
public class SurveyDbHandler extends SQLiteOpenHelper {
	
	private static final String TAG = "SurveyDbHandler";
		
	/**
	 * The version comes from the contract; raising DATABASE_VERSION makes the framework call
	 * onUpgrade on a database that already exists.
	 */
	public SurveyDbHandler(Context context) {
		super(context, SurveyDbContract.DATABASE_NAME, null, SurveyDbContract.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both tables must exist before the seeding inserts below run.
		String[] createTables = {SurveyDbContract.CREATE_TABLE_GENERAL, SurveyDbContract.CREATE_TABLE_SAMPLES};
		for (String createTable : createTables) {
			db.execSQL(createTable);
		}
		// ap_placed starts as "False", which Boolean.parseBoolean in isApPlaced reads as false.
		ContentValues apPlaced	= new ContentValues();
		apPlaced.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY, SurveyDbContract.SurveyDb.KEY_GENERAL_AP_PLACED);
		apPlaced.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, "False");
		
		ContentValues apPosX	= new ContentValues();
		apPosX.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY, SurveyDbContract.SurveyDb.KEY_GENERAL_AP_POSX);
		// The position defaults to 0,0 until setApPosition overwrites it.
		apPosX.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, "0");
		
		ContentValues apPosY	= new ContentValues();
		apPosY.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY, SurveyDbContract.SurveyDb.KEY_GENERAL_AP_POSY);
		apPosY.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, "0");
		
		ContentValues uiColor	= new ContentValues();
		uiColor.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY, SurveyDbContract.SurveyDb.KEY_GENERAL_COLOR);
		// The color is stored as decimal text of its int. Color.RED is 0xFFFF0000, so the text is
		// "-65536", which getUiColor parses back with Integer.parseInt.
		uiColor.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, String.valueOf(Color.RED));
		
		ContentValues[] writeIni = {apPlaced, apPosX, apPosY, uiColor};
		for (ContentValues contentValues : writeIni) {
			// These four rows are the only ones the setters can change, because update never
			// inserts a missing key.
			db.insert(SurveyDbContract.SurveyDb.TABLE_GENERAL, null, contentValues);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both tables are dropped and rebuilt, so all samples are lost and the settings return to
		// their seeded defaults.
		db.execSQL("DROP TABLE IF EXISTS " + SurveyDbContract.SurveyDb.TABLE_SAMPLES);
		db.execSQL("DROP TABLE IF EXISTS " + SurveyDbContract.SurveyDb.TABLE_GENERAL);
		onCreate(db);
	}
	
	/**
	 * Only x, y, rssi and bitrate are written; SQLite assigns _ID because it is declared as an
	 * integer primary key.
	 */
	public void addSample(SurveySample sample) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(SurveyDbContract.SurveyDb.COLUMN_SAMPLES_POS_X, 	sample.getX());
		values.put(SurveyDbContract.SurveyDb.COLUMN_SAMPLES_POS_Y, 	sample.getY());
		values.put(SurveyDbContract.SurveyDb.COLUMN_SAMPLES_RSSI, 	sample.getRssi());
		values.put(SurveyDbContract.SurveyDb.COLUMN_SAMPLES_BITRATE,sample.getBitrate());
		
		db.insert(SurveyDbContract.SurveyDb.TABLE_SAMPLES, null, values);
		db.close();
	}
	
	/**
	 * Returns one SurveySample per stored row; an empty table gives an empty list rather than
	 * null.
	 */
	public ArrayList<SurveySample> getAllSamples() {
		ArrayList<SurveySample> samples = new ArrayList<SurveySample>();
		
		// Select all query
		String selectQuery = "SELECT * FROM " + SurveyDbContract.SurveyDb.TABLE_SAMPLES;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				SurveySample sample = new SurveySample();
				// Each column is read as text and parsed back to int, which works because
				// addSample stored int values.
				sample.setX(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SurveyDbContract.SurveyDb.COLUMN_SAMPLES_POS_X))));
				sample.setY(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SurveyDbContract.SurveyDb.COLUMN_SAMPLES_POS_Y))));
				sample.setRssi(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SurveyDbContract.SurveyDb.COLUMN_SAMPLES_RSSI))));
				sample.setBitrate(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SurveyDbContract.SurveyDb.COLUMN_SAMPLES_BITRATE))));
				// Adding sample to list
				samples.add(sample);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return samples;
	}

	/**
	 * A null where clause deletes every sample row and leaves the settings table untouched.
	 */
	public void clearSamples() {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(SurveyDbContract.SurveyDb.TABLE_SAMPLES, null, null);
		db.close();
	}
	
	public void removeLastSample() {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// The newest sample has the highest ID, as getAllSamples returns them in ID order.
		db.delete(SurveyDbContract.SurveyDb.TABLE_SAMPLES, SurveyDbContract.SurveyDb._ID + " = (SELECT MAX(" 
				+ SurveyDbContract.SurveyDb._ID + ") FROM " + SurveyDbContract.SurveyDb.TABLE_SAMPLES + ")", null);
		db.close();
	}
	
	/**
	 * Writes x and y into their rows and marks the AP as placed, using three separate updates,
	 * then closes the helper.
	 */
	public void setApPosition(Point point) {
		ContentValues valX = new ContentValues();
		valX.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, String.valueOf(point.x));
		this.getWritableDatabase().update(	SurveyDbContract.SurveyDb.TABLE_GENERAL, 
											valX, 
											SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + "='" + SurveyDbContract.SurveyDb.KEY_GENERAL_AP_POSX + "'", 
											null);
		ContentValues valY = new ContentValues();
		valY.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, String.valueOf(point.y));
		this.getWritableDatabase().update(	SurveyDbContract.SurveyDb.TABLE_GENERAL,
											valY, 
											SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + "='" + SurveyDbContract.SurveyDb.KEY_GENERAL_AP_POSY + "'", 
											null);
		ContentValues apPlaced = new ContentValues();
		// The value is stored capitalised, but parseBoolean ignores case, so isApPlaced still
		// returns true.
		apPlaced.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, "True");
		this.getWritableDatabase().update(	SurveyDbContract.SurveyDb.TABLE_GENERAL,
											apPlaced, 
											SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + "='" + SurveyDbContract.SurveyDb.KEY_GENERAL_AP_PLACED + "'", 
											null);
		this.close();
	}
	
	/**
	 * Each coordinate falls back to 0 when its key row is missing.
	 */
	public Point getApPosition() {
		int x = 0;
		int y = 0;
		String[] columns = new String[] {SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE};
		String where = SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + " = '" + SurveyDbContract.SurveyDb.KEY_GENERAL_AP_POSX + "'";
		
		Cursor c = this.getReadableDatabase().query(SurveyDbContract.SurveyDb.TABLE_GENERAL, columns, where, null, null, null, null);
		if (c.moveToFirst()) {
			x = Integer.parseInt(c.getString(c.getColumnIndex(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE)));
		}
		c.close();
		where = SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + " = '" + SurveyDbContract.SurveyDb.KEY_GENERAL_AP_POSY + "'";
		c = this.getReadableDatabase().query(SurveyDbContract.SurveyDb.TABLE_GENERAL, columns, where, null, null, null, null);
		if (c.moveToFirst()) {
			y = Integer.parseInt(c.getString(c.getColumnIndex(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE)));
		}
		c.close();
		this.close();
		return new Point(x, y);
	}
	
	/**
	 * Returns false when the row is missing or holds anything other than a case-insensitive
	 * "true".
	 */
	public boolean isApPlaced() {
		boolean val = false;
		String[] columns = new String[] {SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE};
		String where = SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + " = '" + SurveyDbContract.SurveyDb.KEY_GENERAL_AP_PLACED + "'";
		
		Cursor c = this.getReadableDatabase().query(SurveyDbContract.SurveyDb.TABLE_GENERAL, columns, where, null, null, null, null);
		
		if (c.moveToFirst()) {
			val = Boolean.parseBoolean(c.getString(c.getColumnIndex(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE)));
		}
		c.close();
		this.close();
		return val;
	}
	
	/**
	 * Stores "true" or "false" from String.valueOf, which isApPlaced parses.
	 */
	public void setApPlaced(boolean apPlaced) {
		String strApPlaced = String.valueOf(apPlaced);
		ContentValues newValue = new ContentValues();
		newValue.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, strApPlaced);
		this.getWritableDatabase().update(	SurveyDbContract.SurveyDb.TABLE_GENERAL,
											newValue, 
											SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + "='" + SurveyDbContract.SurveyDb.KEY_GENERAL_AP_PLACED + "'", 
											null);
		this.close();
	}
	
	/**
	 * Falls back to Color.RED when the key row is missing.
	 */
	public int getUiColor() {
		int uiColor = Color.RED;
		String[] columns = new String[] {SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE};
		String where = SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + " = '" + SurveyDbContract.SurveyDb.KEY_GENERAL_COLOR +"'";
		
		Cursor c = this.getReadableDatabase().query(SurveyDbContract.SurveyDb.TABLE_GENERAL, columns, where, null, null, null, null);
		if (c.moveToFirst()) {
			uiColor = Integer.parseInt(c.getString(c.getColumnIndex(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE)));
		}
		c.close();
		this.close();
		return uiColor;
	}
	
	/**
	 * The color is stored as signed decimal text, which matches what getUiColor parses.
	 */
	public void setUiColor(int color) {
		String strColor = String.valueOf(color);
		ContentValues newValue = new ContentValues();
		newValue.put(SurveyDbContract.SurveyDb.COLUMN_GENERAL_VALUE, strColor);
		this.getWritableDatabase().update(	SurveyDbContract.SurveyDb.TABLE_GENERAL,
											newValue, 
											SurveyDbContract.SurveyDb.COLUMN_GENERAL_KEY + "='" + SurveyDbContract.SurveyDb.KEY_GENERAL_COLOR + "'", 
											null);
		this.close();
	}
	
}
