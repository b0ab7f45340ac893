/*
 * Handles background requests that report app usage to a remote analytics endpoint as form-encoded
 * HTTPS POSTs. Each incoming intent selects one of two paths by its extras: an "action" event
 * carrying a device id, edition and start count, or a beta counter that posts once per device
 * account. Both paths send only while AppInfo reports a first-time state, and both read their
 * counters and ids through PrefsHelper. Network and encoding errors are caught and logged, so a
 * failed post leaves no state behind except a newly created device id.
 */
package com.selnevik.egoTimer;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;

import com.selnevik.egoTimer.Cloud.CloudMessageParser;
import com.selnevik.egoTimer.Helpers.AppInfo;
import app.util.AppUtils;
import com.selnevik.egoTimer.Helpers.PrefsHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs on the IntentService worker thread, so the blocking network calls below stay off the main
 * thread.
 */
public class Analytics_Send extends IntentService {

    public Analytics_Send() {
        super("Analytics_Send");

    }

    /**
     * Takes only the first account's name; an empty array yields an empty string. Base64.DEFAULT
     * does not set NO_WRAP, so a non-empty result ends with a newline.
     */
    private String encodeAccountName(Account[] accs) {
        String accountName = "";
        if (accs.length > 0) {
            accountName = accs[0].name;
        }

        try {

            byte[] accountNameBytes = accountName.getBytes("UTF-8");
            byte[] basebytes = Base64.encode(accountNameBytes, Base64.DEFAULT);
            accountName = new String(basebytes, "UTF-8");

        } catch (Exception e) {
            // If encoding fails, the raw account name is sent instead, or the empty string when
            // there is no account.
            if (accs.length > 0) {
                accountName = accs[0].name;
            }

            e.printStackTrace();
        }
        return accountName;

    }

    /**
     * Builds the event parameters, then posts them; the server reply is not read.
     */
    private void sendAnalyticsEvent(String action) {
        PrefsHelper H = new PrefsHelper(this);

        AppInfo appInfo = new AppInfo(this);

        boolean firstTime = appInfo.isFirstTime();

        // When this is false, the method returns without touching prefs or the network.
        if (firstTime) {

            String type = "egoTimer";
            // Gives "egoTimer_Free" or "egoTimer_Paid", depending on the static edition flag.
            if (Settings.isFreeVersion) {
                type += "_Free";
            } else {
                type += "_Paid";

            }

            String version = Integer.toString(appInfo.getVersionCode());

            String nrOfStarts = Integer.toString(H.getNrOfStarts());

            String deviceId = H.getDeviceId();
            // A missing or empty id is replaced by a 128-character random string and saved, so
            // later events from this install reuse it.
            if (!AppUtils.isNotEmpty(deviceId)) {
                deviceId = AppUtils.randomString(128);
                H.setDeviceId(deviceId);
            }

            // Entries keep insertion order and may repeat a key, which the post-string builder
            // receives as given.
            List<Map.Entry<String, String>> params = new ArrayList<Map.Entry<String, String>>();

            params.add(new AbstractMap.SimpleEntry<String, String>("action", action));
            params.add(new AbstractMap.SimpleEntry<String, String>("device_id", deviceId));
            params.add(new AbstractMap.SimpleEntry<String, String>("type", type));
            params.add(new AbstractMap.SimpleEntry<String, String>("nr_of_starts", nrOfStarts));
            params.add(new AbstractMap.SimpleEntry<String, String>("versionCode", version));

            InputStream is = null;
            String urls = "https://analytics.example/remote/analytics_start.php";

            try {
                URL url = new URL(urls);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read timeout 10 s, connect timeout 15 s; exceeding either throws and is caught
                // below.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // getOutputStream opens the connection itself, so the body is written before the
                // explicit connect call.
                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String params_poststring = CloudMessageParser.getPostDataString(params);
                writer.write(params_poststring);

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // Asking for the response code makes the request complete; its value is not used.
                int response = conn.getResponseCode();

                is = conn.getInputStream();

            } catch (final IOException e) {
                e.printStackTrace();

            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                // The response stream is opened only after a successful request, so the null check
                // covers every failure path.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Posts the start count, an encoded account name and a language flag, then reads the reply as
     * UTF-8 text.
     */
    private void sendBetaCounter(String email, boolean english) {
        PrefsHelper H = new PrefsHelper(this);

        AppInfo appInfo = new AppInfo(this);

        boolean firstTime = appInfo.isFirstTime();

        if (firstTime) {

            String nrOfStarts = Integer.toString(H.getNrOfStarts());

            List<Map.Entry<String, String>> params = new ArrayList<Map.Entry<String, String>>();

            params.add(new AbstractMap.SimpleEntry<String, String>("nr_of_starts", nrOfStarts));
            params.add(new AbstractMap.SimpleEntry<String, String>("email", email));
            params.add(new AbstractMap.SimpleEntry<String, String>("isEnglish", Boolean.toString(english)));

            InputStream is = null;
            String urls = "https://analytics.example/remote/_cloud_beta_counter.php";

            String rtn = "";
            try {
                URL url = new URL(urls);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String params_poststring = CloudMessageParser.getPostDataString(params);
                writer.write(params_poststring);

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                is = conn.getInputStream();
                rtn = AppUtils.readStream(is, "UTF-8");

            } catch (final IOException e) {
                e.printStackTrace();

            } catch (final Exception e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Only an exact "OK" reply marks the beta as counted; on any failure rtn stays empty
            // and nothing is stored.
            if (rtn != null && rtn.equals("OK")) {
                H.setCloudBetaCounted();
            }
        }

    }

    /**
     * Sends one request per account. Wrapping each account in a one-element array makes
     * encodeAccountName use that account, and with no accounts nothing is sent.
     */
    private void sendBetaCounterForAccounts(boolean english) {

        Account[] accs = new CloudHelper(this).getAccounts();
        for (Account account : accs) {
            String accountName = encodeAccountName(new Account[] { account });
            sendBetaCounter(accountName, english);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When both extras are present, "action" wins. "cloud_Beta" counts as English only when
        // its value equals "true", ignoring case.
        if (intent != null) {
            if (intent.hasExtra("action")) {
                String action = intent.getStringExtra("action");
                this.sendAnalyticsEvent(action);
            } else if (intent.hasExtra("cloud_Beta")) {
                boolean english = intent.getStringExtra("cloud_Beta").equalsIgnoreCase("true");
                this.sendBetaCounterForAccounts(english);
            }

        }

    }

}
