/*
 * Wraps the Play Billing client for one activity: it connects on construction, then loads owned
 * purchases, product prices and purchase history, and runs the purchase flow. Bought hint and
 * search packs are consumed and granted in consumeItem, which finds the SKU by purchase token in
 * mSKUPtokenMap. Ad-removal purchases are acknowledged instead, set the shared AD_REMOVED flag and
 * are saved encrypted in preferences. All results arrive in async callbacks, so prices, owned SKUs
 * and the ad flag fill in only after a successful connection. A purchase asked for while
 * disconnected is stored and retried once the connection is set up.
 */
package com.obnevo.eruditeng.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class Billing implements PurchasesUpdatedListener {

    public static final String SKU_AD_REMOVE = "sku_ad_remove";
    public static final String SKU_AD_REMOVE_SALE = "sku_ad_remove_sale";
    public static final String SKU_10_HINTS = "sku_20_hints";
    public static final String SKU_50_SEARCHES = "sku_50_searches";
    /**
     * Static, so the ad-removal state is shared by every Billing instance and by the static
     * isAdRemoved; no code in this class sets it back to false once it is true.
     */
    private static boolean AD_REMOVED = false;
    private final Activity mActivity;
    /**
     * Product details by SKU, filled by updateSKUDetails after connecting; getPriceString returns
     * null until then.
     */
    private HashMap<String, SkuDetails> mDetailsInfo = new HashMap<String, SkuDetails>();
    /**
     * SKUs seen in purchase history, read by hasSku; the values are always true, so only the keys
     * matter.
     */
    private HashMap<String, Boolean> mPurchasedSKU = new HashMap<String, Boolean>();
    /**
     * Maps a purchase token to its SKU so the consume callback, which only gets the token, knows
     * what to grant; it is written and read from billing callbacks.
     */
    ConcurrentHashMap<String, String> mSKUPtokenMap = new ConcurrentHashMap<String,String>();
    /**
     * Tokens of purchases passed through handlePurchase, each added once.
     */
    public Vector<String> mPurchaseTokens = new Vector<String>();
    private BillingClient mBillingClient;
    private boolean mServiceConnected;
    /**
     * SKU asked for while disconnected; onBillingSetupFinished buys it after a successful connect,
     * or reports the failure and clears it.
     */
    private String mPostConnectPurchaseSKU;
    /**
     * Listener of the latest connected purchase call, called from consumeItem after a pack is
     * granted; each such call replaces it, with null included.
     */
    private PurchaseDoneListener mPurchaseListener;

    public Billing(Activity activity) {
        this.mActivity = activity;
        connect();
    }

    public void connect() {
        Log.v(Game.TAG, "Billing connecting");
        // A new client is built on every call, so reconnecting after a disconnect replaces the old
        // instance; this object receives all purchase updates.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK){
                    Log.v(Game.TAG, "Billing connected");
                    mServiceConnected = true;
                    // These three queries are async, so their callbacks can finish in any order.
                    queryPurchases();
                    updateSKUDetails();
                    updateRecentPurchases();
                    // Retries the stored purchase; with mServiceConnected now true, purchase()
                    // goes straight to the billing flow and clears the stored SKU.
                    if (mPostConnectPurchaseSKU != null) {
                        purchase(mPostConnectPurchaseSKU);
                    }
                }else {
                    Log.v(Game.TAG, "Billing connected fail with code:  "+responseCode);
                    // Without billing, ads are started unless ad removal is already known in
                    // memory.
                    if (!AD_REMOVED) Game.adModule.init();
                    // a purchase asked for while not connected gets the library's answer as its message
                    if (mPostConnectPurchaseSKU != null) {
                        mPostConnectPurchaseSKU = null;
                        // The failure code then picks the toast there, for example
                        // BILLING_UNAVAILABLE gives the unavailable message; codes with no branch
                        // show nothing.
                        onPurchasesUpdated(billingResult, null);
                    }
                }
                Log.v(Game.TAG, "onBillingSetupFinished " + billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.v(Game.TAG, "Billing disconnected");
                // Later purchase() calls see this flag and reconnect first.
                mServiceConnected = false;
                if (!AD_REMOVED) Game.adModule.init();
            }
        });
    }

    private void updateRecentPurchases() {
        Log.v(Game.TAG, "Updating purchase");
        // History also lists consumed purchases, so pack SKUs appear here as well as the
        // ad-removal ones.
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchaseHistoryRecordList) -> {
            Log.v(Game.TAG, "Update purchases done");
            boolean adRemoved = false;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    purchaseHistoryRecordList != null) {
                for (PurchaseHistoryRecord history : purchaseHistoryRecordList) {
                    // Only the first SKU of each record is used; a SKU already present is left as
                    // it is.
                    if(history != null && !mPurchasedSKU.containsKey(history.getSkus().get(0))){
                        mPurchasedSKU.put(history.getSkus().get(0), true);
                    }
                    Log.v(Game.TAG, "Purchase: " + (history != null? history.getSkus().get(0): "null"));
                    if (history != null && (SKU_AD_REMOVE.equals(history.getSkus().get(0)) || SKU_AD_REMOVE_SALE.equals(history.getSkus().get(0)))) {
                        Log.v(Game.TAG, "Ad remove purchase");
                        adRemoved = true;
                        AD_REMOVED = true;
                        Game.adModule.stopAdModule();
                        setAdRemovedState();
                    }
                }
            }
            Log.v(Game.TAG, "Responce code " + billingResult + ", " + (purchaseHistoryRecordList != null? purchaseHistoryRecordList.size(): -1));
            // When the history query fails and no ad SKU was found, the saved encrypted state
            // decides, so an earlier saved removal still applies.
            if (!adRemoved && billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                AD_REMOVED = isAdRemoved();
            }

            // Both branches save the state; with AD_REMOVED false the saved time is 0, which
            // isAdRemoved reads as not removed.
            if (!AD_REMOVED) {
                setAdRemovedState();
                Log.v(Game.TAG, "No ad remove found");
                Game.adModule.init();
                Game.pref.getLong("last_bonus_call", 0);
                System.currentTimeMillis();

            } else {
                Log.v(Game.TAG, "Ad removed");
                setAdRemovedState();
            }
        });
    }

    public void queryPurchases() {
        // Returns quietly if no client has been built yet.
        if (mBillingClient == null) return;
        final long time = System.currentTimeMillis();
        // Lists purchases the store still reports as owned; packs stay owned until consumed, so
        // any bought but not consumed earlier are granted now.
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase: list) {
                        // Pending purchases are skipped until they become PURCHASED.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        String sku = purchase.getSkus().get(0);
                        if (SKU_10_HINTS.equalsIgnoreCase(sku) || SKU_50_SEARCHES.equalsIgnoreCase(sku)) {
                            // The token is mapped before consuming so the consume callback can
                            // find which pack to grant.
                            mSKUPtokenMap.put(purchase.getPurchaseToken(), sku);
                            consumeItem(purchase.getPurchaseToken());
                        } else if (SKU_AD_REMOVE_SALE.equalsIgnoreCase(sku) || SKU_AD_REMOVE.equalsIgnoreCase(sku)) {
                            AD_REMOVED = true;
                            // сохранить в настройках
                            setAdRemovedState();
                            Game.adModule.stopAdModule();
                        }
                    }
                    Log.i(Game.TAG, "Querying purchases total time: " + (System.currentTimeMillis() - time) + "ms");
                } else {
                    Log.d(Game.TAG, "Billing responce error " + billingResult.getDebugMessage() + ", " + billingResult.getResponseCode());
                }
                Log.i(Game.TAG, "Querying purchases total time: " + (System.currentTimeMillis() - time) + "ms");
            }
        });
    }

    /**
     * Returns whether the device supports subscriptions.
     *
     * @return true if subscriptions are supported; false otherwise.
     */
    public boolean areSubscriptionsSupported() {
        int responseCode =
                mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(Game.TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    private void setAdRemovedState() {
        if (Game.pref != null) {
            final SharedPreferences.Editor editor = Game.pref.edit();
            // Stores the encrypted text "billing ad removed,<millis>", with millis 0 while not
            // removed; isAdRemoved parses the part after the comma.
            editor.putString("bl_state", DBUtil.encrypt("billing ad removed," + (AD_REMOVED ? System.currentTimeMillis() : 0L)));
            editor.apply();
        }
    }

    /**
     * Static so callers need no Billing instance; the in-memory flag wins, otherwise the saved
     * state is read.
     */
    public static boolean isAdRemoved() {
        if (!AD_REMOVED) {
            long state = 0;
            String str = "";
            try {
                str = DBUtil.decrypt(Game.pref.getString("bl_state", null));
                if (str == null) return false;
                // For example "billing ad removed,12345" gives a positive value and true, while a
                // trailing ",0" gives false; a missing or malformed part throws, is reported and
                // yields false.
                state = Long.parseLong(str.split(",")[1]);
            } catch (Exception e) {
                DBUtil.postError(e, "Invalid long: "+str);
            }
            return (state > 0);
        }
        return true;
    }

    public String getPriceString(String sku) {
        try {
            // Null until updateSKUDetails has stored details for this SKU; the returned text is
            // the store's formatted price.
            return mDetailsInfo.containsKey(sku) ? mDetailsInfo.get(sku).getPrice() : null;
        } catch (Exception e) {
            DBUtil.postError(e);
        }
        return null;
    }

    private void updateSKUDetails() {
        List<String> skuList = new ArrayList<String>();
        skuList.add(SKU_AD_REMOVE);
        skuList.add(SKU_AD_REMOVE_SALE);
        skuList.add(SKU_50_SEARCHES);
        skuList.add(SKU_10_HINTS);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Only a non-null list is used; each entry replaces any earlier one for the
                    // same SKU.
                    if(skuDetailsList != null) {
                        for (SkuDetails details: skuDetailsList) {
                            mDetailsInfo.put(details.getSku(), details);
                        }
                    }
                });
    }

    private void consumeItem(String token) {
        // Runs when the store answers; on a non-OK code nothing is granted and the token stays in
        // mSKUPtokenMap.
        ConsumeResponseListener listener = (billingResult, s1) -> {
            Log.d(Game.TAG, "Consume responce " + billingResult);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // A token with no recorded SKU grants nothing and shows an error toast.
                if (mSKUPtokenMap.containsKey(token)) {
                    final String sku = mSKUPtokenMap.get(token);
                    // потратить
                    Game.sendTrackEvent("Покупка",sku, 1,"");
                    switch (sku) {
                        case SKU_10_HINTS:
                            // Records the 10-hint grant with its token; the per-user preference
                            // then keeps the last token with its time, encrypted as
                            // "<millis>,<token>".
                            DBUtil.doSolversPurchase(10, token);
                            Game.toastLong(String.format(Game.r.getString(R.string.yougot20hints), 10));
                            final SharedPreferences.Editor editorHints = Game.pref.edit();
                            editorHints.putString("last_token", token);
                            editorHints.putString(Game.userLogin("") + "_p_l_token", DBUtil.encrypt(System.currentTimeMillis() + "," + token));
                            editorHints.apply();
                            if(mPurchaseListener != null){
                                mPurchaseListener.done(sku);
                            }
                            break;
                        case SKU_50_SEARCHES:
                            DBUtil.doSearchPurchase(50, token);
                            Game.toastLong(Game.r.getString(R.string.yougot50searches));
                            // Searches are also added locally here, which the hint branch does not
                            // do.
                            Game.addFreeSearches(Game.Instance, 50);
                            final SharedPreferences.Editor editor = Game.pref.edit();
                            editor.putString("last_token", token);
                            editor.putString(Game.userLogin("") + "_p_l_token", DBUtil.encrypt(System.currentTimeMillis() + "," + token));
                            editor.apply();
                            if(mPurchaseListener != null){
                                mPurchaseListener.done(sku);
                            }
                            break;
                    }
                } else {
                    Game.toastLong("Ошибка покупки, обратитесь к разработчику.");
                }
            }
        };
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        mBillingClient.consumeAsync(params, listener);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result,
                                   List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        // Only an OK result with a list is processed; USER_CANCELED, ITEM_ALREADY_OWNED and
        // BILLING_UNAVAILABLE each show a toast and other codes are ignored.
        if(responseCode == BillingClient.BillingResponseCode.OK && purchases != null){
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            Game.toastLong(Game.r.getString(R.string.changemind));
        }else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            Game.toastLong("Уже было куплено");
            if (purchases != null) {
                for (Purchase p: purchases) {
                    Log.d(Game.TAG, "Purchase: " + p.getSkus().get(0));
                    if (SKU_10_HINTS.equalsIgnoreCase(p.getSkus().get(0)) || SKU_50_SEARCHES.equalsIgnoreCase(p.getSkus().get(0))) {
                        consumeItem(p.getSkus().get(0));
                    }
                }
            } else {
                Log.d(Game.TAG, "purchases == null");
                consumeItem(SKU_10_HINTS);
                consumeItem(SKU_50_SEARCHES);
            }
        }else if(responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){
            Game.toastLong("Покупки недоступны");
        }

    }

    private void handlePurchase(Purchase purchase) {
        // Pending purchases stop here; queryPurchases handles them on a later run once they are
        // PURCHASED.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        final String token = purchase.getPurchaseToken();
        final String sku = purchase.getSkus().get(0);
        if(!mPurchaseTokens.contains(token)){
            mPurchaseTokens.add(token);
        }

        // Prefix test: both sku_ad_remove and sku_ad_remove_sale take the else branch, and every
        // other SKU is treated as a consumable pack.
        if(!purchase.getSkus().get(0).startsWith("sku_ad_remove")){
            mSKUPtokenMap.put(token, sku);
            consumeItem(token);
        }else{
            //Man bought ad remove sku
            AD_REMOVED = true;
            setAdRemovedState();
            Game.sendTrackEvent("Покупка", sku, 1,"");
            Game.adModule.stopAdModule();
            // Ad removal is acknowledged instead of consumed, so it stays owned and later queries
            // keep finding it.
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult != null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(Game.TAG, "Error in acknowledge result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                }
            });
        }
    }

    public void purchase(String sku) {
        purchase(sku, null);
    }

    public void purchase(String sku, PurchaseDoneListener listener) {
        // While disconnected the SKU is stored and a new connection started; the listener passed
        // here is not kept, so the retry from onBillingSetupFinished runs without one.
        if(!mServiceConnected){
            mPostConnectPurchaseSKU = sku;
            connect();
            return;
        }else {
            mPostConnectPurchaseSKU = null;
        }
        mPurchaseListener = listener;
        SkuDetailsParams.Builder params;

        List<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Details are fetched again for just this SKU; if none come back the flow does not start
        // and no message is shown.
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if(skuDetailsList != null && skuDetailsList.size()>0){
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                        // The outcome arrives later in onPurchasesUpdated.
                        mBillingClient.launchBillingFlow(mActivity, flowParams);
                    }
                });
    }


    /**
     * Shows a confirm dialog with the ad-removal price and buys on the positive button; does
     * nothing until prices are loaded.
     */
    public void processPurchasePRO() {
        String price = Game.bill.getPriceString(Billing.SKU_AD_REMOVE);
        if(price != null){
            // Splits the store price into amount and currency; for example "$1,99" does not split,
            // its leading "$" is dropped, "1,99" parses as 1.99 and is shown with two decimals in
            // the default locale.
            String[] parts = price.split(Character.toString((char) 160));
            char firstChar = parts[0].charAt(0);
            if(!(firstChar >= '0' && firstChar <= '9')){
                parts[0] = parts[0].substring(1);
            }
            // If parsing fails the store's price string is shown unchanged.
            try{
                float priceValue = Float.parseFloat(parts[0].replace(",", ".").trim());
                DecimalFormat df = new DecimalFormat("0.00");
                price = df.format(priceValue)+" " + (parts.length >= 2 ? parts[1] : "");
            }catch (Exception e){
            }
            String sMessage = String.format(Game.r.getString(R.string.buy_ad_remove), price+" ");
            Game.Instance.showOldDialog(100, Game.r.getString(R.string.info), sMessage, null, (dialog, which) -> {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Game.bill.purchase(Billing.SKU_AD_REMOVE);
                        break;
                }
            });
        }
    }

    /**
     * True only for SKUs found in purchase history by updateRecentPurchases; purchases made in
     * this session are not added.
     */
    public boolean hasSku(String sku) {
        if(mPurchasedSKU.containsKey(sku)){
            return true;
        }
        return false;
    }
}
