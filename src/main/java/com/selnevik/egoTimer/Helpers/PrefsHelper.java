/*
 * Some members read or write keys directly in the SharedPreferences taken from AppSettings, and
 * the rest delegate to AppSettings itself, so writes from either side land in the same store.
 * Every direct write uses commit, which saves synchronously and blocks the caller until it is
 * done.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevik.egoTimer.EgoTimerDatabase;

import app.util.AppSettings;

/**
 * The services' view of the app's preferences (the same "MyPrefs" store that AppSettings uses).
 */
public class PrefsHelper {

    public final AppSettings settings;
    /**
     * The same SharedPreferences object as settings.prefs, used for the keys this class handles
     * itself.
     */
    final SharedPreferences prefs;

    public PrefsHelper(Context context) {
        settings = new AppSettings(context);
        prefs = settings.prefs;
    }

    /**
     * The database is passed on to AppSettings; the preferences store is the same either way.
     */
    public PrefsHelper(Context context, EgoTimerDatabase db) {
        settings = new AppSettings(context, db);
        prefs = settings.prefs;
    }

    public int getNrOfStarts() {
        return settings.getNumberOfStarts();
    }

    public String getDeviceId() {
        // Empty until an id has been stored.
        return prefs.getString("DEVICE_ID", "");
    }

    public void setDeviceId(String id) {
        prefs.edit().putString("DEVICE_ID", id).commit();
    }

    public boolean isCloudBetaCounted() {
        return prefs.getBoolean("CLOUD_BETA_COUNTED", false);
    }

    public void setCloudBetaCounted() {
        prefs.edit().putBoolean("CLOUD_BETA_COUNTED", true).commit();
    }

    public void setGcmRegistered(boolean b) {
        settings.setGcmTokenSentToServer(b);
    }

    public boolean shouldHideHateOption() {
        return prefs.getBoolean("FEELING_LOVE", false);
    }

    public void setFeelingLove() {
        prefs.edit().putBoolean("FEELING_LOVE", true).commit();
    }

    public void markFeelingsDialogShown() {
        settings.markFeelingsShown();
    }

    public void updateFeelingsDialogState() {
        settings.markLastDateFeelingsShown();
    }

    /**
     * Calls the same AppSettings method as updateFeelingsDialogState.
     */
    public void refreshFeelingsDialogState() {
        settings.markLastDateFeelingsShown();
    }

    public int getOrientation() {
        return settings.getOrientationCode();
    }

    /**
     * Same value as getOrientation.
     */
    public int getScreenOrientation() {
        return settings.getOrientationCode();
    }

    public String getCalendarId() {
        return settings.getDefaultCalendarId();
    }

    public boolean isDeleteEnabled() {
        return settings.isUseAndroidWear();
    }

    /**
     * FullSync.start clears this once a sync has been started.
     */
    public void setSyncRequested(boolean b) {
        prefs.edit().putBoolean("SYNC_REQUESTED", b).commit();
    }

    /**
     * Empty when no account was chosen; CloudSettings.getAccountName turns that into
     * "NO_ACCOUNTS".
     */
    public String getDriveAccount() {
        return prefs.getString("DRIVE_ACCOUNT", "");
    }

    public void setDriveAccount(String accountName) {
        prefs.edit().putString("DRIVE_ACCOUNT", accountName).commit();
    }

    public void setFullVersionUnlocked(boolean b) {
        prefs.edit().putBoolean("ISPREMIUM_COMPUTER_BILD", b).commit();
    }

    /** A promo-code unlock starts the promo period that AppSettings.isComputerBildPromoActive reads. */
    public void updateUnlockState() {
        // The time is stored only while the unlock flag is set, so each such call moves the start
        // of the period to now.
        if (prefs.getBoolean("ISPREMIUM_COMPUTER_BILD", false)) {
            prefs.edit().putLong("LAST_DATE_UNLOCKED_PROMO_CODE_COMPUTER_BILD", System.currentTimeMillis()).commit();
        }
    }
}
