/*
 * Supplies Joda-Time zones built from java.util.TimeZone. Each lookup returns a fixed-offset zone,
 * and the set of IDs is filled once from the platform list when the class loads.
 */
package com.selnevik.egoTimer.Helpers;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class FastDateTimeZoneProvider implements Provider {

	public static final Set<String> availableIds;

	static {
		availableIds = new HashSet<>();
		availableIds.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
	}
	
	@Override
	public DateTimeZone getZone(String id) {
		// A null id maps to UTC.
		if (id == null) {
			return DateTimeZone.UTC;
		}
		TimeZone timeZone = TimeZone.getTimeZone(id);
		if (timeZone == null) {
			return DateTimeZone.UTC;
		}
		
		// The offset is the one in force at call time: the raw offset, plus the DST savings if now
		// is in daylight time. A +1h zone looked up in summer gives +2h, and that fixed zone does
		// not follow later DST changes.
		int timezoneOffsetMilis = timeZone.getRawOffset();
		if (timeZone.inDaylightTime(new Date())){
			timezoneOffsetMilis += timeZone.getDSTSavings();
		}
        return DateTimeZone.forOffsetMillis(timezoneOffsetMilis);
	}

	@Override
	public Set<String> getAvailableIDs() {
		return availableIds;
	}

}
