package app.model;

/**
 * Plain holder for one contact's single-valued fields; any of them may be null.
 */
public class ContactFields {
	public String phone;
	public String email;
	public String displayName;
	public String nickname;
	public String lookupKey;
}
