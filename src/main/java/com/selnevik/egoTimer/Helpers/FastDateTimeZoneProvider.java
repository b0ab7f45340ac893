package com.selnevik.egoTimer.Helpers;

import datetime.ZoneOffset;
import tz.ZoneProvider;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class FastDateTimeZoneProvider implements ZoneProvider {

	public static final Set<String> availableIds;

	static {
		availableIds = new HashSet<>();
		availableIds.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
	}
	
	@Override
	public ZoneOffset getZone(String id) {
		// A null id yields a zero offset.
		if (id == null) {
			return ZoneOffset.ZERO;
		}
		TimeZone timeZone = TimeZone.getTimeZone(id);
		if (timeZone == null) {
			return ZoneOffset.ZERO;
		}
		
		// The offset is taken at the current moment: raw offset plus DST savings while now is in
		// daylight time, e.g. 3600000 + 3600000 = 7200000 ms.
		int timezoneOffsetMilis = timeZone.getRawOffset();
		if (timeZone.inDaylightTime(new Date())){
			timezoneOffsetMilis += timeZone.getDSTSavings();
		}
        return ZoneOffset.ofMillis(timezoneOffsetMilis);
	}

	@Override
	public Set getAvailableIDs() {
		return availableIds;
	}

}
