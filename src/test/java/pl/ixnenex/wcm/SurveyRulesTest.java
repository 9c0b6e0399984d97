/*
 * Checks SurveyDbHandler's stored AP position, placement flag, UI colour and sample list, the drop
 * statements in SurveyDbContract, and how SurveyState rounds half and quarter plan sizes, using
 * the application's database in Robolectric.
 */
package pl.ixnenex.wcm;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SurveyRulesTest {
	private final SurveyDbHandler db = new SurveyDbHandler(RuntimeEnvironment.getApplication());

	@Test
	public void newDatabaseSeedsTheGeneralRowsThatTheSettersUpdate() {
		// A new database already holds rows that read as not placed, position 0,0 and red.
		assertFalse(db.isApPlaced());
		assertEquals(new Point(0, 0), db.getApPosition());
		assertEquals(Color.RED, db.getUiColor());
		db.setApPosition(new Point(12, 34));
		// Setting the position also marks the AP as placed; clearing the flag is a separate call.
		assertTrue(db.isApPlaced());
		assertEquals(new Point(12, 34), db.getApPosition());
		db.setApPlaced(false);
		assertFalse(db.isApPlaced());
		db.setUiColor(Color.BLUE);
		assertEquals(Color.BLUE, db.getUiColor());
	}

	@Test
	public void samplesComeBackInOrderUntilCleared() {
		db.addSample(new SurveySample(5, 6, -45, 54));
		db.addSample(new SurveySample(700, 8, -80, 1));
		List<SurveySample> samples = db.getAllSamples();
		assertEquals(2, samples.size());
		SurveySample last = samples.get(1);
		// Samples come back in insertion order with all four fields intact.
		assertArrayEquals(new int[] {700, 8, -80, 1},
				new int[] {last.getX(), last.getY(), last.getRssi(), last.getBitrate()});
		assertEquals(5, samples.get(0).getX());
		db.clearSamples();
		assertTrue(db.getAllSamples().isEmpty());
	}

	@Test
	public void deleteEntriesDropsBothTables() {
		SQLiteDatabase sql = db.getWritableDatabase();
		for (String statement : SurveyDbContract.SQL_DELETE_ENTRIES) {
			sql.execSQL(statement);
		}
		// Counts the tables whose names start with survey_; in LIKE the underscore also matches
		// any single character.
		assertEquals(0, DatabaseUtils.longForQuery(sql, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name LIKE 'survey_%'", null));
	}

	@Test
	public void halfAndQuarterPlanSizesRoundToTheNearestPixel() {
		SurveyState state = SurveyState.getInstance();
		state.setFPlanWidth(1001);
		state.setFPlanHeight(333);
		// Halves round half up: 1001/2 = 500.5 gives 501 and 333/2 = 166.5 gives 167; quarters
		// 250.25 and 83.25 give 250 and 83.
		assertEquals(501, state.getFPlanHalfWidth());
		assertEquals(167, state.getFPlanHalfHeight());
		assertEquals(250, state.getFPlanQuarterWidth());
		assertEquals(83, state.getFPlanQuarterHeight());
	}
}
