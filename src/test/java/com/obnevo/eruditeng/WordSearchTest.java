package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.button;
import static com.obnevo.eruditeng.GameTest.run;
import static com.obnevo.eruditeng.GameTest.tap;
import static com.obnevo.eruditeng.GameTest.title;
import static com.obnevo.eruditeng.ProfileTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.dictionary.WordSearchActivity;
import com.obnevo.eruditeng.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WordSearchTest {

    /** Starts the game pointed at host, opens Dictionary -> Search and returns the search screen. */
    static WordSearchActivity openSearch(String host) {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("server_host", host).commit();
        Game g = Robolectric.buildActivity(Game.class).setup().get();
        run(500);
        tap(g, title().btnBrowse);
        tap(g, button(40));
        tap(g, button(41));
        Intent i = shadowOf(g).getNextStartedActivity();
        assertEquals(WordSearchActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(WordSearchActivity.class, i).setup().get();
    }

    static void search(WordSearchActivity s, String query) {
        ((EditText) s.findViewById(R.id.et_search)).setText(query);
        s.findViewById(R.id.bt_search).performClick();
    }

    // A guest's search finds the words of the server's word list with their meanings and spends
    // one of the guest's 20 searches.
    @Test
    public void guestSearchFindsWords() throws Exception {
        File words = File.createTempFile("words", ".txt");
        Files.write(words.toPath(), "CAT a small animal\nCART a wagon\nDOG another animal\n".getBytes());
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GameServer.main(new String[]{"" + port, words.getPath()});

        WordSearchActivity s = openSearch("127.0.0.1:" + port);
        TextView info = s.findViewById(R.id.text_info);
        waitFor(() -> info.getText().toString().contains("20"));
        search(s, "CA*");
        RecyclerView list = s.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && info.getText().toString().contains("19"));
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        assertEquals("CART", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("a wagon", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString().trim());
        assertEquals(19, DBUtil.getNumberOfSearchQueries(null, null));
        words.delete();
    }

    // With no searches left the screen offers more; the billing library answers unpaid, so the
    // quota stays at zero and nothing is searched.
    @Test
    public void noSearchesLeftOffersPurchaseAndStaysLocked() throws Exception {
        WordSearchActivity s = openSearch("127.0.0.1:1");
        DBUtil.doSearchPurchase(-20, "remove");
        assertEquals(0, DBUtil.getNumberOfSearchQueries(null, null));
        search(s, "CA*");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1000);
        assertEquals(0, DBUtil.getNumberOfSearchQueries(null, null));
        assertEquals(0, ((RecyclerView) s.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
