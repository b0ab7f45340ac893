/*
 * Reads the premium subscription price from the store details held by ProductPurchase, and formats
 * amounts in the store's currency when details are known.
 */
package pricing;

import com.android.billingclient.api.SkuDetails;

import java.text.NumberFormat;
import java.util.Currency;

import app.purchase.ProductPurchase;

/**
 * Price of the premium subscription as the store last reported it (0 before any answer).
 */
public final class PriceHelper {

    private PriceHelper() {
    }

    public static double getPrice() {
        SkuDetails d = ProductPurchase.getSkuDetails();
        // Store prices are in micro-units: 4990000 micros gives 4.99.
        return d == null ? 0 : d.getPriceAmountMicros() / 1000000.0;
    }

    public static String formatPrice(double price) {
        NumberFormat f = NumberFormat.getCurrencyInstance();
        SkuDetails d = ProductPurchase.getSkuDetails();
        if (d != null) {
            // Without store details the default locale's currency is used.
            f.setCurrency(Currency.getInstance(d.getPriceCurrencyCode()));
        }
        return f.format(price);
    }
}
