/*
 * Stand-in for the billing library's purchase record (billing is not rebuilt).
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final String productId;

    public TransactionDetails(String productId) {
        this.productId = productId;
    }
}
