package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.AdTest.adVisibility;
import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.*;
import com.obnevo.eruditeng.billing.Billing;
import com.obnevo.eruditeng.levels.SplashLevel;
import com.obnevo.eruditeng.levels.SplashTextSprite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Buying goes through Game.bill with no store behind it; every test goes through the menu reached
 * by open().
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseTest {

    static final String UNAVAILABLE = "Покупки недоступны"; // Billing's message for BILLING_UNAVAILABLE

    /**
     * Reads and writes private fields; here it is used both for statics (with a null target) and
     * for fields of an instance.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The ad-removed flag and the puzzle level are static: they must not reach the other tests. */
    @After
    public void resetStatics() throws Exception {
        field(Billing.class, "AD_REMOVED").set(null, false);
        field(SplashTextSprite.class, "level").set(null, 0);
    }

    /** Starts the game, lets the first ad load and goes to the menu. */
    static Game open() {
        Game g = start("0", "127.0.0.1:1");
        // Waiting for the ad lets later checks distinguish a shown ad (VISIBLE) from a dropped one
        // (mAdView null).
        until(() -> adVisibility() == View.VISIBLE);
        tap(title().btnBrowse);
        return g;
    }

    /** Checks the offer's message starts so, presses Yes and returns the toast that follows. */
    static String yesOn(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String shown = ((TextView) d.findViewById(R.id.message)).getText().toString();
        // A prefix check, because the shown offer fills a placeholder that the expected text
        // leaves empty.
        assertTrue(shown, shown.startsWith(message));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is posted asynchronously after the Yes click.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static void deliver(String sku, String token) throws Exception {
        // purchaseState 0 with a token is the minimal purchase JSON; run(500) lets the handling
        // finish before anything is asserted.
        Game.bill.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\""
                        + token + "\",\"purchaseTime\":1}", "sig")));
        run(500);
    }

    static void assertLocked() {
        assertFalse(Billing.isAdRemoved());
        assertEquals(View.VISIBLE, adVisibility());
        // 20 searches and 3 hints are the starting quotas; any unlock or purchase would change
        // them.
        assertEquals(20, DBUtil.getNumberOfSearchQueries(null, null));
        assertEquals(3, DBUtil.getNumberOfHints(null, null));
    }

    // Menu -> Buy ad removal -> Yes: the billing library has no store and answers
    // BILLING_UNAVAILABLE; its message shows and the ads, the button and the quotas stay.
    @Test
    public void menuBuyAdRemovalAnswersUnavailable() {
        Game g = open();
        tap(button(50));
        // Formatting with "" and then stripping "?" leaves the part of the offer that comes before
        // the placeholder.
        assertEquals(UNAVAILABLE, yesOn(g.getString(R.string.buy_ad_remove, "").replace("?", "")));
        assertLocked();
        assertNotNull(button(50));
    }

    // The menu's letters, tapped: the solved word shuffles; solved at the first level they tell
    // nichesi, past it they offer the sale; the library answers BILLING_UNAVAILABLE; a cancel
    // delivered by the store shows its own message. Nothing unlocks.
    @Test
    public void puzzleSaleAnswersUnavailableAndCancel() throws Exception {
        Game g = open();
        // Reads the private letter sprites from the menu level.
        SplashTextSprite[] s = (SplashTextSprite[]) field(SplashLevel.class, "erudit_sprites").get(menu());
        press(s[0]);                        // the word as dealt is solved: it shuffles
        run(1000);
        assertFalse(s[0].isWordCorrect());
        int o = (Integer) field(SplashTextSprite.class, "myopposite").get(s[2]);
        // Frame i at position i is taken as a letter in place. The letters the press moves start
        // short of their place, so the press completes the word.
        for (int i = 0; i < 6; i++) s[i].setFrame(i);
        s[o].setFrame((o + 5) % 6);         // at the first level letter 2 moves on with its opposite
        s[2].setFrame(o == 2 ? 0 : 1);
        press(s[2]);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(g.getString(R.string.nichesi), ((TextView) d.findViewById(R.id.message)).getText().toString());
        d.dismiss();
        // Letters 1..3 sit one behind (0,1,2 instead of 1,2,3), so the press brings them to 1,2,3
        // and the word reads 0..5 again.
        int[] frames = {0, 0, 1, 2, 4, 5}; // next, pressing letter 2 moves letters 1..3 on by one
        for (int i = 0; i < 6; i++) s[i].setFrame(frames[i]);
        press(s[2]);
        assertEquals(UNAVAILABLE, yesOn(g.getString(R.string.nichesi2)));

        // A cancel arrives with a null purchase list.
        Game.bill.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        run(300);
        assertEquals(g.getString(R.string.changemind), ShadowToast.getTextOfLatestToast());
        assertLocked();
    }

    // An ad removal delivered to the library's listener stops the ads; the menu drops its buy
    // button, and the other purchases stay as they were.
    @Test
    public void adRemovalPurchaseHidesAdAndButton() throws Exception {
        open();
        deliver(Billing.SKU_AD_REMOVE, "t1");
        assertTrue(Billing.isAdRemoved());
        assertNull(Game.adModule.mAdView);
        assertEquals(3, DBUtil.getNumberOfHints(null, null));
        // Leaving and coming back rebuilds the top menu, which is when the buy button is left out.
        tap(button(1)); // Play, then back to the top menu
        back();
        run(300);
        assertNotNull(button(1));
        assertNull(button(50));
        Game.adModule.hideAdMainThread(); // leaving a game loads no new ad
        run(1500);
        assertNull(Game.adModule.mAdView);
    }

    /** The store's answer to consuming a bought item: OK. Nothing else is asked of it here. */
    static class Store extends BillingClient {
        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
            // Echoing the token back lets the listener match the answer to the purchase it
            // consumed.
            l.onConsumeResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), p.getPurchaseToken());
        }
        public int getConnectionState() { throw new UnsupportedOperationException(); }
        public BillingResult isFeatureSupported(String s) { throw new UnsupportedOperationException(); }
        public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { throw new UnsupportedOperationException(); }
        public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
        public void endConnection() { throw new UnsupportedOperationException(); }
        public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { throw new UnsupportedOperationException(); }
        public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { throw new UnsupportedOperationException(); }
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        public void queryPurchaseHistoryAsync(String s, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
        public void queryPurchasesAsync(String s, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
        public void startConnection(BillingClientStateListener l) { throw new UnsupportedOperationException(); }
        public boolean isReady() { throw new UnsupportedOperationException(); }
    }

    // 50 searches delivered to the library's listener (and consumed by the store) add 50 to the
    // guest's searches and nothing else.
    @Test
    public void searchesPurchaseAddsFifty() throws Exception {
        Game g = open();
        assertEquals(20, DBUtil.getNumberOfSearchQueries(null, null));
        // Swaps in Store so the consume after delivery gets an OK instead of reaching the real
        // library.
        field(Billing.class, "mBillingClient").set(Game.bill, new Store());
        deliver(Billing.SKU_50_SEARCHES, "t2");
        assertEquals(g.getString(R.string.yougot50searches), ShadowToast.getTextOfLatestToast());
        // 20 starting searches plus the 50 bought gives 70.
        assertEquals(70, DBUtil.getNumberOfSearchQueries(null, null));
        assertEquals(3, DBUtil.getNumberOfHints(null, null));
        assertFalse(Billing.isAdRemoved());
        assertEquals(View.VISIBLE, adVisibility());
    }
}
