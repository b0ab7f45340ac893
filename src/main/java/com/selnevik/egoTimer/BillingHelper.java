package com.selnevik.egoTimer;

import android.content.Context;

import app.billing.Products;

/**
 * Answers whether a product is purchased, from the purchases the planner server confirmed
 * (purchases table). Premium is any of the premium goal products.
 */
public class BillingHelper {
    private final Context context;

    public BillingHelper(Context context) {
        this.context = context;
    }

    public boolean isPurchased(Products product) {
        EgoTimerDatabase db = new EgoTimerDatabase(context);
        db.open();
        return product == Products.PREMIUM && db.hasPurchasedGoals();
    }
}
