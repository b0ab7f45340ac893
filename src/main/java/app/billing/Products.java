package app.billing;

/**
 * Products sold in the app; id is the product id known to the store and the planner server.
 */
public enum Products {
    PREMIUM("1");

    public final String id;

    Products(String id) {
        this.id = id;
    }
}
