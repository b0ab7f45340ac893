/*
 * Matches each URI to a code through the UriMatcher filled in onCreate; query turns that code into
 * a table or view plus an extra selection and argument, while insert, update and delete accept
 * only the four contact and data codes.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the device's contacts provider (ContactsContract, authority "com.android.contacts"), which
 * Robolectric lacks: contacts and their data rows (name, phone, email, event/birthday, photo, ...) in an in-memory
 * SQLite database. Read: Contacts.CONTENT_URI[/#], contacts/lookup/key[/#], contacts/#/photo, Data.CONTENT_URI[/#],
 * Phone.CONTENT_URI, Email.CONTENT_URI and PhoneLookup.CONTENT_FILTER_URI/number. Unlike the device, contacts and
 * data rows are written directly (insert/update/delete on Contacts.CONTENT_URI and Data.CONTENT_URI, with
 * contact_id in the data row); a contact without a lookup key gets its id as key.
 * Register in the host: Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts").
 */
public class ContactsProviderStandIn extends ContentProvider {

    static final String AUTHORITY = ContactsContract.AUTHORITY;
    static final int CONTACTS = 0, CONTACT = 1, DATA = 2, DATUM = 3, LOOKUP = 4, LOOKUP_ID = 5, PHOTO = 6, PHONES = 7,
            EMAILS = 8, PHONE_LOOKUP = 9;
    static final String[] TABLES = {"contacts", "contacts", "data", "data"};
    static final String[] CONTACT_COLS = {"lookup", "display_name", "display_name_alt", "photo_id", "photo_uri",
            "in_visible_group", "has_phone_number", "starred", "times_contacted", "last_time_contacted"};
    /** How phone numbers compare: without blanks, dashes, dots and brackets. */
    static final String PLAIN_NUMBER = "replace(replace(replace(replace(replace(%s, ' ', ''), '-', ''), '(', ''), ')', ''), '.', '')";

    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(AUTHORITY, "contacts/#", CONTACT);
        matcher.addURI(AUTHORITY, "data", DATA);
        matcher.addURI(AUTHORITY, "data/#", DATUM);
        matcher.addURI(AUTHORITY, "contacts/lookup/*", LOOKUP);
        matcher.addURI(AUTHORITY, "contacts/lookup/*/#", LOOKUP_ID);
        matcher.addURI(AUTHORITY, "contacts/#/photo", PHOTO);
        matcher.addURI(AUTHORITY, "data/phones", PHONES);
        matcher.addURI(AUTHORITY, "data/emails", EMAILS);
        matcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, "
                + "display_name_alt TEXT, photo_id INTEGER, photo_uri TEXT, in_visible_group INTEGER DEFAULT 1, "
                + "has_phone_number INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, "
                + "last_time_contacted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder();
        StringBuilder view = new StringBuilder("d._id AS _id, d.contact_id AS contact_id, d.raw_contact_id AS raw_contact_id, "
                + "d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
            view.append(", d.data").append(i).append(" AS data").append(i);
        }
        for (String c : CONTACT_COLS) {
            view.append(", c.").append(c).append(" AS ").append(c);
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, raw_contact_id INTEGER, "
                + "mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + data + ")");
        db.execSQL("CREATE VIEW view_data AS SELECT " + view + " FROM data d JOIN contacts c ON d.contact_id = c._id");
        db.execSQL("CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c.lookup AS lookup, c.display_name AS display_name, "
                + "c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.in_visible_group AS in_visible_group, "
                + "c.has_phone_number AS has_phone_number, d.data1 AS number, d.data2 AS type, d.data3 AS label, "
                + String.format(PLAIN_NUMBER, "d.data1") + " AS plain_number FROM data d JOIN contacts c "
                + "ON d.contact_id = c._id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE TRIGGER contacts_lookup AFTER INSERT ON contacts WHEN new.lookup IS NULL BEGIN "
                + "UPDATE contacts SET lookup = new._id WHERE _id = new._id; END");
        db.execSQL("CREATE TRIGGER contacts_cleanup DELETE ON contacts BEGIN DELETE FROM data WHERE contact_id = old._id; END");
        // has_phone_number is set to 1 when a phone data row is inserted, and nothing here clears
        // it when phone rows are updated or deleted; the device's provider keeps this column
        // current.
        db.execSQL("CREATE TRIGGER data_phone AFTER INSERT ON data WHEN new.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' BEGIN "
                + "UPDATE contacts SET has_phone_number = 1 WHERE _id = new.contact_id; END");
        return true;
    }

    int code(Uri uri) {
        int code = matcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    static String and(String first, String selection) {
        return selection == null || selection.length() == 0 ? first : first + " AND (" + selection + ")";
    }

    static String[] args(String first, String[] args) {
        List<String> ret = new ArrayList<>();
        ret.add(first);
        if (args != null) {
            ret.addAll(Arrays.asList(args));
        }
        return ret.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = code(uri);
        List<String> seg = uri.getPathSegments();
        String table = "view_data";
        String sel = selection;
        String[] args = selectionArgs;
        switch (code) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT:
                table = "contacts";
                sel = and("_id=?", selection);
                args = args(seg.get(1), selectionArgs);
                break;
            case LOOKUP:
            // Only the lookup key is matched here and the trailing id is ignored, whereas the
            // device's provider can fall back to that id when the key finds no contact.
            case LOOKUP_ID:
                table = "contacts";
                sel = and("lookup=?", selection);
                args = args(seg.get(2), selectionArgs);
                break;
            case PHOTO:
                sel = and("contact_id=? AND mimetype='" + Photo.CONTENT_ITEM_TYPE + "'", selection);
                args = args(seg.get(1), selectionArgs);
                break;
            case DATUM:
                sel = and("_id=?", selection);
                args = args(seg.get(1), selectionArgs);
                break;
            case PHONES:
                sel = and("mimetype='" + Phone.CONTENT_ITEM_TYPE + "'", selection);
                break;
            case EMAILS:
                sel = and("mimetype='" + Email.CONTENT_ITEM_TYPE + "'", selection);
                break;
            case PHONE_LOOKUP:
                table = "view_phone_lookup";
                // Numbers are equal here only once blanks, dashes, dots and brackets are stripped
                // from both sides, so "+1 555-0100" does not find "5550100"; the device's provider
                // matches phone numbers more loosely.
                sel = and("plain_number=" + String.format(PLAIN_NUMBER, "?"), selection);
                args = args(seg.get(1), selectionArgs);
                break;
            default:
                break;
        }
        return db.query(table, projection, sel, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    int table(Uri uri) {
        int code = code(uri);
        if (code > DATUM) {
            throw new UnsupportedOperationException("Cannot write " + uri);
        }
        return code;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = table(uri);
        long id = db.insert(TABLES[code], null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = table(uri);
        boolean byId = code % 2 == 1;
        int n = db.update(TABLES[code], values, byId ? and("_id=?", selection) : selection,
                byId ? args(uri.getLastPathSegment(), selectionArgs) : selectionArgs);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = table(uri);
        boolean byId = code % 2 == 1;
        int n = db.delete(TABLES[code], byId ? and("_id=?", selection) : selection,
                byId ? args(uri.getLastPathSegment(), selectionArgs) : selectionArgs);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return n;
    }
}
