/*
 * Stores German holidays with the Bavarian region for one year and US holidays with no region for
 * the next, then reads each year's rows back and checks the dates of moving feasts, a region-only
 * holiday and holidays fixed to a weekday of a month. Descriptors carry the country, or
 * country-hyphen-region, then a colon and the holiday's name.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.selnevik.egoTimer.EgoTimerDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A country's and region's holidays are stored on their dates, the moving ones computed for the year. */
@RunWith(RobolectricTestRunner.class)
public class HolidayCreatorTest {

	@Test
	public void movingHolidaysAndTheRegionsOwnAreStoredOnTheirDates() {
		EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
		HolidayCreator.store(db, "DE", "BY", 2027);
		// With an empty region, the checked US descriptors carry no region part.
		HolidayCreator.store(db, "US", "", 2028);
		// Rows of both years go into one map keyed by descriptor, so a descriptor read twice keeps
		// the date read last.
		Map<String, String> dates = new HashMap<>();
		for (int year = 2027; year <= 2028; year++) {
			Cursor c = db.getHolidaysByYear(year);
			// A year with no rows leaves the cursor after its last row at once, so nothing is
			// added.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				dates.put(c.getString(c.getColumnIndex("descriptor")), c.getString(c.getColumnIndex("dateGT")));
			}
			c.close();
		}
		// Good Friday carries only the country prefix, while Corpus Christi and Epiphany are
		// stored under the region's prefix.
		assertEquals("2027-03-26", dates.get("DE:good_friday"));
		assertEquals("2027-05-27", dates.get("DE-BY:corpus_christi"));
		assertEquals("2027-01-06", dates.get("DE-BY:epiphany"));
		// Martin Luther King Day falls on January's third Monday and Thanksgiving on November's
		// fourth Thursday.
		assertEquals("2028-01-17", dates.get("US:mlk"));
		assertEquals("2028-11-23", dates.get("US:thanksgiving"));
	}
}
