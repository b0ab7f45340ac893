/*
 * Holds a keyed, titled entry whose priority defaults to 1 and whose int value is derived from the
 * key by parseColorWithoutAlpha.
 */
package app.ui;

import app.util.DateTimeUtils;

public class PreferenceEntry {

	public String key;
	public String title;

	public int priority = DEFAULT_PRIORITY;

	private static final int DEFAULT_PRIORITY = 1;

	public int getValue() {
		return DateTimeUtils.parseColorWithoutAlpha(key);
	}
}
