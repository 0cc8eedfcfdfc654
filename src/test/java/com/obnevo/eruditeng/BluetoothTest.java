package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.eruditeng.connect.Connector;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.LogObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 13: a Bluetooth game. The other device is played by the test on the shadow socket: it
 * reads what the game writes and feeds what the other device would send, encoded with Connector.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BluetoothTest {
    Game g;
    EruditLevel lvl;
    BluetoothSocket socket;
    /** Messages of the other device, framed as Connector frames them. */
    final List<byte[]> out = new ArrayList<>();
    /**
     * Frames written by this Connector pile up in out instead of reaching a socket. The test then
     * decides through send() when, and in how many bursts, the game receives them.
     */
    final Connector other = new Connector() {
        @Override
        protected void write(byte[] data) {
            out.add(data);
        }
    };

    /**
     * getDeclaredField sees only fields declared on the object's own class, so the name must
     * belong to that exact class and not to a superclass.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts the program (game type 1) and presses Play -> Bluetooth; the level comes up waiting. */
    void startBluetooth() {
        boot("1", "127.0.0.1:1").itemPressed(1, null);
        g = Game.Instance;
        menu().itemPressed(9, null);
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Bluetooth is off: the user is asked to switch it on, and does
            ShadowActivity.IntentForResult on = shadowOf(g).getNextStartedActivityForResult();
            assertEquals(9994, on.requestCode);
            // The adapter is switched on before RESULT_OK is delivered, so the game finds it
            // enabled when it handles the result.
            BluetoothAdapter.getDefaultAdapter().enable();
            shadowOf(g).receiveResult(on.intent, Activity.RESULT_OK, null);
        }
        lvl = loaded();
        assertEquals(2, EruditLevel.multiplayer);
    }

    /** Item of the choice after initBT: 0 new game (wait, server), 1 connect (client). */
    void choose(int item) {
        run(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        run(100);
    }

    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** Sends what the other device wrote since the last call, in one burst. */
    void send() throws Exception {
        // Each message is followed by a zero byte, the same end marker read() splits on. The
        // single flush makes everything arrive in one burst.
        for (byte[] m : out) {
            shadowOf(socket).getInputStreamFeeder().write(m);
            shadowOf(socket).getInputStreamFeeder().write(0);
        }
        shadowOf(socket).getInputStreamFeeder().flush();
        out.clear();
    }

    /** The messages the game wrote so far (a move is 9 bytes, which may hold zeros). */
    List<byte[]> read() throws Exception {
        PipedInputStream in = shadowOf(socket).getOutputStreamSink();
        byte[] b = new byte[in.available()];
        if (b.length > 0) in.read(b);
        List<byte[]> l = new ArrayList<>();
        for (int s = 0, e; s < b.length; s = e + 1) {
            // A CHIP_MOVE is 9 fixed bytes that may hold zeros, so the search for the ending zero
            // starts past them; other messages end at their first zero. For a move at s = 0, e
            // becomes 9 and bytes 0 to 8 are copied.
            for (e = b[s] == Connector.CHIP_MOVE ? s + 9 : s; b[e] != 0; e++) ;
            l.add(Arrays.copyOfRange(b, s, e));
        }
        return l;
    }

    static String text(byte[] m) throws Exception {
        // Byte 0 is the message type; the rest is windows-1251 text.
        return new String(m, 1, m.length - 1, "windows-1251");
    }

    // As server: the host deals and its game reaches the other side; its pass goes over, and the
    // other device's move (moves whose bytes hold zeros, in one burst with the log) is applied with
    // its score; leaving tells the other device.
    @Test
    public void hostSendsGameAndAppliesOtherMove() throws Exception {
        startBluetooth();
        choose(0);
        // no permission to be found: asked for (request code 2); once granted the start is offered again
        assertEquals("No bluetooth permission granted", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        g.onRequestPermissionsResult(2, new String[]{Manifest.permission.BLUETOOTH_ADVERTISE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        choose(0);
        // The accept thread's server socket is reached by reflection so that the other device can
        // connect on it.
        BluetoothServerSocket server = (BluetoothServerSocket) field(field(g.mConnector, "mAcceptThread"), "mmServerSocket");
        socket = shadowOf(server).deviceConnected(device());
        until(() -> lvl.mChipsOnHand.size() == 7);

        List<byte[]> m = read();
        assertEquals(1, m.size());
        assertEquals(Connector.FULL_SAVE, m.get(0)[0]);
        // A limit of -1 keeps trailing empty fields, so each index names the same field even when
        // the last ones are empty.
        String[] f = text(m.get(0)).split("@", -1);
        // The board is 15 x 15 = 225 cells, with '0' marking an empty cell.
        char[] empty = new char[225];
        Arrays.fill(empty, '0');
        assertEquals("0", f[0]);
        assertEquals("0", f[1]);
        assertEquals(string(rack()), f[11]);
        assertEquals(string(lvl.AIchips), f[12]);
        assertEquals(string(lvl.ChipsLeft), f[13]);
        assertEquals(new String(empty), f[15]);

        press(lvl.btnSkip);
        m = read();
        assertEquals(1, m.size());
        // The regex puts a comma after every character but the last, so "ABC" becomes "A,B,C".
        assertTrue(text(m.get(0)), text(m.get(0)).startsWith("true;false;true;false@" + string(rack()).replaceAll("(.)(?=.)", "$1,") + "@"));
        assertTrue(EruditLevel.AIs);

        // the other device plays the first three letters of its rack across the centre for 10,
        // and draws three from the bag
        String guest = f[12], word = guest.substring(0, 3), after = guest.substring(3) + f[13].substring(0, 3);
        for (int i = 0; i < 3; i++) other.writeMove((byte) 1, (byte) word.charAt(i), (byte) (7 + i), (byte) 7, 10);
        LogObject turn = new LogObject(true);
        turn.addWord(word, 10, new Point(8, 8), false, 1);
        other.writeLog(turn, list(after), rack(), new ArrayList<>(), new ArrayList<>());
        send();
        until(() -> !EruditLevel.AIs);
        // The letters sit at Desc[7][7], Desc[8][7] and Desc[9][7], the coordinates given to
        // writeMove.
        assertEquals(word, "" + lvl.Desc[7][7] + lvl.Desc[8][7] + lvl.Desc[9][7]);
        assertEquals(10, lvl.AIScore);
        assertEquals(after, string(lvl.AIchips));
        // The bag starts with 100 tiles. Taking the 14 dealt to the two racks and the 3 drawn by
        // the other device leaves 83.
        assertEquals(100 - 14 - 3, lvl.ChipsLeft.size());
        LogObject last = EruditLevel.FullLog.get(EruditLevel.FullLog.size() - 1);
        assertFalse(last.Turn);
        assertEquals(word, last.UsedWords.get(0));
        assertTrue(lvl.CurrentTurn.Turn);

        back();
        menu();
        m = read();
        assertEquals(1, m.size());
        assertEquals(Connector.EXIT, m.get(0)[0]);
    }

    // As client: a found device (ACTION_FOUND) is chosen, the host's game arrives and is taken
    // mirrored; after the host's pass the player's move goes over with its score; the host leaving
    // ends the game with a message.
    @Test
    public void guestTakesGameMovesAndHostLeaves() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter.getDefaultAdapter().enable();
        startBluetooth();
        choose(1);
        BluetoothDevice host = device();
        shadowOf(host).setName("Host");
        g.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, host));
        run(300);
        RecyclerView found = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerView);
        TextView item = found.getChildAt(0).findViewById(R.id.name);
        assertEquals("Host", item.getText().toString());
        item.performClick();
        until(() -> {
            try {
                return field(g.mConnector, "mMainSocket") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        socket = (BluetoothSocket) field(g.mConnector, "mMainSocket");

        // the host's game: DOG on the board, 12 : 0 for the host, which passed once
        char[] desc = new char[225];
        Arrays.fill(desc, '0');
        // Desc[i][j] is at i * 15 + j in the flat string, so 6 * 15 + 7 = 97 holds the D read back
        // below as Desc[6][7].
        desc[6 * 15 + 7] = 'D';
        desc[7 * 15 + 7] = 'O';
        desc[8 * 15 + 7] = 'G';
        StringBuilder bnss = new StringBuilder();
        // The bonuses are flattened in the same nesting order as the board.
        for (int[] col : EruditLevel.Bonuses) for (int b : col) bnss.append(b);
        SharedPreferences hp = g.getSharedPreferences("host", 0);
        hp.edit().putInt("userscore", 12).putInt("userpass", 1).putInt("type", 1).putInt("ttime", 0)
                .putString("chipsonhand", "EEIILNR").putString("aichips", "CATDOGS").putString("chipsleft", "AEIOUXYZ")
                .putString("usedwords", "DOG").putString("desc", new String(desc)).putString("bnss", bnss.toString()).commit();
        other.writeSave(hp, new LogObject(true));
        // the game arrives in two bursts with a pause between them: the first part waits for the rest
        byte[] save = out.remove(0);
        // Only the first 40 bytes go out before the pause, so the game's reader gets a partial
        // save and must hold it until the rest comes.
        shadowOf(socket).getInputStreamFeeder().write(save, 0, 40);
        shadowOf(socket).getInputStreamFeeder().flush();
        Thread.sleep(1200);
        out.add(Arrays.copyOfRange(save, 40, save.length));
        send();
        until(() -> lvl.mChipsOnHand.size() == 7);
        // The host's sides are swapped on arrival: its aichips become this rack, its chipsonhand
        // the opponent's rack, and its score of 12 the opponent's score.
        assertEquals("CATDOGS", string(rack()));
        assertEquals("EEIILNR", string(lvl.AIchips));
        assertEquals("AEIOUXYZ", string(lvl.ChipsLeft));
        assertEquals("DOG", "" + lvl.Desc[6][7] + lvl.Desc[7][7] + lvl.Desc[8][7]);
        assertEquals(0, lvl.UserScore);
        assertEquals(12, lvl.AIScore);
        assertEquals(1, lvl.AIpass);
        assertTrue(EruditLevel.AIs);

        LogObject pass = new LogObject(true);
        pass.Skip = true;
        other.writeLog(pass, list("EEIILNR"), list("CATDOGS"), new ArrayList<>(), new ArrayList<>());
        send();
        until(() -> !EruditLevel.AIs);
        assertEquals(2, lvl.AIpass);

        drag('S', 9, 7);
        press(lvl.btnCheck);
        assertTrue(lvl.UserScore > 0);
        List<byte[]> m = read();
        assertEquals(2, m.size());
        // The score travels in the last byte, so only its low byte is compared.
        assertArrayEquals(new byte[]{Connector.CHIP_MOVE, 1, 'S', 9, 7, 0, 0, 0, (byte) lvl.UserScore}, m.get(0));
        String[] log = text(m.get(1)).split("@", -1);
        assertEquals("true;false;false;false;DOGS;" + lvl.UserScore + ";7:8;false;1", log[0]);
        assertEquals(string(rack()).replaceAll("(.)(?=.)", "$1,"), log[1]);
        assertTrue(EruditLevel.AIs);

        other.writeExit();
        send();
        until(() -> EruditLevel.ended);
        run(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The other player has left the game.", ((TextView) d.findViewById(R.id.message)).getText().toString());
    }
}
