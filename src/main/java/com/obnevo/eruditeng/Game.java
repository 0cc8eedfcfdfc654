package com.obnevo.eruditeng;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.angle.AngleActivity;
import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obnevo.eruditeng.billing.Billing;
import com.obnevo.eruditeng.connect.BluetoothConnect;
import com.obnevo.eruditeng.connect.Connector;
import com.obnevo.eruditeng.dictionary.Tools;
import com.obnevo.eruditeng.levels.EruditLevel;
import com.obnevo.eruditeng.levels.SplashLevel;
import com.obnevo.eruditeng.util.ResponceReceiver;

import java.util.ArrayList;

/**
 * The start activity: sets the shared statics, builds the surface view, textures, fonts and the
 * root UI with the title screen on top, and runs the dialogs and toasts the rest of the code asks
 * for. Static methods may be called from any thread; what touches views is posted to the UI thread.
 */
public class Game extends AngleActivity {

	public static Resources r;
	/**
	 * Set in onCreate. The static toasts and DeviceID read it, so they need onCreate to have run.
	 */
	public static Game Instance;
	public static SharedPreferences pref;
	public static final String TAG = "Erudit";
	/**
	 * The default when no GAME_LANGUAGE preference is stored.
	 */
	public static String lang = "en";
	public static EruditUI mEruditUI;
	public static AngleFont mainFont, digitsFont;
	public static AngleTexture mUITexture, mDataTexture, mSplashTexture;
	public static Billing bill;
	public static AdModule adModule;
	public static int mVersion = BuildConfig.VERSION_CODE;
	public static final Object mSync = new Object();
	public static BluetoothAdapter mBluetoothAdapter;
	/**
	 * When true, the next onResume registers the settings listener again and clears the flag.
	 */
	public static boolean mRunSettings;
	// AES initialisation vector of DBUtil.encrypt/decrypt.
	public static byte[] IV = {0x12, 0x35, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
			0x10, 0x32, 0x54, 0x76, (byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE};
	/**
	 * The page opened by the OK button of dialog 107.
	 */
	public static String m_infoLink;
	public static FirebaseRemoteConfig mFirebaseRemoteConfig;

	public AngleSurfaceView mGLSurfaceView;
	public boolean isAwake;
	private boolean mPaused;
	Connector mConnector;

	// Devices found by a Bluetooth scan go to the connector's device list.
	private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only a Bluetooth connector keeps a device list. With no connector, or another kind,
			// found devices are ignored.
			if (mConnector instanceof BluetoothConnect && device != null)
				((BluetoothConnect) mConnector).discoverDevice(device);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Instance, r and pref are set before anything else, so the code started from here can
		// read them.
		Instance = this;
		r = getResources();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		lang = pref.getString("GAME_LANGUAGE", lang);
		// One setting points the game at another server (a local stand-in, for example).
		String host = pref.getString("server_host", "");
		// An empty setting keeps the default URLs. A set host is given as both URLs.
		if (host.length() > 0) DBUtil.setURLGame(host, host);
		Settings.initSettingsListener(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		adModule = new AdModule(this);
		bill = new Billing(this);
		// The first show waits LOAD_MS, so the banner is added after setContentView below has made
		// the surface view the content.
		adModule.init();

		mGLSurfaceView = new AngleSurfaceView(this);
		setContentView(mGLSurfaceView);
		// Textures come from the texture engine of the view that was just made the content.
		mUITexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.ui_texture);
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_texture);
		mSplashTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.splash_texture);
		mainFont = new AngleFont(Typeface.DEFAULT, 32);
		digitsFont = new AngleFont(Typeface.DEFAULT_BOLD, 32);

		mEruditUI = new EruditUI(mGLSurfaceView, this);
		mEruditUI.mLettersDialog = new LettersDialog(mGLSurfaceView, this, mEruditUI);
		// The title screen is shown first, over the menu that loads after the first surfaceChanged.
		mEruditUI.addObject(new SplashScreen(mGLSurfaceView, this));
		mGLSurfaceView.setUI(mEruditUI);

		// The dictionary is prepared on its own thread, so the UI built above comes up before it
		// is ready.
		prepareDictionary();

		SharedPreferences.Editor e = pref.edit();
		// Counts starts; the first start stores 1.
		e.putInt("num_starts", pref.getInt("num_starts", 0) + 1);
		e.putLong("last_start", System.currentTimeMillis());
		// apply writes in the background, so onCreate does not wait on the disk.
		e.apply();
		// The reminder check runs once a day; ResponceReceiver decides whether to notify.
		Intent alarm = new Intent(this, ResponceReceiver.class).setAction(ResponceReceiver.ALARM_ACTION);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
				PendingIntent.getBroadcast(this, 0, alarm, Tools.pendindIntentImmutableFlag()));
		// A scan delivers ACTION_FOUND once per device. The receiver is unregistered in onDestroy.
		registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	}

	/**
	 * Each call starts its own thread running DBUtil.prepareDictionary off the UI thread.
	 */
	private void prepareDictionary() {
		new Thread(new Runnable() {
			public void run() {
				DBUtil.prepareDictionary(Game.this);
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		if (mRunSettings) {
			mRunSettings = false;
			Settings.initSettingsListener(this);
		}
		if (pref.getBoolean("load_dictionary", false)) {
			// The flag is cleared before the load starts, so one setting gives one load.
			pref.edit().putBoolean("load_dictionary", false).apply();
			prepareDictionary();
		}
		// The field runs only while the activity is resumed; onPause stops it.
		mEruditUI.mField.start();
	}

	@Override
	protected void onPause() {
		mPaused = true;
		mEruditUI.mField.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver in onCreate.
		unregisterReceiver(mFoundReceiver);
		mEruditUI.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Bluetooth switched on (9994 from the menu, 9991/9992 from the connector's server/client
		// start); a refusal leaves it there rather than asking again.
		if (requestCode == 9994 && resultCode == RESULT_OK) initBT();
		else if ((requestCode == 9991 || requestCode == 9992) && resultCode == RESULT_OK && mConnector != null)
			mConnector.init(requestCode == 9991);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 2: a Bluetooth permission; once granted the Bluetooth start is offered again.
		if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			initBT();
	}

	/**
	 * Bluetooth game start. From the menu the level comes up first in mode 2, waiting, and its
	 * load() calls back here; then the Bluetooth connector is made with the level as its handler,
	 * and the player chooses whether this device waits for the other one (server: it deals the game)
	 * or looks for it (client).
	 */
	public void initBT() {
		if (!(mEruditUI.mField.mActualLevel instanceof EruditLevel)) {
			// 2 marks the Bluetooth game; userGameDialog uses 3 for the online game.
			EruditLevel.multiplayer = 2;
			mEruditUI.loadLevel(1);
			return;
		}
		final EruditLevel level = (EruditLevel) mEruditUI.mField.mActualLevel;
		// The level and Game hold the same connector, so onActivityResult can start it again after
		// Bluetooth is switched on.
		level.mConnector = mConnector = Connector.create(Connector.BLUETOOTH, level);
		new AlertDialog.Builder(this)
				.setItems(new CharSequence[]{r.getString(R.string.new_game), r.getString(R.string.connect)},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 (new game) makes this device the host that waits and
								// deals; item 1 (connect) makes it the client.
								level.mHost = which == 0;
								mConnector.init(which == 0);
							}
						})
				.show();
	}

	/** Language change: the dictionary of the new language is prepared. */
	public void reloadData() {
		prepareDictionary();
	}

	public void setAwake(final boolean awake) {
		// The flag is stored at once for readers on any thread. The window flag can only change on
		// the UI thread.
		isAwake = awake;
		runOnUiThread(new Runnable() {
			public void run() {
				if (awake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public boolean isPaused() {
		return mPaused;
	}

	public boolean isOnline() {
		// No active network counts as offline.
		NetworkInfo ni = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public void showOldDialog(int id, String title, String message) {
		showOldDialog(id, title, message, null);
	}

	public void showOldDialog(int id, String title, String message, Bundle args) {
		showOldDialog(id, title, message, args, null);
	}

	/**
	 * 100: yes/no, 101: information with OK, 107: message with a button that opens m_infoLink,
	 * 111: the requires-login warning; 108-110 are the server dialogs. The listener gets both
	 * buttons.
	 */
	public void showOldDialog(final int id, final String title, final String message, Bundle args,
							  final DialogInterface.OnClickListener l) {
		runOnUiThread(new Runnable() {
			public void run() {
				CustomAlertDialogBuilder b = new CustomAlertDialogBuilder(Game.this);
				b.setTitle(title);
				if (id != 108 && id != 109) b.setMessage(message); // their message is the log-in flag
				switch (id) {
					case 100:
						b.setPositiveButton(android.R.string.yes, l);
						b.setNegativeButton(R.string.no, l);
						break;
					case 107:
						b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_infoLink)));
							}
						});
						b.setNegativeButton(R.string.close, l);
						break;
					// ---- server dialogs (register / log in, password change, internet game) ----
					case 108:
					case 109:
						// For 108 the message "1" means log in; anything else means register.
						authDialog(b, id, "1".equals(message));
						break;
					case 110:
						// The title decides: the new_game string creates a game, and any other
						// title joins one.
						userGameDialog(b, r.getString(R.string.new_game).equals(title));
						break;
					// ---- end of server dialogs ----
					default: // 101, 111
						b.setPositiveButton(android.R.string.ok, l);
						break;
				}
				b.show();
			}
		});
	}

	/**
	 * 110: a user game by its name, created (New, action newgame) or joined (Join, action joingame)
	 * by the stored user. "ok,<id>" starts the online game (multiplayer 3), which waits for the
	 * opponent; "1" is a wrong login, "2" a name taken or no such game. An empty name is not sent.
	 */
	private void userGameDialog(CustomAlertDialogBuilder b, final boolean create) {
		final EditText name = new EditText(this);
		name.setHint("Game name");
		b.setView(name);
		b.setNegativeButton(R.string.cancel, null);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Spaces around the name are dropped, so a name of only spaces counts as empty.
				final String gameName = name.getText().toString().trim();
				if (gameName.length() == 0)
					showOldDialog(101, r.getString(R.string.error), r.getString(R.string.game_name_needed), null);
				else new Thread(new Runnable() {
					public void run() {
						// The request may wait up to 10000 ms, which is why it runs on its own
						// thread.
						String res = DBUtil.postLocation(new String[]{"action", "login", "pass", "name", "rules", "vers"},
								new String[]{create ? "newgame" : "joingame", pref.getString("user", ""), pref.getString("pass", ""), gameName,
										Integer.toString(Settings.GAME_TYPE), Integer.toString(mVersion)}, DBUtil.mServerURL, 10000);
						if (res != null && res.startsWith("ok,")) {
							// The number after "ok," becomes mServerUserID; for example, "ok,42"
							// gives 42.
							EruditLevel.mServerUserID = Integer.parseInt(res.split(",")[1]);
							EruditLevel.id = 0;
							EruditLevel.multiplayer = 3;
							mEruditUI.loadLevel(1);
						} else
							showOldDialog(101, r.getString(R.string.error), res == null || res.length() == 0 ? r.getString(R.string.inet_err)
									: "1".equals(res) ? r.getString(R.string.wrong_lp) : "2".equals(res)
									? (create ? "A game with this name exists already." : "No game with this name is waiting.") : r.getString(R.string.db_err), null);
					}
				}).start();
			}
		});
	}

	/**
	 * 108: register, or log in when login is true; 109: password change of the stored user. The
	 * server checks login and password (action register, login or changepass); on "ok" prefs "user"
	 * and "pass" are stored, pass in the DBUtil.encrypt form every request sends, and the menu goes
	 * back to the profile page. "1" is a wrong login or password.
	 */
	private void authDialog(CustomAlertDialogBuilder b, final int id, final boolean login) {
		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		// newPass is always made, but it is shown and sent only for 109.
		final EditText user = new EditText(this), pass = new EditText(this), newPass = new EditText(this);
		user.setHint("Login");
		user.setText(pref.getString("user", ""));
		pass.setHint("Password");
		newPass.setHint("New password");
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPass.setInputType(pass.getInputType());
		// The login can be typed only when registering or logging in. 109 works on the stored
		// user.
		user.setEnabled(id == 108);
		v.addView(user);
		v.addView(pass);
		if (id == 109) v.addView(newPass);
		b.setView(v);
		b.setNegativeButton(R.string.cancel, null);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The login is trimmed and the password is not. Both passwords are encrypted
				// before being sent or stored.
				final String u = user.getText().toString().trim(), p = DBUtil.encrypt(pass.getText().toString()),
						np = DBUtil.encrypt(newPass.getText().toString());
				new Thread(new Runnable() {
					public void run() {
						String res = id == 109
								? DBUtil.postLocation(new String[]{"action", "login", "pass", "newpass"},
										new String[]{"changepass", u, p, np}, DBUtil.mServerURL, 10000)
								: DBUtil.postLocation(new String[]{"action", "login", "pass"},
										new String[]{login ? "login" : "register", u, p}, DBUtil.mServerURL, 10000);
						if ("ok".equals(res)) {
							// A password change stores the new password; otherwise the stored
							// password is the one just accepted.
							pref.edit().putString("user", u).putString("pass", id == 109 ? np : p).apply();
							runOnUiThread(new Runnable() {
								public void run() {
									// Only the title level has a profile page to go back to; in
									// any other level nothing changes.
									if (mEruditUI.mField.mActualLevel instanceof SplashLevel)
										((SplashLevel) mEruditUI.mField.mActualLevel).goToAuth();
								}
							});
						} else
							showOldDialog(101, r.getString(R.string.error), r.getString(res == null || res.length() == 0
									? R.string.inet_err : "1".equals(res) ? R.string.wrong_lp : R.string.db_err), null);
					}
				}).start();
			}
		});
	}

	/** A list of check boxes; the listener reads the checked positions from the dialog's list. */
	public void showCheckDialog(final String title, final ArrayList<String> items, final DialogInterface.OnClickListener l) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Game.this).setTitle(title)
						.setMultiChoiceItems(items.toArray(new CharSequence[0]), null, null)
						.setPositiveButton(android.R.string.ok, l)
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		});
	}

	public static void sendTrackEvent(String category, String action, int value, String label) {
		// The event is only written to the log.
		android.util.Log.i(TAG, "event: " + category + " / " + action + " / " + value + " / " + label);
	}

	// Uses android.util.Log directly: util.Log.e with a throwable and DBUtil.postError call back here.
	public static void sendErrorTrackEvent(String message, Throwable e) {
		android.util.Log.e(TAG, "error event: " + message, e);
	}

	public static void toastLong(final String text) {
		// The toast is made on the UI thread, so any thread may call this once Instance is set.
		Instance.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Instance, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void toastShort(final String text) {
		Instance.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Instance, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void toastIcon(String text, int colorRes) {
		toastIcon(text, colorRes, Toast.LENGTH_SHORT);
	}

	/** A toast with the game's icon and text in the given colour, for the given duration. */
	public static void toastIcon(String text, int colorRes, int duration) {
		toastView(text, R.drawable.toast_purple_round, colorRes, R.drawable.erudit_bitmap_small_icon, duration);
	}

	public static void toastShortColor(String text, int bgDrawableRes, int textColorRes) {
		toastView(text, bgDrawableRes, textColorRes, 0, Toast.LENGTH_SHORT);
	}

	/**
	 * An icon of 0 shows the text without an icon. color is a colour resource id, not a colour
	 * value.
	 */
	private static void toastView(final String text, final int bg, final int color, final int icon, final int duration) {
		Instance.runOnUiThread(new Runnable() {
			public void run() {
				TextView v = new TextView(Instance);
				v.setText(text);
				v.setTextColor(r.getColor(color));
				v.setBackgroundResource(bg);
				// The padding is in pixels, not dp.
				v.setPadding(24, 12, 24, 12);
				v.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				Toast t = new Toast(Instance);
				t.setView(v);
				t.setDuration(duration);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}

	/** The logged-in user's name, or def; it prefixes per-user preference keys. */
	public static String userLogin(String def) {
		return pref.getString("user", def);
	}

	/**
	 * Called after a search purchase has been consumed. DBUtil.doSearchPurchase has already added
	 * them to the counter (the local "nofs1" counter, or the server's for a logged-in user), so
	 * nothing more is added here: a second add would give twice what was bought.
	 */
	public static void addFreeSearches(Context ctx, int count) {
	}

	public static String DeviceID() {
		// The device's ANDROID_ID from the system settings.
		return android.provider.Settings.Secure.getString(Instance.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}
}
