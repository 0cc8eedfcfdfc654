/*
 * Links two players over Bluetooth RFCOMM, either as host waiting for one peer or as guest picking
 * a paired or newly scanned device. init closes any old socket, and check makes sure the adapter
 * is on. Then an AcceptConnect listener or the device dialogs start, and the dialogs lead to a
 * ConnectThread. Both paths pass the open socket to manageConnectedSocket, which keeps its streams
 * and starts a reader thread that splits incoming bytes at zero delimiters and passes each message
 * to received. write sends each message followed by one zero byte. The dialog field is shared:
 * each waiting step replaces it, and the reader, write and the connect callbacks dismiss it.
 */
package com.obnevo.eruditeng.connect;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.util.ByteArrayBuffer;
import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.SimpleItemAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnect extends Connector {
    private ProgressDialog dialog;
    /**
     * Service name published with the listener's record; clients look the service up by MY_UUID,
     * so both sides must use the same UUID.
     */
    private static final String NAME = "ERUDIT_BT";
    private static final UUID MY_UUID = UUID.fromString("1844467a-1a7e-4ca8-b5c9-87e467e764de");
    private static final int MESSAGE_READ = 1;
    /**
     * Static, so one list is shared by every instance. startClient refills it with paired devices
     * in list order, and discoverDevice appends scanned ones after them.
     */
    private static ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mMainSocket;
    ConnectThread mConnectThread;
    AcceptConnect mAcceptThread;
    private boolean interruptDiscovery;
    private AlertDialog mDeviceListDialog;
    private AlertDialog mDiscoverDialog;
    private SimpleItemAdapter itemArrayAdapter;

    public BluetoothConnect(){
        // A null adapter means the device has no Bluetooth; init then returns at once, so no other
        // method here touches the null adapter through it.
        mBluetoothAdapter = Game.mBluetoothAdapter;
        if (mBluetoothAdapter == null)
            Game.Instance.showOldDialog(101, Game.r.getString(R.string.warning),
                   Game.r.getString(R.string.bt_not_supported), null);
    }
    @Override
    public void init(boolean server) {
        if (mBluetoothAdapter == null){
            return;
        }
        // The previous link's socket is closed before a new one starts; if close throws, the field
        // keeps the old socket.
        if (mMainSocket != null){
            try {
                mMainSocket.close();
                mMainSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // When check returns false, nothing starts here. The enable request code, 9991 for host or
        // 9992 for guest, records which role was asked for.
        if (check(server)) {
            if (server) {
                startServer();
            } else {
                startClient();
            }
        }
    }

    /**
     * Returns true only when the adapter is already enabled. Otherwise it asks for
     * BLUETOOTH_CONNECT (request code 2) when that is missing on Android 12 and up, or it launches
     * the system enable prompt; both cases return false.
     */
    public boolean check(boolean server) {
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // SDK_INT above 30 means API 31 (Android 12) or later, where the runtime
            // BLUETOOTH_CONNECT, SCAN and ADVERTISE permissions exist.
            if (Build.VERSION.SDK_INT > 30) {
                if (ActivityCompat.checkSelfPermission(Game.Instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Game.Instance, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                    Game.toastLong("No bluetooth permission granted");
                    return false;
                }
            }
            // request codes: 9991 for server, 9992 for client
            Game.Instance.startActivityForResult(enableBluetooth, server ? 9991 : 9992);
            return false;
        }
        return true;
    }
    protected void startServer() {
        // Any live listener is cancelled first, so two AcceptConnect threads never wait on the
        // same UUID.
        if (mAcceptThread != null && mAcceptThread.isAlive()) mAcceptThread.cancel();
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks for 300 seconds of discoverability, so guests that have not paired can find this
        // device in a scan.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        if (Build.VERSION.SDK_INT > 30) {
            if (ActivityCompat.checkSelfPermission(Game.Instance, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Game.Instance, new String[]{Manifest.permission.BLUETOOTH_ADVERTISE}, 2);
                Game.toastLong("No bluetooth permission granted");
                return;
            }
        }
        // The discoverable prompt is not awaited; the listener starts at once and accepts paired
        // peers even if discoverability is refused.
        Game.Instance.startActivity(discoverableIntent);
        mAcceptThread = new AcceptConnect();
        mAcceptThread.start();
        // The cancel listener closes the server socket, so the blocked accept throws and the run
        // loop exits through mInterrupted.
        dialog = ProgressDialog.show(Game.Instance, "", Game.r.getString(R.string.bt_wait_clients), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mAcceptThread.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Lists the paired devices. If there are none, it goes straight to discovery. mDevices is
     * filled in the same order as items, so the tapped index j selects the matching device.
     */
    protected void startClient() {
        // A connect still in progress is aborted, and mDevices is emptied so list indices restart
        // at zero for the new dialog.
        if (mConnectThread != null && mConnectThread.isAlive()) mConnectThread.cancel();
        mDevices.clear();
        if (Build.VERSION.SDK_INT > 30) {
            if (ActivityCompat.checkSelfPermission(Game.Instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Game.Instance, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                Game.toastLong("No bluetooth permission granted");
                return;
            }
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
// If there are paired devices
        if (pairedDevices.size() > 0) {
            // Example: with three bonded devices, items[0..2] and mDevices[0..2] are filled in one
            // pass, so tapping j = 1 connects to the second device.
            CharSequence[] items = new CharSequence[pairedDevices.size()];
            int i = 0;
            for (BluetoothDevice device : pairedDevices) {
                items[i++] = device.getName();
                mDevices.add(device);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(Game.Instance);
            builder.setTitle(Game.r.getString(R.string.bt_select_title));
            builder.setItems(items, (dialogInterface, j) -> startClientContinue(mDevices.get(j)))
                    .setPositiveButton(Game.r.getString(R.string.update), (dialog, id) -> {
                // Refresh hides the list and starts a scan; mDevices is not cleared, so paired
                // devices stay at the head of the scan list.
                mDeviceListDialog.hide();
                discoverNewDevices();
            })
            .setNegativeButton(Game.r.getString(R.string.cancel), ((dialog, id) -> mDeviceListDialog.hide()));

            mDeviceListDialog = builder.create();
            mDeviceListDialog.show();
        } else {
            discoverNewDevices();
        }
    }
    /**
     * Needs BLUETOOTH_SCAN on Android 12 and up. It starts a scan and shows a dialog with an empty
     * list, and keeps the list's adapter in itemArrayAdapter so discoverDevice can refill it. The
     * Cancel button and dismissing the dialog both stop the scan.
     */
    private void discoverNewDevices() {
        if (Build.VERSION.SDK_INT > 30) {
            if (ActivityCompat.checkSelfPermission(Game.Instance, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Game.Instance, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 2);
                Game.toastLong("No bluetooth permission granted");
                return;
            }
        }
        mBluetoothAdapter.startDiscovery();
        AlertDialog.Builder builder = new AlertDialog.Builder(Game.Instance);
        builder.setTitle(Game.r.getString(R.string.bt_search_devices));
        builder.setNegativeButton("Cancel", ((dialog, id) -> mBluetoothAdapter.cancelDiscovery()));
        builder.setOnCancelListener((dialogInterface) -> {
            mBluetoothAdapter.cancelDiscovery();
        });
        View view = Game.Instance.getLayoutInflater().inflate(R.layout.dialog_statistics, null);
        ArrayList<SimpleItemAdapter.SimpleItem> item_data = new ArrayList<>();
        itemArrayAdapter = new SimpleItemAdapter(R.layout.item_bluetooth, item_data);
        // A tap stops the scan before connecting; item.obj is the BluetoothDevice that
        // discoverDevice stored in the row.
        itemArrayAdapter.setOnItemClickListener(((view1, item, position) -> {
            mBluetoothAdapter.cancelDiscovery();
            if (mDiscoverDialog != null && mDiscoverDialog.isShowing()) {
                mDiscoverDialog.hide();
            }
            startClientContinue((BluetoothDevice)item.obj);
        }));
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(Game.Instance));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(itemArrayAdapter);
        builder.setView(view);
        mDiscoverDialog = builder.create();
        mDiscoverDialog.show();
    }

    /**
     * The connect thread starts before any dialog is shown. Any earlier progress dialog is
     * dismissed, with a 100 ms pause on the calling thread before the new one appears. Cancelling
     * closes the socket, so the blocked connect throws and the thread ends; the field is then
     * cleared.
     */
    private void startClientContinue(BluetoothDevice bluetoothDevice) {
        mConnectThread = new ConnectThread(bluetoothDevice);
        mConnectThread.start();
        if (dialog != null) {
            dialog.dismiss();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        dialog = ProgressDialog.show(Game.Instance, "", Game.r.getString(R.string.bt_wait_servers), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mConnectThread != null){
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
            }
        });
        dialog.show();
    }

    public void runBTServer() {
        startServer();
    }

    public void runBTClient() {
        startClient();
    }

    /**
     * Adds a device that is not yet listed and has a name to mDevices. If the scan dialog is
     * showing, it rebuilds the whole list from mDevices, so the rows match mDevices order,
     * including any paired devices still in it.
     */
    public void discoverDevice(BluetoothDevice device) {
        if (!mDevices.contains(device)) {
            if (Build.VERSION.SDK_INT > 30) {
                if (ActivityCompat.checkSelfPermission(Game.Instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Game.Instance, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                    Game.toastLong("No bluetooth permission granted");
                    return;
                }
            }
            // A device reported without a name is not stored, so a later report of the same device
            // is checked again and may be added once its name is known.
            if (device.getName() != null) mDevices.add(device);
        }
        if (mDiscoverDialog != null && mDiscoverDialog.isShowing()){
            ArrayList<SimpleItemAdapter.SimpleItem> item_data = new ArrayList<>();
            // Each pass hands the growing list to the adapter, so the last pass leaves one row per
            // device in mDevices.
            for (BluetoothDevice dev: mDevices){
                item_data.add(new SimpleItemAdapter.SimpleItem(dev.getName(), "", dev));
                itemArrayAdapter.setItemData(item_data);
                itemArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * An alternative listing that writes the found devices into the current progress dialog's
     * message as text instead of a selectable list.
     */
    public void discoverDeviceOld(BluetoothDevice device) {
        if (!mDevices.contains(device)) {
            if (Build.VERSION.SDK_INT > 30) {
                if (ActivityCompat.checkSelfPermission(Game.Instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Game.Instance, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                    Game.toastLong("No bluetooth permission granted");
                    return;
                }
            }
            if (device.getName() == null) return;
            // The message text is built later on the UI thread, reading mDevices at that time.
            Game.Instance.runOnUiThread ( ()->  {
                String txt = Game.r.getString(R.string.bt_search_devices) + "\n";
                for (BluetoothDevice dev: mDevices){
                    txt += "\n" +
                            dev.getName() + "\n" +
                            dev + "\n";
                }
                if (dialog != null) dialog.setMessage(txt);
            } );
            mDevices.add(device);
        }
    }

    /**
     * Stores the socket and its streams, which write uses, then starts the reader thread. If a
     * stream cannot be obtained, the socket is disposed and the field cleared, and no reader runs.
     */
    private void manageConnectedSocket(BluetoothSocket mmSocket) {
        mMainSocket = mmSocket;
        try {
            mInStream = mMainSocket.getInputStream();
            mOutStream = mMainSocket.getOutputStream();
            new Thread(()-> {
                try {
                    // Bytes after the last delimiter of a burst stay here for the next one.
                    ByteArrayBuffer received_data  = new ByteArrayBuffer(50000);
                    while (true) {
                        // When idle, it polls every 500 ms instead of blocking in read.
                        if (mInStream.available() <= 0){
                            Thread.sleep(500);
                            continue;
                        }
                        boolean read_completed = false;
                        // Starts from the bytes left over from the last burst, so the count covers
                        // both the carried and the new bytes.
                        int total_read = received_data.length();
                        // A burst ends when no bytes arrive within 50 ms of the last read. A
                        // message split by a longer pause is completed by the next burst.
                        while (!read_completed){
                            int available = mInStream.available();
                            // The array is sized to what available() reports at this moment; more
                            // bytes are picked up on the next pass of the loop.
                            byte[] received = new byte[available];
                            int received_bytes_count = mInStream.read(received);
                            // Counts what read returned, which can be fewer bytes than available()
                            // reported.
                            total_read += received_bytes_count;
                            Log.v(Game.TAG, "Read bluetooth resd bytes: " + received_bytes_count + ", read bytes: " + total_read);
                            received_data.append(received,0, received_bytes_count);
                            Thread.sleep(50);
                            if (mInStream.available() <= 0) {
                                read_completed = true;
                            } else {
                                read_completed = false;
                            }
                            Log.v(Game.TAG, "Read done: " + read_completed);
                        }
                        received_data.setLength(total_read);
                        // messages are separated by zero bytes
                        int start = 0;
                        // The zero byte written after each message in write is the delimiter. Text
                        // payloads hold no zero byte; moves and game ends, whose raw bytes can be
                        // zero, are stepped over by their fixed length (payloadEnd). Bytes after
                        // the last zero in this burst are carried into the next one.
                        int zero_pos = received_data.indexOf((byte) 0, payloadEnd(received_data, start), received_data.length());
                        while (zero_pos != -1) {
                            int str_len = zero_pos - start;
                            byte[] ba = new byte[str_len];
                            System.arraycopy(received_data.buffer(), start, ba, 0, str_len);
                            received(ba, str_len);
                            start = zero_pos + 1;
                            // Stops once every byte is used, so payloadEnd never reads past the
                            // end of the buffer.
                            if (start >= received_data.length()) break;
                            zero_pos = received_data.indexOf((byte) 0, payloadEnd(received_data, start), received_data.length());
                        }
                        // A message whose zero has not yet arrived is copied out and put back as
                        // the start of the buffer for the next burst.
                        byte[] rest = Arrays.copyOfRange(received_data.buffer(), start, received_data.length());
                        received_data.clear();
                        received_data.append(rest, 0, rest.length);
                        // After each burst that was handled, the waiting dialog is dismissed on
                        // the UI thread.
                        Game.Instance.runOnUiThread(() -> {
                            dialog.dismiss();
                        });
                    }
                }
                catch (Exception e) {
                    Log.e(Game.TAG, e.getMessage(), e);
                    disconnect();
                    return;
                }
            }).start();
        } catch (IOException e) {
            dispose();
            mMainSocket = null;
        }
    }

    /** Where the delimiter of the message at start is looked for: after a move's 9 or a game end's 6 bytes. */
    private static int payloadEnd(ByteArrayBuffer data, int start) {
        // The first byte of each message is its type; only CHIP_MOVE and END_GAME have a fixed
        // length that may hold zero bytes.
        int type = data.byteAt(start);
        return start + (type == CHIP_MOVE ? 9 : type == END_GAME ? 6 : 0);
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * If creating the socket throws, the exception is dropped and mmSocket stays null.
         */
        public ConnectThread(BluetoothDevice device) {
            // Use a temporary object that is later assigned to mmSocket
            // because mmSocket is final.
            BluetoothSocket tmp = null;
            mmDevice = device;

            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice.
                // MY_UUID is the app's UUID string, also used in the server code.
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
            }
            mmSocket = tmp;
        }

        public void run() {
            // Cancel discovery before connecting.
            mBluetoothAdapter.cancelDiscovery();

            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mmSocket.connect();
                // The connection attempt succeeded. Perform work associated with
                // the connection in a separate thread, before the handler is told the connection
                // is up, so it can write at once.
                manageConnectedSocket(mmSocket);
                Game.Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connected();
                        dialog.hide();
                    }
                });
            } catch (IOException connectException) {
                // Unable to connect; close the socket and return.
                try {
                    // A failed connect only closes the socket; connected is not called, and the
                    // waiting dialog stays up until the user cancels it.
                    mmSocket.close();
                } catch (IOException closeException) {
                }
                return;
            }
        }

        // Closes the client socket and causes the thread to finish.
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Waits for one guest. An insecure RFCOMM listener does not need an authenticated, paired link
     * key, so unpaired peers that found the device can connect.
     */
    private class AcceptConnect extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        /**
         * Volatile because cancel sets it on the UI thread while run reads it on this thread.
         */
        volatile boolean mInterrupted;

        public AcceptConnect() {
            // Use a temporary object that is later assigned to mmServerSocket
            // because mmServerSocket is final.
            BluetoothServerSocket tmp = null;
            try {
                // MY_UUID is the app's UUID string, which serves as
                // a unique identifier that client apps use to request a connection.
                tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(Game.TAG, e.getMessage(), e);
            }
            mmServerSocket = tmp;
        }
        public void run() {
            BluetoothSocket socket = null;
            // Keep listening until exception occurs or a socket is returned.
            while (!mInterrupted) {
                try {
                    // accept blocks until a peer connects or the server socket is closed.
                    socket = mmServerSocket.accept();
                    if (socket == null) continue;
                    // A connection was accepted. Perform work associated with
                    // the connection in a separate thread.
                    manageConnectedSocket(socket);

                    // Closing the server socket after the first connection means only one peer is
                    // accepted; the accepted socket stays open.
                    mmServerSocket.close();

                    Game.Instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                            }
                            connected();
                        }
                    });
                } catch (Exception e) {
                    Log.e(Game.TAG, e.getMessage(), e);
                    // A listener closed by cancel ends quietly: its dialog may already be a newer one.
                    if (mInterrupted) break;
                    // Any other failure ends the loop. continue
                    // then rechecks mInterrupted and exits.
                    mInterrupted = true;
                    // The message is copied to a final local so the UI-thread lambda can show it.
                    String e_txt = e.getMessage();
                    Game.Instance.runOnUiThread(() -> {
                        dialog.dismiss();
                        Toast.makeText(Game.Instance, "Connection error: " + e_txt, Toast.LENGTH_SHORT).show();
                    });
                    continue;
                }
                // A handled connection leaves the loop.
                break;
            }
        }

        // Closes the connect socket and causes the thread to finish.
        public void cancel() {
            // The flag is set before close, so the exception that close causes in accept is
            // treated as a cancel.
            mInterrupted = true;
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Set by manageConnectedSocket and shared by the reader thread and write.
     */
    protected InputStream mInStream;
    protected OutputStream mOutStream;
    @Override
    protected void write(byte[] data) {
        try {
            if (mMainSocket != null) {
                mOutStream.write(data);
                mOutStream.write((byte) 0);
                mOutStream.flush();
                Log.v(Game.TAG, "Write bluetooth stream: " + Thread.currentThread().getName());
                if (dialog != null  && dialog.isShowing()) dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
            disconnect();
        }
    }

    @Override
    public void dispose() {
        try {
            mMainSocket.close();
        } catch (Exception e) {
        }
    }
}
