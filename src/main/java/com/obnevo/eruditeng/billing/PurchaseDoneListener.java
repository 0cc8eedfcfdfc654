/*
 * Callback told the SKU after a purchased pack has been granted.
 */
package com.obnevo.eruditeng.billing;

public interface PurchaseDoneListener{
    void done(final String sku);
}
