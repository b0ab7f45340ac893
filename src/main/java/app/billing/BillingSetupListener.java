/*
 * Callbacks for billing setup: the finished setup's result and a lost service connection.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

public interface BillingSetupListener {

    void onSetupFinished(BillingResult billingResult);

    void onServiceDisconnected();
}
