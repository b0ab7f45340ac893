/*
 * Gathers one contact's data from the Android contacts provider and flattens it into JSON.
 * loadContactInfo reads the row that the Intent's data URI points at. loadEmails, loadPhones and
 * loadEvents then each run their own query keyed by that row's contact id and fill the lists. The
 * add methods let other code fill the same lists directly. toJson ends each list item with the
 * separator )}%&$( and, for events and addresses, joins the fields with {{^}}; splitList turns
 * such a string back into items. getContactPhoto is a separate static path from a lookup key to
 * the contact's photo bitmap.
 */
package app.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.cloud.sync.ContactLookup;
import app.util.DateTimeUtils;

public class ContactInfo {

    /**
     * These lists start empty; loadContactInfo replaces emails, phones and events with freshly
     * queried lists.
     */
    public List<String> phones = new ArrayList<String>();
    public List<String> emails = new ArrayList<String>();
    public List<String> websites = new ArrayList<String>();
    public List<ContactEvent> events = new ArrayList<ContactEvent>();
    public List<ContactAddress> addresses = new ArrayList<ContactAddress>();
    public Long rowId;
    public Long contactId;
    public Long photoId;
    public String lookupKey;
    public String displayName;
    public String nickname;
    public String note;

    /**
     * Scratch buffer shared by joinList, serializeAddresses and serializeEvents. Each clears it
     * with setLength(0) and copies it out with toString before returning, so toJson's successive
     * calls don't mix output, but calls on one instance must not overlap.
     */
    StringBuffer buffer = new StringBuffer();

    /**
     * Resolves the lookup key to a contact id through ContactLookup, then opens the provider's
     * photo stream for the contact URI built from that id. Returns null when the id is not
     * positive, when there is no photo stream, or when BitmapFactory cannot decode the data.
     */
    public static Bitmap getContactPhoto(Context ctx, String contLookupUri) {

        ContentResolver cr = ctx.getContentResolver();
        if (cr == null)
            cr = ctx.getContentResolver();
        long contID = ContactLookup.findContactIdByLookupKey(cr, contLookupUri);
        Log.e("", "getContactImage contactID " + contID);
        if (contID > 0) {

            InputStream iStream = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                    Uri.withAppendedPath(
                            android.provider.ContactsContract.Contacts.CONTENT_URI, String.valueOf(contID)));
            if (iStream != null) {
                final BufferedInputStream bis = new BufferedInputStream(iStream);
                final Bitmap bm = BitmapFactory.decodeStream(bis);
                // The stream is closed whether or not decoding produced a bitmap; a close failure
                // is only printed and the bitmap is still returned.
                try {
                    bis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return bm;
            }
        }
        return null;
    }

    /**
     * Queries the Intent's data URI with all columns and reads only the first row, so the list
     * holds at most one ContactInfo. It is empty when the query returns null or no rows.
     */
    public static List<ContactInfo> loadContactInfo(Intent data, ContentResolver cr) {
        List<ContactInfo> ret = new ArrayList<ContactInfo>();
        ContactInfo item;
        final Cursor cursor;

        DateTimeUtils.logMessage("rrr getContactInfo");

        cursor = cr.query(data.getData(), null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int cnt = cursor.getCount();
            DateTimeUtils.logMessage("rrr getContactInfo COUNT: " + cnt);
            if (cursor.getCount() > 0) {
                item = new ContactInfo();
                item.contactId = cursor.getLong(cursor.getColumnIndex(android.provider.ContactsContract.Contacts._ID));
                item.lookupKey = cursor.getString(cursor
                        .getColumnIndex(android.provider.ContactsContract.Contacts.LOOKUP_KEY));
                item.displayName = cursor.getString(cursor
                        .getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
                // These replace the initial empty lists; websites, addresses, nickname and note
                // stay unset on this path.
                item.emails = loadEmails(item.contactId, cr);
                item.phones = loadPhones(item.contactId, cr);
                item.events = loadEvents(item.contactId, cr);
                ret.add(item);
                item.finish();
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Returns the Email.DATA value of each email row for the contact, skipping null and empty
     * values. The id goes in as a selection argument, so contactId must be non-null.
     */
    public static List<String> loadEmails(Long contactId, ContentResolver contentResolver) {
        List<String> ret = new ArrayList<String>();
        final String[] projection = new String[]{android.provider.ContactsContract.CommonDataKinds.Email.DATA};
        Cursor emails = contentResolver.query(
                android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {contactId.toString()}, null);
        emails.moveToFirst();
        while (!emails.isAfterLast()) {
            String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            if (email != null && email.length() > 0) {
                ret.add(email);
            }
            emails.moveToNext();
        }
        emails.close();
        return ret;
    }

    /**
     * Reads Data rows limited to this contact and the Event MIME type; for that type DATA1, DATA2
     * and DATA3 hold the start date, type code and label. Rows whose date fails
     * DateTimeUtils.isNotEmpty are dropped, and a null cursor gives an empty list.
     */
    public static List<ContactEvent> loadEvents(Long contactId, ContentResolver contentResolver) {
        List<ContactEvent> ret = new ArrayList<ContactEvent>();
        final String[] proj = new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3};

        final String selection = ContactsContract.Data.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ? ";

        final String[] selectionArgs = new String[]{contactId.toString(),
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};

        final Cursor mEventsCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, proj, selection, selectionArgs, null);
        if (mEventsCursor != null) {
            mEventsCursor.moveToFirst();
            while (!mEventsCursor.isAfterLast()) {
                String dataTime = mEventsCursor.getString(mEventsCursor.getColumnIndex(ContactsContract.Data.DATA1));
                String Type = mEventsCursor.getString(mEventsCursor.getColumnIndex(ContactsContract.Data.DATA2));
                String Data3 = mEventsCursor.getString(mEventsCursor.getColumnIndex(ContactsContract.Data.DATA3));
                if (DateTimeUtils.isNotEmpty(dataTime)) {
                    ContactEvent ce = new ContactEvent();
                    ce.startDate = dataTime;
                    ce.eventType = Type;
                    ce.eventLabel = Data3;
                    ret.add(ce);
                }
                mEventsCursor.moveToNext();
            }
            mEventsCursor.close();
        }

        return ret;
    }

    /**
     * Unlike loadEmails, this keeps every number as returned, including null or empty values.
     */
    public static List<String> loadPhones(Long contactId, ContentResolver contentResolver) {
        List<String> ret = new ArrayList<String>();
        final String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] {contactId.toString()}, null);
        phones.moveToFirst();
        while (!phones.isAfterLast()) {
            ret.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            phones.moveToNext();
        }
        phones.close();
        return ret;
    }

    /**
     * Null is ignored but an empty string is stored; getFirstEmail later skips entries that fail
     * isNotEmpty.
     */
    public void addEmail(String email) {
        if (email != null) {
            emails.add(email);
        }
    }

    /**
     * Values are stored as given, nulls included; serializeEvents writes a null field as the text
     * null.
     */
    public void addEvent(String startDate, String eventType, String eventLabel) {
        ContactEvent ce = new ContactEvent();
        ce.startDate = startDate;
        ce.eventType = eventType;
        ce.eventLabel = eventLabel;
        events.add(ce);
    }

    /**
     * Values are stored as given; serializeAddresses writes a null field as the text null.
     */
    public void addAddress(String street, String city, String region) {
        ContactAddress ca = new ContactAddress();
        ca.street = street;
        ca.city = city;
        ca.region = region;
        addresses.add(ca);
    }

    public void finish() {
    }

    /**
     * Appends each item followed by the separator, so the result ends with one: [a, b] gives
     * a)}%&$(b)}%&$(. An empty or null list gives an empty string, and a null item is written as
     * the text null.
     */
    private String joinList(List<String> list) {
        String ret = "";
        if (list != null) {
            buffer.setLength(0);
            for (String item : list) {
                buffer.append(item);
                buffer.append(")}%&$(");
            }
            ret = buffer.toString();
        }
        return ret;
    }

    // Splits a string joined by joinList back into its items
    public static List<String> splitList(String list) {
        // Null input gives an empty list, and text without the separator is returned as a single
        // item. Otherwise it cuts at each separator in turn. For a)}%&$(b)}%&$( the first cut
        // yields a and leaves b)}%&$(; the second yields b, and because nothing follows that
        // separator, [a, b] is returned at once.
        List<String> ret = new ArrayList<String>();
        String mainStr = list;
        if (mainStr != null) {

            int Z = mainStr.indexOf(")}%&$(", 0);
            if (Z == -1) {
                ret.add(mainStr);
            } else {
                String splitter = ")}%&$(";

                try {

                    do {
                        int posFirstDovLS = mainStr.indexOf(splitter, 0);
                        // A separator at the very start of the remaining text gives an empty
                        // piece, so a doubled separator is skipped and the splitting goes on.
                        if (posFirstDovLS != -1) {
                            if (posFirstDovLS != -1) {
                                String a = mainStr.substring(0, posFirstDovLS);
                                if (a.length() > 0) {
                                    ret.add(a);
                                }
                                // When the separator ends the remaining text, nothing is left to
                                // split, so the pieces gathered so far are returned directly.
                                if ((posFirstDovLS + splitter.length()) < mainStr.length()) {
                                    mainStr = mainStr.substring(posFirstDovLS + splitter.length());
                                } else {
                                    return ret;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }

                    } while (true);

                    if (mainStr.length() > 2) {
                        ret.add(mainStr);
                    }

                } catch (Exception ex) {
                    // Any exception is only printed; the items found before it are still returned.
                    ex.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Writes street, city and region for each address, joined by {{^}}, and ends each address with
     * the separator, so one address (s, c, r) gives s{{^}}c{{^}}r)}%&$(. splitList recovers each
     * address string; its fields still need splitting on {{^}}.
     */
    public String serializeAddresses() {
        String ret = "";
        if (this.addresses != null) {
            buffer.setLength(0);
            for (ContactAddress ca : this.addresses) {
                buffer.append(ca.street);
                buffer.append("{{^}}");
                buffer.append(ca.city);
                buffer.append("{{^}}");
                buffer.append(ca.region);
                buffer.append(")}%&$(");
            }
            ret = buffer.toString();
        }
        return ret;
    }

    /**
     * Same layout as serializeAddresses, with start date, type and label for each event.
     */
    public String serializeEvents() {
        String ret = "";
        if (this.events != null) {
            buffer.setLength(0);
            for (ContactEvent ce : this.events) {
                buffer.append(ce.startDate);
                buffer.append("{{^}}");
                buffer.append(ce.eventType);
                buffer.append("{{^}}");
                buffer.append(ce.eventLabel);
                buffer.append(")}%&$(");
            }
            ret = buffer.toString();
        }
        return ret;
    }

    /**
     * Returns the first entry that passes DateTimeUtils.isNotEmpty, or an empty string when the
     * list is null or has no such entry.
     */
    public String getFirstEmail() {
        if (emails == null)
            return "";
        for (String item : this.emails) {
            if (DateTimeUtils.isNotEmpty(item))
                return item;
        }
        return "";
    }

    /**
     * Fills eight keys: name, nickname and notes go through nullToEmpty, and the five lists are
     * flattened by joinList or the serializers. An exception from put is printed and the partly
     * filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("name", DateTimeUtils.nullToEmpty(displayName));
            ret.put("nickname", DateTimeUtils.nullToEmpty(nickname));
            ret.put("phone_numbers", joinList(phones));
            ret.put("email_addresses", joinList(emails));
            ret.put("websites", joinList(websites));
            ret.put("events", serializeEvents());
            ret.put("addresses", serializeAddresses());
            ret.put("notes", DateTimeUtils.nullToEmpty(note));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
