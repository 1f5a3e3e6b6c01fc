package com.belsarix.documentsorganizerbybarcode.billing;

/**
 * Stand-in for the app store's billing service, which cannot be had here. It answers that nothing
 * has been bought, knows no prices, and refuses every purchase.
 */
public class Store {
    /** Response code of a billing service that is not available. */
    public static final int BILLING_UNAVAILABLE = 3;

    /** Nothing is bought from this store; only test code changes this. */
    private static boolean purchased = false;

    public boolean isPurchased(String sku) {
        return purchased;
    }

    public void purchase(String sku) throws IabException {
        throw new IabException(BILLING_UNAVAILABLE, "Buying is not available here");
    }
}
