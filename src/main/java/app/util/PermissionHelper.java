/*
 * Maps the numeric request codes to fixed permission groups, checks single permissions, and turns
 * the system's grant results into one of two callbacks. requestPermission stores the success and
 * denied callbacks in static fields before it asks the activity, and onRequestPermissionsResult
 * reads them when the result comes back. These two must pair up in that order. A second request
 * before the first result overwrites the stored callbacks, and the fields are not cleared after
 * use.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;

public class PermissionHelper {

    public static final String[] calendarPermissions = new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR};
    public static final String[] contactsPermissions = new String[]{android.Manifest.permission.READ_CONTACTS};
    public static final String[] storagePermissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] accountsPermissions = new String[]{android.Manifest.permission.GET_ACCOUNTS};
    public static final String[] calendarAccountPermissions = new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.GET_ACCOUNTS};

    /**
     * Shared by every caller in the process; set by requestPermission and read by
     * onRequestPermissionsResult.
     */
    public static Callback pendingCallback = null;
    public static Callback deniedCallback = null;

    public static boolean hasCalendarPermission(Context ctx) {
        return hasPermission(ctx, android.Manifest.permission.READ_CALENDAR)
            && hasPermission(ctx, android.Manifest.permission.WRITE_CALENDAR);
    }

    public static boolean hasContactsPermission(Context ctx) {
        return hasPermission(ctx, android.Manifest.permission.READ_CONTACTS);
    }

    /**
     * Reports every permission as granted when DeviceUtils.hasRuntimePermissions() is false,
     * without asking the context.
     */
    public static boolean hasPermission(Context ctx, String permission) {
        if (!DeviceUtils.hasRuntimePermissions()) return true;
        if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Checks only the first one, two or three grant results, depending on how many permissions the
     * request code asks for. An empty grantResults array counts as denied.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        DateTimeUtils.logMessage("onPermissionsResult");
        boolean granted1 = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean granted2 = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        boolean granted3 = grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED;
        // Stays 1 for unknown codes, so only the first result decides.
        int numResults = 1;
        for (int i : grantResults) {
            DateTimeUtils.logMessage("grantResults i " + i);
        }

        // number of permissions that must all be granted for this request code
        switch (requestCode) {
            case 4401:
                numResults = calendarPermissions.length;
                break;
            case 4402:
                numResults = contactsPermissions.length;
                break;
            case 4405:
                numResults = storagePermissions.length;
                break;
            case 4406:
                numResults = accountsPermissions.length;
                break;
            case 4407:
                numResults = calendarAccountPermissions.length;
                break;
        }

        boolean pass = true;
        // Example: code 4407 asks for three permissions, so all of granted1, granted2 and granted3
        // must hold; code 4402 needs only granted1.
        if (numResults >= 3) {
            pass = granted1 && granted2 && granted3;
        } else if (numResults >= 2) {
            pass = granted1 && granted2;
        } else {
            pass = granted1;
        }
        DateTimeUtils.logMessage("PERMISSION GRANTED " + pass);
        if (pass) {
            if (pendingCallback != null)
                pendingCallback.onResult(null);
        } else {
            DateTimeUtils.logMessage("PERMISSIONG DENIED SEND CALLBACK");
            if (deniedCallback != null) {
                DateTimeUtils.logMessage("PERMISSIONG DENIED CALLBACK NOT NULL");
                deniedCallback.onResult(null);
            }
        }
    }

    /**
     * Wraps the callback so that it always receives null, and passes no denied callback, so a
     * refusal reaches no caller.
     */
    static void requestContactsPermission(final Activity activity, final Callback callback) {
        requestPermission(activity, 4402, new Callback() {
            @Override
            public void onResult(Object addr) {
                if (callback != null)
                    callback.onResult(null);
            }
        }, null);
    }

    /**
     * For a code outside the switch, the callbacks are still stored but no request is sent.
     */
    public static void requestPermission(final Activity activity, int permReq, Callback successCallback, Callback permissionDeniedCallback) {
        pendingCallback = successCallback;
        deniedCallback = permissionDeniedCallback;

        DateTimeUtils.logMessage("requestPermission " + permReq);
        switch (permReq) {
            case 4401:
                activity.requestPermissions(calendarPermissions, 4401);
                break;
            case 4402:
                activity.requestPermissions(contactsPermissions, 4402);
                break;
            case 4405:
                activity.requestPermissions(storagePermissions, 4405);
                break;
            case 4406:
                activity.requestPermissions(accountsPermissions, 4406);
                break;
            case 4407:
                activity.requestPermissions(calendarAccountPermissions, 4407);
                break;
        }
    }

    /**
     * Both OK and dismissing the dialog go on to request the permission; they differ only in which
     * callback runs if it is granted.
     */
    public static void showContactsRationale(final Activity activity, final Callback onOk, final Callback onCancel) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        b.setTitle("");
        b.setMessage(activity.getString(R.string.infoPermissionsContacts));
        b.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                requestContactsPermission(activity, onOk);
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                requestContactsPermission(activity, onCancel);
            }
        });

        Dialog _dialog = b.create();
        _dialog.setCancelable(true);
        _dialog.show();
    }
}
