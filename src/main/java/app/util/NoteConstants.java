/*
 * Static shared values: a note type key and default limit.
 */
package app.util;

public class NoteConstants {
	public static String noteTypeKey = "notetype_text";

	public static int defaultLimit = 200;
}
