package billing;

/**
 * State of a purchase as stored in the purchases table (purchase_status) and sent by the server.
 */
public enum PurchaseState {
    PURCHASED, CANCELED
}
