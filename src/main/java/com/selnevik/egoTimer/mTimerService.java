package com.selnevik.egoTimer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The task countdown timer. TimerCommand "Start" counts StartTime (the remaining ms) down from
 * mStartTime (SystemClock.uptimeMillis at start) and hands each second's remaining time for rowId
 * to the task list that started it. stopService ends the count; the end itself is rung by
 * AlarmReceiver_TaskTimer, whose alarm the list sets.
 */
public class mTimerService extends Service {

    static ToDoList listScreen;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private long mStartTime;
    private String rowId;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long remaining = Math.max(0, startTime - (SystemClock.uptimeMillis() - mStartTime));
            if (listScreen != null) {
                listScreen.onTimerTick(rowId, remaining);
            }
            if (remaining > 0) {
                handler.postDelayed(this, 1000);
            } else {
                stopSelf();
            }
        }
    };

    public static void startTimerService(ToDoList activity, Intent intent) {
        listScreen = activity;
        activity.startService(intent);
    }

    /** Called when the list screen goes away, so the service keeps no reference to it. */
    public static void detach(ToDoList activity) {
        if (listScreen == activity) {
            listScreen = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "Start".equals(intent.getStringExtra("TimerCommand"))) {
            startTime = intent.getLongExtra("StartTime", 0);
            mStartTime = intent.getLongExtra("mStartTime", SystemClock.uptimeMillis());
            rowId = intent.getStringExtra("rowId");
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
