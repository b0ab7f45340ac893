/*
 * Two-way sync between the device calendar store and a cloud service for one account. syncNow,
 * when sync is enabled, first fetches remote calendar and event rows and applies them locally,
 * then reads the local calendars and events, turns them into JSON arrays keyed by table name and
 * posts them. Calendars are applied before events so that each event's calendar cloud id can be
 * mapped to a local calendar row. The account name, the enabled flag and a single date stamp are
 * fixed by init when the object is built, and calendarCache keeps per-calendar lookups for the
 * object's lifetime. Static helpers create the default calendar and ask the platform to sync the
 * matching account.
 */
package com.selnevik.egoTimer.Cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimerPlus.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import calendar.CalendarStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudCalendarSync {

	Context context;
	CalendarStore provider;
	
	AppController calendarManager;

	AppSettings calendarHelper;
	
	CloudSync cloud;

	EgoTimerDatabase settings;
	
	/**
	 * Keyed by local calendar id and filled lazily by getCalendarInfo. Only init creates the map,
	 * so entries keep the values first read for as long as this instance lives.
	 */
	Map<String, CalendarInfo> calendarCache;
	
	/**
	 * Per-calendar data read in getCalendarInfo. eventsToJson sends calendarId as the event's
	 * calendar cloud id and uses defaultColor and timeZone as fallbacks. The fields stay at their
	 * defaults when no row is found.
	 */
	class CalendarInfo {
		String calendarId;
		int defaultColor;
		String timeZone;
	}
	
	/**
	 * syncEnabled gates the upload builders and both apply methods. dateStamp is written as "date"
	 * on every uploaded row and into updated calendar values. startTime, in millis at
	 * construction, is the stamp used by syncEventAdded and syncEventDeleted.
	 */
	boolean syncEnabled;
	String accountName;
	String dateStamp;
	long startTime;
	long lastSyncTime;
	
	public CloudCalendarSync(Context context, String lastSyncDate, CloudSync cloud) {
		provider = new CalendarStore(context);
		this.cloud = cloud;
		this.context = context;
		this.settings = new EgoTimerDatabase(context);
		this.settings.open();
		this.calendarHelper = new AppSettings(context, settings);
		this.calendarManager = new AppController(context, settings, calendarHelper);
		// init reads the sync preference and login email from calendarHelper, so it must run after
		// that field is set.
		init(lastSyncDate);
	}

	public CloudCalendarSync(Context context, String lastSyncDate, CloudSync cloud, CalendarStore provider, EgoTimerDatabase settings, AppSettings calendarHelper, AppController calendarManager) {
		this.provider = provider;
		this.cloud = cloud;
		this.context = context;
		this.settings = settings;
		// open() is called on the passed database as well, the same as in the other constructor.
		this.settings.open();
		this.calendarHelper = calendarHelper;
		this.calendarManager = calendarManager;
		init(lastSyncDate);
	}
	
	/**
	 * When the fetch yields null, nothing is applied and both flags stay true, so the method
	 * returns true.
	 */
	private boolean syncCalendars() {
		JSONObject mainJson = cloud.fetchFromCloud(CloudSync.syncIsoCalendarsUrl, null, "", false);
		boolean calendarOk = true;
		boolean eventOk = true;
		if (mainJson != null) {
	        // Calendars go first: applyEvents maps each event's calendar cloud id to a local row,
	        // and a calendar arriving in the same response must already exist locally.
	        calendarOk = applyCalendars(mainJson, true);
	        eventOk = applyEvents(mainJson, true);
		}
        return calendarOk && eventOk;
	}

	/**
	 * Creates, updates or deletes one local calendar from a cloud row. The local row is first
	 * looked up by name within the account, and the id found by cloud id in applyCalendars is used
	 * only when that lookup fails.
	 */
	private void saveCalendar(long id, String cloudId, String calendarDisplayName, String displayName, String status, String timeZone, String bgColor, String fgColor, String date) {

		long calendarId = provider.findCalendarIdByName(displayName, calendarDisplayName, accountName);
		if (calendarId == -1) {
			calendarId = id;
		}
		
    	// Parsed once here, then used by both the insert and the update branch.
    	int intEventColor = DateTimeUtils.parseColorOrDefault(bgColor);

    	// A "deleted" row with no local match falls into the else branch, finds calendarId == -1,
    	// skips the delete and returns, so it is ignored.
    	if (calendarId == -1 && !status.equals("deleted")) {
            if (!status.equals("deleted")) {
            	provider.insertCalendar(calendarDisplayName, displayName, intEventColor, accountName, cloudId);
            }
		} else {
            if (status.equals("deleted")) {
                if (calendarId != -1) {
					 provider.deleteCalendar(calendarId, accountName);
                }
                return;
            }
            // Local calendars with pending dirty or deleted flags are not updated, so changes not
            // yet uploaded are not overwritten by the cloud copy.
            if (!isEventDirty(calendarId)) {
                ContentValues cv = provider.calendarValues(cloudId, calendarDisplayName, displayName, timeZone, intEventColor, dateStamp);
                provider.updateCalendar(calendarId, cv, accountName);
            }
		}
	}


    /**
     * Inserts, updates or deletes one local event from a cloud row. The calendar is resolved
     * first: the given id, then the account's own calendar, then a newly created default calendar.
     */
    private void saveEvent(long localId, String cloudId, String title, String status, String tasktype, String description, String eventTimezone, String startMillis, String endMillis, int allDay,
            String RRULE, String EXDATE, String EXRULE, String RDATE, String lastDate, String DURATION, String assTaskCloudId, String assGoalCloudID, String calendarId, String event_color, String eventLocation,String date, int isShared) {

        long longStartMillis = DateTimeUtils.parseLongOrZero(startMillis);
        long calId = DateTimeUtils.parseLongOrMinusOne(calendarId);
        if (calId == -1) {
            calId = findCalendarId();
        }
        
    	if (calId == -1) {
            final String defaultCalendar = context.getString(R.string.MyCalendar);
            createCalendar(defaultCalendar, context, calendarManager);
            calId = findCalendarId();
    	}
    	
        // All-day events are stored in UTC. Other events get a normalized zone id.
        // TimeZone.getTimeZone returns GMT for an unknown id rather than throwing, so an unknown
        // zone becomes "GMT", and only an empty value falls back to the device zone.
        if (allDay == 1) {
            eventTimezone = "UTC";
        } else {
            if (DateTimeUtils.isNotEmpty(eventTimezone)) {
                try {
                    eventTimezone = TimeZone.getTimeZone(eventTimezone).getID();
                } catch (Exception e) {
                    e.printStackTrace();
                    eventTimezone = TimeZone.getDefault().getID();
                }
            } else {
                eventTimezone = TimeZone.getDefault().getID();
            }
        }
        // The colour is passed on as the decimal string of the parsed int, or null when the cloud
        // row has no colour.
        String intEventColor = DateTimeUtils.isNotEmpty(event_color) ? Integer.toString(DateTimeUtils.parseColorOrDefault(event_color)) : null;
        long id = localId;
        // localId -1 means no local row carries this cloud id. A "deleted" row in that case is
        // ignored; otherwise the event is inserted.
        if (id == -1) {
            	if (!status.equals("deleted")) {
                    id = provider.insertEvent(title,
                        eventTimezone, startMillis,
                        endMillis, allDay, DURATION, RRULE, EXDATE, EXRULE, RDATE
                        , lastDate, calId, intEventColor, assTaskCloudId, assGoalCloudID, description, accountName, cloudId, dateStamp, isShared);
                    // insertEvent takes no location argument, so the location is written by a
                    // separate update on the new row.
                    if (DateTimeUtils.isNotEmpty(eventLocation)) {
                        ContentValues locationValues = new ContentValues();
                        locationValues.put("eventLocation", eventLocation);
                        provider.updateEvent(id, locationValues, accountName);
                    }
                    // Links the new event to its task in the app database, with start and end
                    // turned into UTC "yyyy-MM-dd HH:mm:ss" strings.
                    if ( DateTimeUtils.isNotEmpty(assTaskCloudId)) {
                        long longEndMillis = DateTimeUtils.parseLongOrZero(endMillis);
                        saveEventDates(id, assTaskCloudId, longStartMillis, longEndMillis);
                    }
                    if (DateTimeUtils.isNotEmpty(assGoalCloudID)) {
                    	saveEventNote(id, assGoalCloudID);
                    }
                }
		} else {
			// An existing row is removed on "deleted". Otherwise every field, location included,
			// is replaced by the cloud values.
			if (status.equals("deleted")) {
				provider.deleteEvent(id, accountName);
				return;
			}
		   ContentValues cv = provider.eventValues(title,
				   eventTimezone, startMillis,
	                    endMillis, allDay, DURATION, RRULE, EXDATE, EXRULE, RDATE
	                    , lastDate, calId, intEventColor, eventLocation, assTaskCloudId, assGoalCloudID , description, accountName, cloudId, dateStamp, isShared);

	   			provider.updateEvent(id, cv, accountName);
		}
	}
	
	/**
	 * Stops a pending or running calendar-provider sync for the account, so that the following
	 * request starts a fresh one.
	 */
	private static void cancelCalendarSync(Account acc) {
        String calProvider = CalendarContract.AUTHORITY;
        if (ContentResolver.isSyncPending(acc, calProvider) || ContentResolver.isSyncActive(acc, calProvider)) {
        	Log.i("ContentResolver","SyncPending, canceling");
        	ContentResolver.cancelSync(acc, calProvider);
        }
    }
	
    private String emptyToNull(String value) {
 	   return !DateTimeUtils.isNotEmpty(value) ? null : value;
    }

	
	
	private void saveEventNote(long eventId, String noteId) {
		
		settings.insertGoalParent(Long.toString(eventId), noteId);
	}
	
	private void saveEventDates(long eventId, String taskId, long startDate, long endDate) {
		String sstartDate = DateTimeUtils.formatMillisUtc(startDate, "yyyy-MM-dd HH:mm:ss");
		String sendDate = DateTimeUtils.formatMillisUtc(endDate, "yyyy-MM-dd HH:mm:ss");
		
		settings.insertTaskEvent(Long.toString(eventId), "", taskId, "isotimer_events", sstartDate, sendDate);
	}
	
	/**
	 * Creates the default calendar at most once per install flag. The flag is set only after
	 * creation, so when provider use is off or the device blocks the default calendar, the check
	 * is repeated on the next call. A cloud sync is triggered after creation.
	 */
	public static void createDefaultCalendar(Context context) {
		 
		AppSettings settings = new AppSettings(context);
		DeviceUtils mcs = new DeviceUtils(context);
		
		if (!settings.isIsotimerCalendarExistsChecked()) {
			if (settings.isUseCalendarProvider() && !mcs.blocksDefaultCalendar()) {
				
				AppController m = new AppController(context);
				final String defaultCalendar = context.getString(R.string.MyCalendar);
	            
	        	createCalendar(defaultCalendar, context, m);
				settings.setIsotimerCalendarExistsChecked(true);
				DateTimeUtils.logMessage("isoTimer calendar created FIRST TIME");
				
				m.triggerCloudSync();
			}
	        
		}
	}
	
	private static void createCalendar(String calName, Context ctx, AppController m) {
		// Every calendar made through this helper gets the fixed colour rgb(84, 132, 237). The ctx
		// argument is not used.
		m.createCalendarForAccount(calName, Color.rgb(84, 132, 237));
	}
	
	/**
	 * Looks at all accounts of the app's account type and, for the one whose name matches, makes
	 * it syncable for the calendar authority, cancels any running sync and requests an expedited
	 * manual sync. Any exception is printed and then ignored.
	 */
	public static void requestCalendarSync(Context context,
			String accountName) {
		
	        Bundle extras = new Bundle();
	        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
	        extras.putBoolean(
	            ContentResolver.SYNC_EXTRAS_MANUAL, true);
	        // Passed through to the sync adapter in the extras bundle, next to the two standard
	        // ContentResolver flags.
	        extras.putBoolean("ignore_settings", true);

	        
	        AccountManager mAccountManager = AccountManager.get(context);
	        
	        try {
	        	Account[] accounts = mAccountManager.getAccountsByType("com.selnevik.egoTimer.account");
	        	for (int i=0; i < accounts.length; i++) {
	        		Account acc = accounts[i];
	        		if (acc != null && acc.name != null && acc.name.equals(accountName)) {

	        			ContentResolver.setIsSyncable(acc, CalendarContract.AUTHORITY, 1);
	        			cancelCalendarSync(acc);
	        			ContentResolver.requestSync(acc, CalendarContract.AUTHORITY, extras);
	        		}
	        	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	  
	}

	/**
	 * Returns the cached CalendarInfo, or queries once and caches the result. The loop reads every
	 * row from the cursor's current position, so the last row wins. A null cursor still caches an
	 * empty CalendarInfo, so that calendar is not queried again.
	 */
	private CalendarInfo getCalendarInfo(String calendarId) {
    	if (calendarCache.containsKey(calendarId)) {
    		return calendarCache.get(calendarId);
    	} else {
			CalendarInfo ci = new CalendarInfo();
			Cursor cur = provider.queryCalendarInfo(calendarId, accountName);
			if (cur == null) {
				
			} else {
	    		while (!cur.isAfterLast()) {
	    			ci.calendarId = DateTimeUtils.nullToEmpty(cur.getString(0));
	    			ci.defaultColor = cur.getInt(1);
	    			ci.timeZone = DateTimeUtils.nullToEmpty(cur.getString(2));
	    			
					cur.moveToNext();
	    		}
	    		cur.close();
			}
			calendarCache.put(calendarId, ci);
			return ci;
    	}
	}	
	
	/**
	 * Returns the _id of the cursor's current row for the account's own calendar, or -1 when the
	 * cursor is null or empty.
	 */
	private long findCalendarId() {
	
		Cursor cur = provider.queryOwnCalendar(accountName);
		long ret = -1;

		if (cur != null) {
			if (cur.getCount() > 0) {
				 ret = cur.getLong(cur.getColumnIndex("_id"));

			}
			cur.close();
		} else {
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Builds {calendarsTable: [...], eventsTable: [...]} from the local store, or an empty object
	 * when sync is disabled. A JSON error is logged and the object is returned with whatever keys
	 * were already put.
	 */
	private JSONObject buildUploadJson(ContentProviderClient provider) {
	    JSONObject ret = new JSONObject();
	    if (!syncEnabled) {
			return ret;
		}
	    
	    String calTableName = CloudSync.tableName(CloudSync.SyncTable.ISOTIMER_CALENDARS);
	    JSONArray calendarsJson = getCalendarsJson(provider);

	    String tableName = CloudSync.tableName(CloudSync.SyncTable.ISOTIMER_EVENTS);
	    JSONArray eventsJson = getEventsJson(provider);
	    try {
	        ret.put(calTableName, calendarsJson);
	        ret.put(tableName, eventsJson);
	    } catch (JSONException e) {
	        e.printStackTrace();
	        cloud.logError(e);
	    }
	    
	    return ret;
	}
	
	/**
	 * "task_event" when the app database links this local event id to a task, otherwise an empty
	 * string. The result is sent as "tasktype".
	 */
	private String taskEventType(String id) {
		return settings.hasTaskEvent(id) ? "task_event" : "";
	}
	
	/**
	 * Works like findCalendarId, but when the query returns no row (a null cursor counts as zero),
	 * it creates the default calendar and queries again. The result can still be -1.
	 */
	private long getOrCreateCalendarId() {
		Cursor cur = provider.queryOwnCalendar(accountName);
		long ret = -1;
		int count = 0;
		if (cur != null) {
			count = cur.getCount();
			if (count > 0) {
				 ret = cur.getLong(cur.getColumnIndex("_id"));
				
			}
			cur.close();
		} else {
			ret = -1;
		}

		if (count == 0) {
			String displayName = context.getString(R.string.MyCalendar);

			createCalendar(displayName, context, calendarManager);
			return findCalendarId();
		}
		
		return ret;
	}
	
	// SYNC: Calendar
	private void init(String lastSyncDate) {
		syncEnabled = calendarHelper.isUseCalendarProvider();
		accountName = calendarHelper.getLoginEmail();
		setLastSyncDate(lastSyncDate);
		calendarCache = new HashMap<String, CloudCalendarSync.CalendarInfo>();
		// Formatted once, so every row uploaded or updated by this instance carries the same
		// stamp.
		dateStamp = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
		startTime = (new Date()).getTime() ;
	}
	
	// SYNC: Calendar
	private boolean isEventDirty(long id) {

		Cursor cur = provider.queryCalendarState(Long.toString(id), accountName);
		boolean ret = false;
		if (cur != null) {
			while (!cur.isAfterLast()) {
				if (cur.getInt(cur.getColumnIndex("dirty")) == 1) {
					ret = true;
				}
				if (cur.getInt(cur.getColumnIndex("deleted")) == 1) {
					ret = true;
				}
				cur.moveToNext();
			}
			cur.close();
		}
		return ret;
	}
	
	public void markCalendarDirty(long id) {
		ContentValues cv = provider.calendarSyncValues();
		provider.updateCalendar(id, cv, accountName);
	}
	
	public void markCalendarDeleted(long id) {
		ContentValues cv = provider.eventSyncValues();
		provider.updateEvent(id, cv, accountName);
	}
	
	/**
	 * buildUploadJson never returns null, so the post result is returned. getCloudEventId calls
	 * this with a null client.
	 */
	public boolean uploadChanges(ContentProviderClient providerClient) {
		JSONObject json = buildUploadJson(providerClient);
		if (json != null) {
			return cloud.postCommand(json, false);	
		}
		return false;
	}
	
	// SYNC: Calendar
		private JSONArray calendarsToJson(Cursor cur, JSONArray ja2, String tableName) {

	    	try {
				// A null cursor leaves the passed array unchanged.
				if (cur == null) {
					return ja2;
				}
				
				int context_cal_id = cur.getColumnIndex("_id");
	       	 	int cal_displayName = cur.getColumnIndex("name");
	       	 	int cal_calendar_displayName = cur.getColumnIndex("calendar_displayName");
	       	 	int cal_color = cur.getColumnIndex("calendar_color");
	       	 	int cal_timezone = cur.getColumnIndex("calendar_timezone");
		         int cal_cloudID = cur.getColumnIndex("_sync_id");
		         int cal_last_sync_date = cur.getColumnIndex("cal_sync5");
				 int cal_dirty = cur.getColumnIndex("dirty");
		        int cal_deleted = cur.getColumnIndex("deleted");
			
					while (!cur.isAfterLast()) {
						JSONObject subitem = new JSONObject();
						subitem.put("CalProv_id", cur.getString(context_cal_id));
						String cloudID = cur.getString(cal_cloudID);
						String strCloudID  = DateTimeUtils.nullToEmpty(cloudID);
						subitem.put("cloudID", strCloudID);
						
						String timezone = cur.getString(cal_timezone);
						String strTimeZone = DateTimeUtils.nullToEmpty(timezone);
						subitem.put("time_zone", strTimeZone);
						subitem.put("display_name", cur.getString(cal_calendar_displayName));
		                subitem.put("name", cur.getString(cal_displayName));
		                String strIntBackgroundColor = cur.getString(cal_color);
		                int intBackGroundColor;
		                // The opaque-blue default is used only to choose the text colour. bg_color
		                // below is still built from the raw column value.
		                if (DateTimeUtils.isNotEmpty(strIntBackgroundColor)) {
		                    intBackGroundColor = DateTimeUtils.parseIntOrZero(strIntBackgroundColor);
		                } else {
		                    intBackGroundColor = 0xFF0000FF;
		                }
		                String strBackgroundColor = DateTimeUtils.toHexColorString(DateTimeUtils.parseIntOrZero(strIntBackgroundColor));
		                String fgColor = "#FFFFFF";
		                // White text on dark backgrounds, black text otherwise.
		                if (!DateTimeUtils.isDarkColor(intBackGroundColor)) {
		                    fgColor = "#000000";
		                }
		                
		                subitem.put("bg_color", strBackgroundColor);
		                subitem.put("fg_color", fgColor);

		                subitem.put("last_sync_date", cur.getString(cal_last_sync_date));

						int deleted = cur.getInt(cal_deleted);
						int dirty = cur.getInt(cal_dirty);
						
						if (DateTimeUtils.isValueOne(deleted)) {
							subitem.put("status", "deleted");
						} else {
			    			if (DateTimeUtils.isValueOne(dirty)) {
			    				subitem.put("status", "new");
			    			}
						}
						
		                subitem.put("date", dateStamp);
		                ja2.put(subitem);
	
		                cur.moveToNext();
					}
					cur.close();
					
	    	} catch  (Exception e) {
	    		e.printStackTrace();	
	    	}
	        return ja2;
		}

		
	// SYNC: Calendar
	public void setLastSyncDate(String lastSync) {
		// Parses the stamp as UTC "yyyy-MM-dd HH:mm:ss" into millis.
		lastSyncTime = DateTimeUtils.parseMillisUtc(lastSync, "yyyy-MM-dd HH:mm:ss");
	}
		
	// SYNC: Calendar
	public void syncNow(ContentProviderClient provider) {
		if (!syncEnabled) {
			return;
		}
		syncCalendars();
		uploadChanges(provider);
	}
		
	// SYNC: Calendar
	public void markEventDeleted(long id, long lastSyncTimeStamp) {
		ContentValues cv = provider.eventSyncTimeValues(Long.toString(lastSyncTimeStamp));
				provider.updateEvent(id, cv, accountName);
	}
			
	// SYNC: Calendar
	public void markEventDirty(long id, long lastSyncTimeStamp) {
		ContentValues cv = provider.calendarSyncTimeValues(Long.toString(lastSyncTimeStamp));
		provider.updateCalendar(id, cv, accountName);
	}

	public void deleteEventBySyncId(long id, String syncId) {
		ContentValues cv = provider.eventSyncIdValues(syncId);
		provider.updateEvent(id, cv, accountName);
	}
	
	public void markEventDirtyBySyncId(long id, String syncId) {
		ContentValues cv = syncIdValues(syncId);
		provider.updateCalendar(id, cv, accountName);
	}
	
	/**
	 * Stores the cloud sync id on the row, then the sync-time stamp from construction, then the
	 * dirty values.
	 */
	public void syncEventAdded(long id, String syncId) {
		markEventDirtyBySyncId(id, syncId);
		markEventDirty(id, startTime);
		markCalendarDirty(id);
	}
	
	public void syncEventDeleted(long id, String syncId) {
		deleteEventBySyncId(id, syncId);
		markEventDeleted(id, startTime);
		markCalendarDeleted(id);
	}
	
	/**
	 * Maps a calendar cloud id to a local id string. When no row matches and fromCloud is true, it
	 * asks the cloud to fetch that calendar and retries once with fromCloud false, which stops the
	 * recursion. Example: for unknown id X, a successful fetch that still leaves no row makes the
	 * retry fall back to getOrCreateCalendarId. A failed fetch returns "".
	 */
	public String getCalendarId(String cloudId, boolean fromCloud) {
		Cursor cur = provider.queryCalendarIdByCloudId(cloudId, accountName);
		String ret = "";
		if (cur != null) {
			if (cur.getCount() > 0) {
				ret = cur.getString(cur.getColumnIndex("_id"));
			}
			cur.close();
		} else {
			ret = "";
		}
		if (!DateTimeUtils.isNotEmpty(ret)) {
			if (fromCloud) {
				
				if (cloud.fetchMissingFromCloud(cloudId, CloudSync.SyncTable.ISOTIMER_CALENDARS, false)) {
					ret = getCalendarId(cloudId, false);
				} else {
					return ret;
				}
			} else {
				long calId = getOrCreateCalendarId();
				if (calId == -1) {
					return ret;
				} else {
					ret = Long.toString(calId);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same lookup for events, but with no fallback: a miss after the single fetch-and-retry
	 * returns "".
	 */
	public String getEventId(String cloudId, boolean fromCloud) {
		Cursor cur = provider.queryEventByCloudId(cloudId, accountName);
		String ret = "";
		if (cur != null) {
			if (cur.getCount() > 0) {
				ret = cur.getString(cur.getColumnIndex("_id"));
			}
			cur.close();
		} else {
			ret = "";
		}
		if (!DateTimeUtils.isNotEmpty(ret)) {
			if (fromCloud) {
				
				if (cloud.fetchMissingFromCloud(cloudId, CloudSync.SyncTable.ISOTIMER_EVENTS, false)) {
					ret = getEventId(cloudId, false);
				} else {
					return ret;
				}
				
			} else {
				return ret;
			}
		}
		return ret;
	}

	/**
	 * When the event has no cloud id yet, all local changes are uploaded and the id is read again,
	 * but only if the upload reports success. Otherwise the empty result is returned.
	 */
	public String getCloudEventId(String localId) {
		
		String ret = provider.getEventCloudId(localId, accountName);
		
		DateTimeUtils.logMessage("convertLocalId_isoTimerEvents_ToCloudID " + ret);

		if (!DateTimeUtils.isNotEmpty(ret)) {
			CloudSync.SyncTable tableName = CloudSync.SyncTable.ISOTIMER_EVENTS;
			if (uploadChanges(null)) {
				DateTimeUtils.logMessage("II: " + "Send batch to cloud success");
				ret = provider.getEventCloudId(localId, accountName);

				
				DateTimeUtils.logMessage("II: " + "convertLocalId_isoTimerEvents_ToCloudID " + ret);
	    	}
		}
		
		return ret;
	}
	
	/**
	 * An empty array when sync is disabled; otherwise one object per calendar row of the account.
	 */
	public JSONArray getCalendarsJson(ContentProviderClient client) {
		  JSONArray jsonObjectArray = new JSONArray();
		    if (!syncEnabled) {
				return jsonObjectArray;
			}
			String tableName = "isotimer_calendars";
			Cursor cal = provider.queryCalendars(client, accountName);
			jsonObjectArray = calendarsToJson(cal, jsonObjectArray, tableName);
			
		    return jsonObjectArray;
	}
	/**
	 * An empty array when sync is disabled; otherwise one object per event row of the account.
	 */
	public JSONArray getEventsJson(ContentProviderClient client) {
		  JSONArray jsonObjectArray = new JSONArray();
		    if (!syncEnabled) {
				return jsonObjectArray;
			}
			String tableName = "isotimer_events";
			Cursor cal = provider.queryEvents(accountName, client);
			jsonObjectArray = eventsToJson(cal, jsonObjectArray, tableName);
			
			
		    return jsonObjectArray;
	}
	// SYNC: Calendar
		private JSONArray eventsToJson(Cursor cur, JSONArray ja2, String tableName) {
		
	    	try {
				if (cur == null) {
					return ja2;
				}
				int context_event_id = cur.getColumnIndex("_id");
	       	 	int cal_displayName = cur.getColumnIndex("title");
	       	 	int cal_dStart_MILLIS = cur.getColumnIndex("dtstart");
	       	 	int cal_dEnd_MILLIS = cur.getColumnIndex("dtend");
	       	 	int cal_rrule = cur.getColumnIndex("rrule");
	       	 	int cal_exdate = cur.getColumnIndex("exdate");
	       	 	int cal_rdate = cur.getColumnIndex("rdate");
	       	 	int cal_exrule = cur.getColumnIndex("exrule");
	       	 	int cal_enddate = cur.getColumnIndex("lastDate");
	       	 	int cal_duration = cur.getColumnIndex("duration");
	       	 	int cal_eventLocation = cur.getColumnIndex("eventLocation");
	       	 	int cal_eventTimeZone = cur.getColumnIndex("eventTimezone");
	       	 	int cal_allDay = cur.getColumnIndex("allDay");
				int context_calendarId = cur.getColumnIndex("calendar_id");
		         int event_color = cur.getColumnIndex("eventColor");
		         int event_cloudID = cur.getColumnIndex("_sync_id");
		         int cal_description = cur.getColumnIndex("description");
		         int assTaskCloudID = cur.getColumnIndex("sync_data8");
		         int assGoalCloudID = cur.getColumnIndex("sync_data9");
		         int dirty = cur.getColumnIndex("dirty");
	    		 int deleted = cur.getColumnIndex("deleted");
	    		 
					while (!cur.isAfterLast()) {
						JSONObject subitem = new JSONObject();
						// The local row id is also sent as "event_id" and used to look up the task
						// link.
						String localEventId = cur.getString(context_event_id); // CalProv_Id
						String cloudID = cur.getString(event_cloudID); // cloudID
						String strCloudID  = DateTimeUtils.nullToEmpty(cloudID);
						
						subitem.put("cloudID", strCloudID);
						
						String localCalendarId =  cur.getString(context_calendarId);
						CalendarInfo ci = getCalendarInfo(localCalendarId);
						String cloudCalId = ci.calendarId; // cloudID of calendarID
						subitem.put("calendar_id", cloudCalId);
						
						subitem.put("title",  cur.getString(cal_displayName));
						
						String strTaskType  = taskEventType(localEventId);
						subitem.put("tasktype", strTaskType);
						
						subitem.put("startMillis",  cur.getString(cal_dStart_MILLIS));
						subitem.put("endMillis",  cur.getString(cal_dEnd_MILLIS));
						
						subitem.put("ALL_DAY",  cur.getString(cal_allDay));
						
						String eventTimezone  =  cur.getString(cal_eventTimeZone);
						
						// An event without its own zone inherits the zone of its calendar.
						if (!DateTimeUtils.isNotEmpty(eventTimezone)) {
							eventTimezone = ci.timeZone;
						}
						
						subitem.put("eventTimezone",  eventTimezone);
	
	                	subitem.put("RRULE",   DateTimeUtils.nullToEmpty(cur.getString(cal_rrule)));
	                	subitem.put("EXDATE",   DateTimeUtils.nullToEmpty(cur.getString(cal_exdate)));
	                	subitem.put("EXRULE",   DateTimeUtils.nullToEmpty(cur.getString(cal_exrule)));
	                	subitem.put("RDATE",   DateTimeUtils.nullToEmpty(cur.getString(cal_rdate)));
	                	subitem.put("eventLocation",  DateTimeUtils.nullToEmpty(cur.getString(cal_eventLocation)));
	                	
	                    subitem.put("repeats_enddate",   cur.getString(cal_enddate));
	                	subitem.put("DURATION",   cur.getString(cal_duration));
	                	
	                    
	                    String assTaskLocalId = DateTimeUtils.nullToEmpty(cur.getString(assTaskCloudID));
	                    String assGoalLocalId = DateTimeUtils.nullToEmpty(cur.getString(assGoalCloudID));
	                    
	                    String assTaskCloudId = cloud.resolveTaskId(assTaskLocalId, true);
	                    String assGoalCloudId = cloud.resolveGoalId(assGoalLocalId, true);
	
	                    subitem.put("assTaskId", assTaskCloudId); // CloudID
	                    subitem.put("assgoalid", assGoalCloudId); // CloudID
	                    subitem.put("event_id", localEventId); // localId
	                    
	                    int intEventColor = cur.getInt(event_color);
	                    DateTimeUtils.logMessage("___________SYNC EVENT TO CLOUD Title " + cur.getString(cal_displayName));
	                    
	                    DateTimeUtils.logMessage("SYNC EVENT TO CLOUD intEventColor " + intEventColor);
	                    
	                    // A colour of 0 or -1 counts as unset. For example, an event with colour 0
	                    // in a calendar whose default is 0xFF5484ED is sent with that calendar
	                    // default, turned into a hex string.
	                    if ((intEventColor == -1) || (intEventColor == 0)) {
	                    	intEventColor = ci.defaultColor;
	                    }
	                    
	                    
	                    String strEventColor = DateTimeUtils.toHexColorString(intEventColor);
	                    
	                    
	                    subitem.put("event_color", strEventColor);
	                    subitem.put("description", DateTimeUtils.nullToEmpty(cur.getString(cal_description)));
	
	                    
	            		int intDeleted = cur.getInt(deleted);
	            		int intDirty = cur.getInt(dirty);
	
	            		// Same status rule as for calendars: deleted before dirty, and no key when
	            		// clean.
	            		if (DateTimeUtils.isValueOne(intDeleted)) {
	            			subitem.put("status", "deleted");
	            		} else {
	            			if (DateTimeUtils.isValueOne(intDirty)) {
	            				subitem.put("status", "new");
	            			}
	            		}
	            		subitem.put("date", dateStamp);
	            		
	
	                    ja2.put(subitem);
	                    cur.moveToNext();
					}
					cur.close();
					
	    	} catch  (Exception e) {
	    		cloud.logError(e);
	    		e.printStackTrace();	
	    	}
	        return ja2;
		}

		
	// SYNC: Calendar
	public ContentValues syncIdValues(String cloudId) {
		ContentValues cv = new ContentValues();
	      cv.put("_sync_id", cloudId);
		return cv;
	}
		
	/**
	 * For each cloud calendar row, looks up the local row by the cloud "_id" and passes it to
	 * saveCalendar. A missing key or any other exception stops the loop and returns false, and
	 * rows handled before it stay applied.
	 */
	public boolean applyCalendars(JSONObject mainJo, boolean calapsGetDiff) {
		if (!syncEnabled) {
			return true;
		}
		try {

			JSONArray ja = mainJo.getJSONArray("isotimer_calendars");
		

				long localRowId = -1;
				for (int i=0; i < ja.length(); i++) {
					
					JSONObject row = ja.getJSONObject(i);
					String date = row.getString("date");

					String id = row.getString("_id") ;
					Cursor cur = provider.queryCalendarByCloudId(id, accountName);
			    	if (cur != null) {
			    		int context_event_id = cur.getColumnIndex("_id");
						if (cur.getCount() > 0) { // UPDATE
							localRowId = cur.getLong(context_event_id);
						} else { // INSERT
							localRowId = -1;
						}
						cur.close();
					} else {
						localRowId = -1;
					}
			    	saveCalendar(localRowId, id, DateTimeUtils.nullToEmpty(row.getString("name")), DateTimeUtils.nullToEmpty(row.getString("display_name")), row.getString("status"), row.getString("time_zone"), row.getString("bg_color"), row.getString("fg_color"),date);
				}
				return true;
		} catch (Exception e) {
			e.printStackTrace();
			cloud.logError(e);
			return false;
		}	
	}
	
	/**
	 * For each cloud event row, finds the local row by cloud "_id", resolves the task, goal and
	 * calendar ids, and passes everything to saveEvent. A missing required key throws and returns
	 * false after the earlier rows were applied. "isShared" is optional.
	 */
	public boolean applyEvents(JSONObject mainJo, boolean calapsGetDiff) {
		if (!syncEnabled) {
			return true;
		}
		try {

			JSONArray ja = mainJo.getJSONArray("isotimer_events");
		

				long localRowId = -1;
				for (int i=0; i < ja.length(); i++) {
					
					JSONObject row = ja.getJSONObject(i);
					
					String date = row.getString("date");
					String id = row.getString("_id") ;
					Cursor cur = provider.queryEventByCloudId(id, accountName);
			    	if (cur != null) {
			    		int context_event_id = cur.getColumnIndex("_id");
						if (cur.getCount() > 0) { // UPDATE
							localRowId = cur.getLong(context_event_id);
						} else { // INSERT
							localRowId = -1;
						}
						cur.close();
					} else {
						localRowId = -1;
					}
			    	
			    	String tasktype = row.getString("tasktype");
	            	String title = row.getString("title");
	            	String status =  row.getString("status");
	            	String description =  row.getString("description");
	            	String eventTimezone =  row.getString("eventTimezone");
	            	String eventLocation =  row.getString("eventLocation");
	            	String startMillis =  row.getString("startMillis");
	            	// Empty strings become null, so unset recurrence and duration fields reach the
	            	// provider as null.
	            	String endMillis =  emptyToNull(row.getString("endMillis"));
	            	int allDay =  row.getInt("ALL_DAY");
	                String rrule =  emptyToNull(row.getString("RRULE"));
	                String exdate =  emptyToNull(row.getString("EXDATE"));
	                String exrule =  emptyToNull(row.getString("EXRULE"));
	                String rdate =  emptyToNull(row.getString("RDATE"));
	                String repeats_enddate =  emptyToNull(row.getString("repeats_enddate"));
	                String duration =  emptyToNull(row.getString("DURATION"));
	                
	                String assTaskId_cloud =  row.getString("assTaskId");
	                String assGoalId_cloud = row.getString("assGoalId");
	                
	                
	                
	                String assTaskId =  cloud.resolveParentId(assTaskId_cloud, "tasks", true);
	                
	                String assGoalId;
	                // The goal field can carry a category key. Its prefix is stripped and the
	                // remainder is resolved by category name; any other value is resolved as a
	                // goal id.
	                if (PlanFuture.isCategoryKey(assGoalId_cloud)) {
	                	String strCategoryName = PlanFuture.stripCategoryPrefix(assGoalId_cloud);
	                	assGoalId = cloud.resolveCategoryName(strCategoryName, true);
	                } else {
	                	
	                	assGoalId = cloud.resolveParentId(row.getString("assGoalId"), "goals", calapsGetDiff);
	                }
	                
	                int isShared = 0;
	                
	                if (row.has("isShared")) {
                        String strIsShared = row.getString("isShared");
	                	if (DateTimeUtils.isNotEmpty(strIsShared)) {
                            isShared = DateTimeUtils.parseIntOrZero(strIsShared);
                        }
	                }
	                
	                String calendarId = "";
	                
	                // Shared events go into the account's own calendar, which is flagged as
	                // shared. If no own calendar exists, "-1" is passed on, and saveEvent then
	                // creates the default calendar.
	                if (isShared > 0) {
	                	
	                	calendarId = findCalendarId()+"";

	                	provider.markCalendarShared(Long.parseLong(calendarId), true);

	                } else {
	                	// A non-shared event's calendar cloud id is mapped to a local id, fetching
	                	// the calendar from the cloud when it is missing locally.
	                	calendarId = getCalendarId(row.getString("calendar_id"), true);
	                }
	                
	                String eventColor =  row.getString("eventColor");
	                saveEvent(localRowId, id, title, status, tasktype, description, eventTimezone, startMillis,
	                		endMillis, allDay, rrule, exdate, exrule, rdate, repeats_enddate, duration, assTaskId, assGoalId, calendarId, eventColor, eventLocation, date, isShared);
				}
				return true;

				
		} catch (Exception e) {
			e.printStackTrace();
			cloud.logError(e);
			return false;
		}	
	}
	
	// SYNC: CalendarEnd
}
