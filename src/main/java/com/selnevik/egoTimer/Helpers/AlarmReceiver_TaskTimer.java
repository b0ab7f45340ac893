/*
 * Plays an alarm sound when a broadcast arrives. onReceive builds fresh settings and controller
 * objects from the given context, reads an optional title, then calls playRingtone to choose a
 * sound URI and play it. playRingtone reads prefs and taskStore, which only onReceive sets, so it
 * must run after onReceive has filled them.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;

public class AlarmReceiver_TaskTimer extends BroadcastReceiver {

    String title;
    MediaPlayer player;
    AppController taskStore;
    AppSettings prefs;

    public void playRingtone(Context context) {

        String customPath = this.prefs.getTimerSoundCustomFilePath();
        Uri alert = this.taskStore.getAlarmSoundUri(this.prefs.getTimerSound(), customPath);
        // If the configured sound gives no URI, the system default alarm tone is used, and then
        // the default ringtone.
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        try {
            this.player = MediaPlayer.create(context, alert);
            // The player releases itself when playback ends. Any exception while creating or
            // starting it is caught and printed, so the broadcast ends without sound.
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DateTimeUtils.logMessage("hhhhh AlarmReceiver_TaskTimer onReceive");
        this.prefs = new AppSettings(context);
        this.taskStore = new AppController(context);

        Bundle bu = intent.getExtras();

        // A missing title extra gives an empty string.
        this.title = intent.hasExtra("title") ? bu.getString("title") : "";

        this.playRingtone(context);

    }


}
