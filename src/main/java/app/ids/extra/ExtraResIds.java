/*
 * Holds one public compile-time int constant named id.
 */
package app.ids.extra;

public final class ExtraResIds {
	
	 public static final int id = 2131756077;

}
