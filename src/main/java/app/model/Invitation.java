/*
 * Pairs a person's name and email with an invite status and a matched flag. The flag is set when
 * the entry shares a contact id or email with a second identity given at construction, and it
 * decides how getDisplayName renders the entry.
 */
package app.model;

import app.util.DateTimeUtils;

public class Invitation {
    public String name;
    public String email;
    public InviteStatus status = InviteStatus.Uninvited;
    public boolean notified = false;
    public long contactId;
    public boolean matched = false;
    String displayName;

    /**
     * contactID and emailAddress are only compared, never stored. matched becomes true when both
     * ids are positive and equal, or when both emails pass isNotEmpty and are equal.
     */
    public Invitation(String name, String email, long contactId, long contactID,
                      String emailAddress, String myDisplayName, InviteStatus myInviteStatus) {
        this.name = name;
        this.email = email;
        this.contactId = contactId;

        this.displayName = myDisplayName;
        this.status = myInviteStatus;

        if (contactId > 0 && contactID > 0) {
            if (contactId == contactID) {
                matched = true;
            }
        }
        if(DateTimeUtils.isNotEmpty(email)){
            if(DateTimeUtils.isNotEmpty(emailAddress)){
                if(email.equals(emailAddress)){
                    matched = true;
                }
            }
        }


    }

    /**
     * Matched entries show displayName, then the email in parentheses with a trailing space, so
     * Ann with email e gives "Ann (e) ". Others show name, else email, else an empty string.
     */
    public String getDisplayName() {
        String ret = "";
        if (matched) {
            ret = this.displayName;
            if(DateTimeUtils.isNotEmpty(email)){
                ret = ret + " (";
                ret = ret + email;
                ret = ret + ") ";
            }
        } else {
            if (DateTimeUtils.isNotEmpty(name)) {
                ret = name;
            } else if (DateTimeUtils.isNotEmpty(email)) {
                ret = email;
            }
        }
        return ret;
    }

    /**
     * status must be non-null. PENDING, PENDING_NOUSER and PENDING_SUBITEM map to Pending,
     * ACCEPTED maps to Accepted, and any other text maps to Uninvited; Me is never returned here.
     */
    public static InviteStatus parseStatus(String status) {
        InviteStatus ret;
        if(status.equals("PENDING")
                || status.equals("PENDING_NOUSER")
                || status.equals("PENDING_SUBITEM")){
            ret = InviteStatus.Pending;
        } else if(status.equals("ACCEPTED")){
            ret = InviteStatus.Accepted;
        } else {
            ret = InviteStatus.Uninvited;
        }
        return ret;
    }

    public static enum InviteStatus {
        Uninvited, Pending, Accepted, Me
    }
}
