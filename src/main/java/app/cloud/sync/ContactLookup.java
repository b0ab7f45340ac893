/*
 * Finds Android contacts and reads their details through the ContactsContract provider.
 * findLookupKey chooses a contact's lookup key in three steps: first a primary phone number, then
 * an email list to break ties between several phone matches, then a second phone list.
 * findContactIdByLookupKey turns a lookup key into a numeric contact id, and getContactById reads
 * that contact's data rows into a ContactInfo. The private query helpers return cursors already
 * moved to the first row, and their callers close them. Every method is static, and no state is
 * kept between calls.
 */
package app.cloud.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.model.ContactInfo;
import app.util.DateTimeUtils;
import app.util.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactLookup {

    /**
     * Resolves the lookup key to the contact's current URI, reads its _ID column and returns the
     * first non-null id parsed as a long. It returns 0 for a null key, for the key "0", for a null
     * resolver and when the query throws. If no row holds an id, the initial empty string is what
     * gets parsed.
     */
    public static Long findContactIdByLookupKey(ContentResolver cr, String
            lookup_key) {
        // The string "0" is treated the same as having no key.
        if (lookup_key != null && !lookup_key.equals("0")) {
            Uri lookupUri = ContactsContract.Contacts.lookupContact(cr, Uri.withAppendedPath
                    (ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup_key));

            String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID,};

            if (cr == null) {
                return 0L;
            }

            String s_contact_id = "";

            try {
                Cursor cur = cr.query(lookupUri, mPhoneNumberProjection, null, null, null);
                if (cur != null) {
                    cur.moveToFirst();

                    int index = cur.getColumnIndex(ContactsContract.PhoneLookup._ID);
                    // The loop stops at the first non-null id, so extra rows never replace it.
                    while (!cur.isAfterLast()) {
                        s_contact_id = cur.getString(index);

                        if (s_contact_id != null) {
                            break;
                        }

                        cur.moveToNext();

                    }

                    cur.close();
                }
            } catch (Exception e) {
                return 0L;
            }

            Long result_id = DateTimeUtils.parseLongOrZero(s_contact_id);
            return result_id;

        } else {
            return 0L;
        }

    }

    /**
     * Reads every data row of the contact, taking columns in projection order (0 mimetype, 1
     * DATA1, 2 DATA2, 3 DATA3). Phones, emails and websites accumulate in lists. Display name,
     * nickname and note are single fields, so the last matching row wins. contactId is set before
     * reading, so even when the query fails the caller gets an object with at least the id filled
     * in.
     */
    public static ContactInfo getContactById(ContentResolver cr, long contactId) {
        String[] projection = new String[]{
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3
        };

        String where =
                ContactsContract.Data.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(contactId)};
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, null);
        ContactInfo c = new ContactInfo();
        c.contactId = contactId;
        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            DateTimeUtils.logMessage("getContact by contactID " + cursor.getCount());

            while (!cursor.isAfterLast()) {
                // Rows with a null DATA1 are skipped whatever their mimetype, because DATA1 holds
                // the value being stored.
                if (!cursor.isNull(1)) {
                    String mimetype = cursor.getString(0);
                    String value = cursor.getString(1);
                    DateTimeUtils.logMessage("getContact_ByContactId mimeType " + mimetype);
                    DateTimeUtils.logMessage("getContact_ByContactId data " + value);

                    // These literals are the CONTENT_ITEM_TYPE values of the matching
                    // ContactsContract.CommonDataKinds classes. Any other mimetype is ignored.
                    if (mimetype.equals("vnd.android.cursor.item/name")) {
                        c.displayName = value;
                    } else if (mimetype.equals("vnd.android.cursor.item/phone_v2")) {
                        c.phones.add(value);
                    } else if (mimetype.equals("vnd.android.cursor.item/email_v2")) {
                        c.emails.add(value);
                    } else if (mimetype.equals("vnd.android.cursor.item/nickname")) {
                        c.nickname = value;
                    } else if (mimetype.equals("vnd.android.cursor.item/note")) {
                        c.note = value;
                    } else if (mimetype.equals("vnd.android.cursor.item/website")) {
                        c.websites.add(value);
                    } else if (mimetype.equals("vnd.android.cursor.item/contact_event")) {
                        // For event rows DATA1 is the date, DATA2 the numeric type and DATA3 the
                        // custom label. For example, type TYPE_BIRTHDAY produces "BIRTHDAY", and
                        // an unlisted type produces "".
                        String label = cursor.getString(3);
                        String eventType = "";
                        int type = cursor.getInt(2);
                        if (type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                            eventType = "ANNIVERSARY";
                        } else if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                            eventType = "BIRTHDAY";
                        } else if (type == ContactsContract.CommonDataKinds.Event.TYPE_OTHER) {
                            eventType = "OTHER";
                        } else if (type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                            eventType = "CUSTOM";
                        } else {
                            eventType = "";
                        }

                        c.addEvent(value, eventType, label);
                    } else if (mimetype.equals("vnd.android.cursor.item/postal-address_v2")) {
                        // For postal rows DATA1 is the formatted address, DATA2 the type and DATA3
                        // the label, mapped in the same way as events.
                        String addressType = "";
                        String label = cursor.getString(3);
                        int type = cursor.getInt(2);
                        if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
                            addressType = "HOME";
                        } else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
                            addressType = "WORK";
                        } else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER) {
                            addressType = "OTHER";
                        } else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                            addressType = "CUSTOM";
                        } else {
                            addressType = "";
                        }

                        c.addAddress(value, addressType, label);
                    }
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
            // Errors are only printed, so the caller receives whatever fields were filled before
            // the failure.
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return c;
    }

    /**
     * Returns the lookup keys of email rows whose address equals the given string, limited to
     * contacts in visible groups. Rows come newest _ID first, and the cursor is already on the
     * first row.
     */
    private static Cursor queryEmailLookup(ContentResolver cr, String email) {

        String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds
                .Email.LOOKUP_KEY,};

        String SELECTION = ContactsContract.CommonDataKinds.Email
                .IN_VISIBLE_GROUP + "='1' AND " + ContactsContract.CommonDataKinds.Email.DATA + "=?";

        String[] SELECTION_ARGS = new String[]{email};

        ContentResolver mCR = cr;

        Cursor cu = mCR.query(ContactsContract.CommonDataKinds.Email
                .CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, ContactsContract.CommonDataKinds.Email._ID + " DESC");

        cu.moveToFirst();

        return cu;
    }

    /**
     * Matches DATA1 exactly across every data kind, not only phone rows, so the number must equal
     * the stored text character for character. Rows are ordered newest _ID first.
     */
    private static Cursor queryDataLookup(ContentResolver cr, String phoneNumber) {

        String[] PROJECTION = new String[]{ContactsContract.Data.LOOKUP_KEY,};

        String SELECTION = ContactsContract.Data.DATA1 + " = ?";
        String[] SELECTION_ARGS = {phoneNumber};
        String order = ContactsContract.Data._ID + " DESC";
        Cursor cu = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, order);
        cu.moveToFirst();
        return cu;
    }

    /**
     * Returns "" without contacts permission, otherwise a lookup key or null. Example: the primary
     * phone matches contacts A and B, and the email belongs to B, so B is returned. If the email
     * instead belongs to C, resultLookUp holds C, the second-phone step is skipped, and C is
     * returned.
     */
    public static String findLookupKey(String phone_number, String phone_number2, String email, Context context) {

        ContentResolver cr = context.getContentResolver();

        if (!PermissionHelper.hasContactsPermission(context)) {
            return "";
        }

        List<String> lookups = null;

        String resultLookUp = null;

        if (phone_number != null && phone_number.length() > 0) {
            // lookups becomes a list here, possibly empty, only when a primary phone is given. The
            // email step below depends on that.
            lookups = lookupKeysForData(cr,phone_number);
        }

        if (lookups != null && lookups.size() == 1) {       //we have a unique contact
            return lookups.get(0);                          //so we don't need to continue
        }

        // The email step runs only when a primary phone was given, even if that phone matched
        // nothing. Each email's key replaces resultLookUp whether or not it matches a phone
        // candidate.
        if (email != null && email.length() > 0 && lookups != null) {
            List<String> emails = ContactInfo.splitList(email);
            for (String e : emails) {
                resultLookUp = lookupKeyByEmail(cr, e);
                for (String l : lookups) {
                    if (l != null && l.equals(resultLookUp)) {
                        return resultLookUp;
                    }
                }
            }
        }

        // The second phone list is consulted only when the email step left no key.
        if (resultLookUp == null) {
            if (phone_number2 != null && phone_number2.length() > 0) {
                try {
                    List<String> phones = ContactInfo.splitList(phone_number2);
                    // Each part overwrites resultLookUp, so the last part decides. With parts [p1,
                    // p2], a hit on p1 is replaced by p2's result, even a null one.
                    for (String p : phones) {
                        resultLookUp = lookupKeyByPhoneNumber(cr, p);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return resultLookUp;
    }

    /**
     * Returns the first non-null lookup key among matching email rows, which is the newest row
     * because of the query's ordering. It returns null when nothing matches.
     */
    private static String lookupKeyByEmail(ContentResolver cr, String email) {
        Cursor cursor = queryEmailLookup(cr, email);
        String resultLookUp = null;
        if (cursor != null) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY);

                String sLookup = cursor.getString(idx);

                if (sLookup != null) {
                    resultLookUp = sLookup;
                    break;
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        return resultLookUp;
    }

    /**
     * Keeps each distinct key once, a null included. Two data rows of one contact make the
     * caller's size check see one hit.
     */
    private static List<String> lookupKeysForData(ContentResolver cr, String phone) {
        List<String> result = new ArrayList<String>();
        // The list keeps the query's newest-first row order.
        Cursor cursor = queryDataLookup(cr, phone);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int idx = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
                String sLookup = cursor.getString(idx);
                if (!result.contains(sLookup)) {
                    result.add(sLookup);
                }
                cursor.moveToNext();
            }

            cursor.close();
        }
        return result;
    }

    /**
     * Uses the PhoneLookup filter URI, which matches numbers by the provider's phone-number
     * comparison rather than by exact text. The number is URI-encoded so characters such as '+' or
     * '#' stay in the path segment.
     */
    private static String lookupKeyByPhoneNumber(ContentResolver cr, String phone_number) {

        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup
                .CONTENT_FILTER_URI, Uri.encode(phone_number));

        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup.LOOKUP_KEY,};

        String resultLookUp = null;

        Cursor cur = cr.query(lookupUri, mPhoneNumberProjection, null, null, null);

        if (cur != null) {
            cur.moveToFirst();

            int index_lookup_key = cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY);
            DateTimeUtils.logMessage("getLookupKeyByPhoneNumber index_lookup_key " + index_lookup_key);

            // A missing LOOKUP_KEY column gives index -1. The loop is then skipped and null is
            // returned.
            if (index_lookup_key != -1) {

                while (!cur.isAfterLast()) {

                    String sLookup = cur.getString(index_lookup_key);

                    if (sLookup != null) {
                        resultLookUp = sLookup;
                        break;
                    }

                    cur.moveToNext();
                }

            }
            cur.close();
        }
        return resultLookUp;
    }
}
