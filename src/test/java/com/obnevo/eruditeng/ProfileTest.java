package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnevo.eruditeng.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the profile menu against a real GameServer started inside the test, plus two cases that
 * need no server at all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {
    /**
     * Only the first test starts a server, so the other tests leave this null.
     */
    GameServer server;

    @After
    public void stop() {
        // Without the null check, the tests that never start a server would fail here.
        if (server != null) server.stop();
    }

    /** Opens the menu button's dialog, fills its enabled empty fields in order and presses OK. */
    static void submit(int buttonId, String... texts) {
        tap(button(buttonId));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = new ArrayList<>();
        fields(d.getWindow().getDecorView(), f);
        // The Log in dialog arrives with the login already filled from the stored user, so
        // dropping filled fields lets "secret" land in the password field.
        f.removeIf(e -> !e.isEnabled() || e.length() > 0);
        // Passing more texts than there are empty enabled fields throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) f.get(i).setText(texts[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // Register, log in again, change the password, old password refused, my profile, the top list.
    @Test
    public void profileThroughTheServer() throws Exception {
        server = new GameServer(0);
        Game g = start("0", server.host());
        tap(title().btnBrowse);
        tap(button(17));                        // Profile -> page 4
        submit(24, "amy", "secret");            // Register
        // Registration answers asynchronously; the stored user only appears once the server has
        // replied.
        until(() -> "amy".equals(Game.pref.getString("user", null)));
        String token = Game.pref.getString("pass", null);
        assertNotEquals("secret", token);       // kept in the DBUtil.encrypt form

        // Dropping the stored form makes the login store it again; getting the same value back
        // shows it depends only on the login and password.
        Game.pref.edit().remove("pass").commit();
        submit(25, "secret");                   // Log in, login filled from the stored one
        until(() -> token.equals(Game.pref.getString("pass", null)));

        submit(26, "secret", "newpw");          // Password
        // A changed password must change the stored form, or the next step could not tell the two
        // apart.
        until(() -> !token.equals(Game.pref.getString("pass", null)));

        submit(25, "secret");                   // the old password is refused
        String wrong = g.getString(R.string.wrong_lp);
        until(() -> wrong.equals(shownMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        String newToken = Game.pref.getString("pass", null);
        // Puts the old password's form back so My profile sends stale credentials, then restores
        // the new one for the steps that follow.
        Game.pref.edit().putString("pass", token).commit();
        tap(button(27));                        // a refused login shows wrong_lp, not a network error
        until(() -> wrong.equals(shownMessage()));
        Game.pref.edit().putString("pass", newToken).commit();

        tap(button(27));                        // My profile: rating -> showStatisticDialog
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView t = d.findViewById(R.id.title);
            return d.isShowing() && t != null && "amy".equals(t.getText().toString());
        });

        tap(button(30));                        // Top list
        until(() -> {
            ListView l = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.top_list);
            View row = l.getAdapter().getView(0, null, l);
            // amy is the only registered user, so she ranks first.
            return "amy".equals(((TextView) row.findViewById(R.id.name)).getText().toString())
                    && "1".equals(((TextView) row.findViewById(R.id.position)).getText().toString());
        });
    }

    // With no server answering, my profile says so with the network error message.
    @Test
    public void noServerSaysInetErr() {
        Game g = start("0", "127.0.0.1:1");
        tap(title().btnBrowse);
        Game.pref.edit().putString("user", "amy").putString("pass", "x").commit();
        tap(button(17));
        tap(button(27));
        String err = g.getString(R.string.inet_err);
        until(() -> err.equals(shownMessage()));
    }

    // A top list row added with a rank (not the loading one) shows.
    @Test
    public void topListRowWithRank() {
        Game g = start("0", "127.0.0.1:1");
        TopListAdapter a = new TopListAdapter(g);
        a.addRow("1", "amy", "1500");
        View row = a.getView(0, null, new ListView(g));
        assertEquals("1500", ((TextView) row.findViewById(R.id.rank)).getText().toString());
    }
}
