package pl.ixnenex.wcm;

import android.provider.BaseColumns;

/**
* Contains constants and utilities with which it's easier to handle the application's database.
* The database is composed of two tables,
* @table survey_samples	table to save all samples, associated to the current session
* @param _ID record ID
* @param posx 				sample's x
* @param posy 				sample's y
* @param rssi 				sample's rssi
* @param bitrate 				sample's bitrate
* @table survey_general		table to save general info about session
* @param _ID record ID
* @param entrykey			identifies the preference setting
* @param entryvalue			value of given preference
*/
public class SurveyDbContract {
	public static final String DATABASE_NAME = "survey.db";
	/**
	 * Raising this version runs onUpgrade, which drops both tables and all stored samples and
	 * settings.
	 */
	public static final int DATABASE_VERSION = 1;
	
	private static final String COMMA_SEP = ",";
	private static final String INT_TYPE = " INTEGER";
	private static final String TEXT_TYPE = " TEXT";
	
	/**
	 * Creates _ID as INTEGER PRIMARY KEY, so SQLite assigns row IDs automatically on insert.
	 */
	public static final String CREATE_TABLE_SAMPLES = "CREATE TABLE " 	+ SurveyDb.TABLE_SAMPLES 	+ " (" +
			SurveyDb._ID 					+ INT_TYPE 	+ " PRIMARY KEY" 	+ COMMA_SEP +
			SurveyDb.COLUMN_SAMPLES_POS_X 	+ INT_TYPE						+ COMMA_SEP +
			SurveyDb.COLUMN_SAMPLES_POS_Y 	+ INT_TYPE						+ COMMA_SEP +
			SurveyDb.COLUMN_SAMPLES_RSSI	+ INT_TYPE						+ COMMA_SEP +
			SurveyDb.COLUMN_SAMPLES_BITRATE	+ INT_TYPE						+ " ); ";
	
	public static final String CREATE_TABLE_GENERAL	= "CREATE TABLE " 	+ SurveyDb.TABLE_GENERAL	+ " (" +
			SurveyDb._ID 					+ INT_TYPE 	+ " PRIMARY KEY" 	+ COMMA_SEP +
			SurveyDb.COLUMN_GENERAL_KEY		+ TEXT_TYPE						+ COMMA_SEP +
			SurveyDb.COLUMN_GENERAL_VALUE	+ TEXT_TYPE 					+ " );";
	
	/**
	 * One statement per table, as execSQL runs a single statement.
	 */
	public static final String[] SQL_DELETE_ENTRIES	= {"DROP TABLE IF EXISTS "	
														+ SurveyDb.TABLE_SAMPLES 	+ ";",
													  "DROP TABLE IF EXISTS " 
														+ SurveyDb.TABLE_GENERAL 	+ ";"};
	/**
 	* Specifies the 'survey_samples' and 'survey_general' tables to be used by the SQLite database
 	*/
	public static abstract class SurveyDb implements BaseColumns {
		public static final String TABLE_SAMPLES 		= "survey_samples";
		public static final String TABLE_GENERAL		= "survey_general";
		
		/**
		 * Neither ID column name here is used in the CREATE statements above.
		 */
		public static final String COLUMN_SAMPLES_ID 		= "sampleid";
		public static final String COLUMN_SAMPLES_POS_X 	= "posx";
		public static final String COLUMN_SAMPLES_POS_Y 	= "posy";
		public static final String COLUMN_SAMPLES_RSSI		= "rssi";
		public static final String COLUMN_SAMPLES_BITRATE	= "bitrate";
		
		public static final String COLUMN_GENERAL_ENTRY_ID	= "entryid";
		public static final String COLUMN_GENERAL_KEY 		= "entrykey";
		public static final String COLUMN_GENERAL_VALUE		= "entryvalue";
		
		/**
		 * Rows in survey_general are addressed by these key strings in the entrykey column.
		 */
		public static final String KEY_GENERAL_AP_PLACED	= "ap_placed";
		public static final String KEY_GENERAL_AP_POSX		= "ap_posx";
		public static final String KEY_GENERAL_AP_POSY		= "ap_posy";
		
		public static final String KEY_GENERAL_COLOR		= "user_color";
	}
}
