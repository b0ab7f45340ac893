package app.model;

/**
 * Plain holder for one contact's single-valued fields, or for one attachment row (rowId, title,
 * path, type, date); any of them may be null.
 */
public class ContactFields {
	public String phone;
	public String email;
	public String displayName;
	public String nickname;
	public String lookupKey;
	public String rowId;
	public String title;
	public String path;
	public String type;
	public String date;
}
