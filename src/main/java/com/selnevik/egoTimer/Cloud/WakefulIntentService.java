package com.selnevik.egoTimer.Cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

abstract public class WakefulIntentService extends IntentService {
	/**
	 * One lock is shared by every subclass. It is created lazily under the class lock and is
	 * reference counted.
	 */
	private volatile static PowerManager.WakeLock wakeLock = null;

	public WakefulIntentService(String name) {
		super(name);

		// After the process is killed the intent is delivered again, and onStartCommand acquires
		// the lock again for it.
		setIntentRedelivery(true);
	}

	synchronized private static PowerManager.WakeLock acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.commonsware.cwac.wakeful.WakefulIntentService");
			wakeLock.setReferenceCounted(true);
		}

		return (wakeLock);
	}

	abstract protected void onHandleWork(Intent intent);

	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			onHandleWork(intent);
		} finally {
			// Released after every intent, even when the work throws, to balance the acquire in
			// onStartCommand.
			PowerManager.WakeLock lock = acquireWakeLock(getApplicationContext());

			if (lock.isHeld()) {
				lock.release();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PowerManager.WakeLock lock = acquireWakeLock(getApplicationContext());

		// The lock is reference counted, so each start takes one hold, and onHandleIntent releases
		// it once that intent is handled; a redelivered start takes a new hold too.
		lock.acquire();

		super.onStartCommand(intent, flags, startId);

		return (START_REDELIVER_INTENT);
	}
}
