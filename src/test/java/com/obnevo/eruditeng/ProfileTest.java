package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.button;
import static com.obnevo.eruditeng.GameTest.run;
import static com.obnevo.eruditeng.GameTest.tap;
import static com.obnevo.eruditeng.GameTest.title;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnevo.eruditeng.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {
    GameServer server;
    Game g;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Starts the game pointed at server_host (the stand-in when started) and opens the menu. */
    void start(String host) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("server_host", host).commit();
        g = Robolectric.buildActivity(Game.class).setup().get();
        run(500);
        tap(g, title().btnBrowse);
    }

    /** Runs the main looper until the condition holds (worker threads talk to the server meanwhile). */
    static void waitFor(Supplier<Boolean> c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.get(); i++) {
            run(50);
            Thread.sleep(20);
        }
        assertTrue(c.get());
    }

    static void fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }

    /** Opens the menu button's dialog, fills its enabled empty fields in order and presses OK. */
    void submit(int buttonId, String... texts) {
        tap(g, button(buttonId));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = new ArrayList<>();
        fields(d.getWindow().getDecorView(), f);
        f.removeIf(e -> !e.isEnabled() || e.length() > 0);
        for (int i = 0; i < texts.length; i++) f.get(i).setText(texts[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String shownMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView m = d == null ? null : d.findViewById(R.id.message);
        return d != null && d.isShowing() && m != null ? m.getText().toString() : "";
    }

    // Register, log in again, change the password, old password refused, my profile, the top list.
    @Test
    public void profileThroughTheServer() throws Exception {
        server = new GameServer(0);
        start(server.host());
        tap(g, button(17));                     // Profile -> page 4
        submit(24, "amy", "secret");            // Register
        waitFor(() -> "amy".equals(Game.pref.getString("user", null)));
        String token = Game.pref.getString("pass", null);
        assertNotEquals("secret", token);       // kept in the DBUtil.encrypt form

        Game.pref.edit().remove("pass").commit();
        submit(25, "secret");                   // Log in, login filled from the stored one
        waitFor(() -> token.equals(Game.pref.getString("pass", null)));

        submit(26, "secret", "newpw");          // Password
        waitFor(() -> !token.equals(Game.pref.getString("pass", null)));

        submit(25, "secret");                   // the old password is refused
        String wrong = g.getString(R.string.wrong_lp);
        waitFor(() -> wrong.equals(shownMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        String newToken = Game.pref.getString("pass", null);
        Game.pref.edit().putString("pass", token).commit();
        tap(g, button(27));                     // a refused login shows wrong_lp, not a network error
        waitFor(() -> wrong.equals(shownMessage()));
        Game.pref.edit().putString("pass", newToken).commit();

        tap(g, button(27));                     // My profile: rating -> showStatisticDialog
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView t = d.findViewById(R.id.title);
            return d.isShowing() && t != null && "amy".equals(t.getText().toString());
        });

        tap(g, button(Settings.isErudit() ? 30 : 31));   // Top list
        waitFor(() -> {
            ListView l = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.top_list);
            View row = l.getAdapter().getView(0, null, l);
            return "amy".equals(((TextView) row.findViewById(R.id.name)).getText().toString())
                    && "1".equals(((TextView) row.findViewById(R.id.position)).getText().toString());
        });
    }

    // With no server answering, my profile says so with the network error message.
    @Test
    public void noServerSaysInetErr() throws Exception {
        server = new GameServer(0);
        String host = server.host();
        server.stop();
        server = null;
        start(host);
        Game.pref.edit().putString("user", "amy").putString("pass", "x").commit();
        tap(g, button(17));
        tap(g, button(27));
        String err = g.getString(R.string.inet_err);
        waitFor(() -> err.equals(shownMessage()));
    }
}
