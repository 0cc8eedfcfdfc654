/*
 * Robolectric tests of the dictionary's word search screen, run against a local GameServer that
 * serves the given word lines. openSearch starts that server, keeps it in a field for the @After
 * method to stop, and opens the search screen. search types a query and presses the button. The
 * tests then read results from the RecyclerView and the remaining quota from
 * DBUtil.getNumberOfSearchQueries.
 */
package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.dictionary.WordSearchActivity;
import com.obnevo.eruditeng.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WordSearchTest {

    /**
     * Set by openSearch, which each test calls first, so stop() finds it set.
     */
    GameServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** The game on the stand-in with the given meanings, at Dictionary -> Search. */
    WordSearchActivity openSearch(String words) throws Exception {
        server = DictionaryTest.start(words);
        return DictionaryTest.open(41, WordSearchActivity.class);
    }

    static void search(WordSearchActivity s, String query) {
        ((EditText) s.findViewById(R.id.et_search)).setText(query);
        // Setting the text alone starts nothing; the button click runs the search.
        s.findViewById(R.id.bt_search).performClick();
    }

    // A guest's search finds the words of the server's word list with their meanings and spends
    // one of the guest's 20 searches.
    @Test
    public void guestSearchFindsWords() throws Exception {
        WordSearchActivity s = openSearch("CAT a small animal\nCART a wagon\nDOG another animal\n");
        TextView info = s.findViewById(R.id.text_info);
        // Waits for the full quota of 20 to show before searching, so the drop to 19 below is
        // seen.
        until(() -> info.getText().toString().contains("20"));
        search(s, "CA*");
        RecyclerView list = s.findViewById(R.id.recyclerView);
        // CA* matches CAT and CART but not DOG, hence two rows.
        until(() -> list.getAdapter().getItemCount() == 2 && info.getText().toString().contains("19"));
        // The list has no child views until measured and laid out; 720 by 1280 pixels is the 360
        // by 640 dp screen at xhdpi's factor of 2.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        assertEquals("CART", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("a wagon", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString().trim());
        assertEquals(19, DBUtil.getNumberOfSearchQueries(null, null));
    }

    // With no searches left the screen offers more; the billing library answers unpaid, so the
    // quota stays at zero and nothing is searched.
    @Test
    public void noSearchesLeftOffersPurchaseAndStaysLocked() throws Exception {
        WordSearchActivity s = openSearch("");
        // A purchase of -20 takes the guest's 20 searches down to 0.
        DBUtil.doSearchPurchase(-20, "remove");
        assertEquals(0, DBUtil.getNumberOfSearchQueries(null, null));
        search(s, "CA*");
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the purchase dialog's billing answer time to arrive before the quota is checked.
        run(1000);
        assertEquals(0, DBUtil.getNumberOfSearchQueries(null, null));
        assertEquals(0, ((RecyclerView) s.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
