package com.obnevo.eruditeng.connect;

import com.obnevo.eruditeng.DBUtil;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.util.Base64;
import com.obnevo.eruditeng.util.CometListener;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Game link through the game server (online games): write() posts each message, Base64, to the
 * opponent's mcomet inbox (cmd=c, as ChatLogList sends chat), in order on one sender thread; init
 * starts the long poll of the user's own inbox (CometListener.callComet cmd=l). What arrives:
 * "start,<opponent id>,<1|0>,<opponent login>" pairs the players (1: this side deals, as the
 * Bluetooth server does) and calls connected() on the UI thread; a Connector message (first byte BYTE_ARRAY..EXIT)
 * goes to received(); any other line is chat text (windows-1251) for the handler's receiveString.
 */
public class ServerConnect extends Connector {
    /**
     * Set from the "start" line; true means this side deals.
     */
    public boolean isServer;
    /**
     * volatile: dispose sets it on another thread, and the poll loop reads it.
     */
    private volatile boolean stopped;
    /**
     * A single thread, so messages are posted in the order they were written.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    @Override
    public void init(boolean isServer) {
        // The long poll blocks, so it runs on its own thread. The side comes from the "start"
        // line.
        new Thread(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, "Server link").start();
    }

    private void poll() {
        while (!stopped) {
            String res = CometListener.callComet("/mcomet.ashx?cmd=l&id=" + EruditLevel.mServerUserID);
            // A reply that arrives after dispose is dropped.
            if (stopped) break;
            if (res.length() == 0) {
                // the poll's time ran out, or the server is not reached: asked again a little later
                try {
                    // Waits 1 s so an unreachable server is not asked in a tight loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) { }
                continue;
            }
            for (String line : res.split("\n")) {
                line = line.trim();
                if (line.startsWith("start,")) {
                    // The limit of 4 keeps commas inside the login; for example, "start,7,1,a,b"
                    // gives the name "a,b".
                    String[] f = line.split(",", 4);
                    EruditLevel.mServerOpponentID = Integer.parseInt(f[1]);
                    isServer = "1".equals(f[2]);
                    EruditLevel.mOpponentName = f[3];
                    // The fields above are set before connected() is posted to the UI thread.
                    Game.Instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connected();
                        }
                    });
                } else if (line.length() > 0) {
                    byte[] b = Base64.decode(line);
                    // Only a first byte in the Connector message range makes a message. An empty
                    // decode goes to the chat text.
                    if (b.length > 0 && b[0] >= BYTE_ARRAY && b[0] <= EXIT) received(b, b.length);
                    else if (mHandler != null)
                        try {
                            mHandler.receiveString(new String(b, "windows-1251"));
                        } catch (UnsupportedEncodingException e) { }
                }
            }
        }
    }

    @Override
    protected void write(final byte[] data) {
        // The opponent is read when the message is written, not when it is posted.
        final String to = Integer.toString(EruditLevel.mServerOpponentID);
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                DBUtil.postLocation(new String[]{"cmd", "to", "message"}, new String[]{"c", to, Base64.encode(data)},
                        "http://" + DBUtil.mMainURL + "/mcomet.ashx", 10000);
            }
        });
    }

    @Override
    public void dispose() {
        stopped = true;
        // Messages already queued are still posted.
        mSender.shutdown();
        CometListener.disconnect();
    }
}
