/*
 * Keeps one shared object that talks to the Play Billing library's BillingClient. create builds
 * the client once and connects. Once the connection is ready, either at once or after
 * onBillingSetupFinished reports OK, loadDetails asks for the premium subscription and stores the
 * answer in the static skuDetails. If autoStart is set, that answer also opens the purchase flow
 * once on the current activity. onPurchasesUpdated sets the purchased flag, and destroy ends the
 * connection and drops the activity, so create has to be called again before new queries.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

import app.billing.Products;
import app.util.DateTimeUtils;

/**
 * Connects to the store's billing service for the premium subscription: loads its details (price)
 * and, with auto-start, opens the store's purchase flow. It unlocks nothing itself: a purchase is
 * confirmed by the planner server (AppController.pushCloudProduct) into the purchases table.
 */
public class ProductPurchase implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Static, so the same object serves every activity; getInstance rebinds the activity on each
     * call.
     */
    private static ProductPurchase instance;
    /**
     * Static, so getSkuDetails works without an instance; destroy does not clear it.
     */
    private static SkuDetails skuDetails;

    private Activity activity;
    private BillingClient client;
    private Boolean purchased = Boolean.FALSE;
    private boolean autoStart;

    public static synchronized ProductPurchase getInstance(Activity activity) {
        if (instance == null) {
            instance = new ProductPurchase();
        }
        // The activity is replaced on every call, so the purchase flow opens on the most recent
        // caller's activity.
        instance.activity = activity;
        return instance;
    }

    /** Details of the premium product from the last store answer, or null. */
    public static SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void create(Context context) {
        // The client is built once and reused, with this object receiving purchase updates.
        if (client == null) {
            client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        }
        // When the client is not ready, details are loaded from onBillingSetupFinished after the
        // connection succeeds; otherwise they are loaded now.
        if (!client.isReady()) {
            client.startConnection(this);
        } else {
            loadDetails();
        }
    }

    public void destroy() {
        if (client != null) {
            // The client is set to null so the next create builds a new one.
            client.endConnection();
            client = null;
        }
        activity = null;
        // With client and activity null and autoStart false, a details answer that arrives later
        // only stores skuDetails and opens no flow.
        autoStart = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        DateTimeUtils.logMessage("BILLING SETUP " + result.getResponseCode());
        // Other response codes are only logged; nothing here retries the connection.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            loadDetails();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        DateTimeUtils.logMessage("BILLING DISCONNECTED");
    }

    private void loadDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(Products.PREMIUM.id))
                .setType(BillingClient.SkuType.SUBS).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                // A failed or empty answer keeps the previous skuDetails.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                    return;
                }
                skuDetails = list.get(0);
                if (autoStart && activity != null && client != null) {
                    // autoStart is reset before launching, so each setAutoStart(true) opens the
                    // flow at most once.
                    autoStart = false;
                    client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase p : purchases) {
            // Only purchases in PURCHASED state that include the premium id set the flag; pending
            // purchases do not.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.getSkus().contains(Products.PREMIUM.id)) {
                purchased = Boolean.TRUE;
            }
        }
    }
}
