/*
 * Account identity with a label and a selection flag, able to tell whether another identity names
 * the same account.
 */
package app.model;

public class Identity {
    public String label = "";
    public String accountType = "";
    public String accountName = "";
    public String extra = "";
    public boolean selected = false;
    public int revision;
    public int version;

    /**
     * An identity without an account matches any other; otherwise both type and name must be
     * equal. Empty strings count as an account; only nulls don't.
     */
    public boolean isSameAccount(Identity other) {
        boolean ret;
        if (!other.hasAccount()) {
            ret = true;
        } else {
            ret = other.accountType.equals(this.accountType) && other.accountName.equals(this.accountName);
        }
        return ret;
    }

    public boolean hasAccount() {
        boolean ret = false;
        if (accountType != null) {
            if (accountName != null) {
                ret = true;
            }
        }
        return ret;
    }
}
