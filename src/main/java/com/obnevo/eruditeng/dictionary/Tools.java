package com.obnevo.eruditeng.dictionary;

import android.app.PendingIntent;
import android.os.Build;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tools {

    /**
     * Blends two 0xRRGGBB colours by fraction (0 gives rgbFrom, 1 gives rgbTo); out[1..3] receive
     * red, green and blue in 0..1.
     */
    public static float[] evaluate(float fraction, int rgbFrom, int rgbTo, float[] out) {
        // i from 0 to 2 picks red (shift 16), green (8) and blue (0). out[0] is left alone, so out
        // needs at least 4 entries.
        for (int i = 0; i < 3; i++) {
            int shift = 16 - i * 8;
            float from = ((rgbFrom >> shift) & 0xFF) / 255f;
            float to = ((rgbTo >> shift) & 0xFF) / 255f;
            // For example, fraction 0.5 from 0xFF0000 to 0x0000FF gives red 0.5, green 0 and blue
            // 0.5.
            out[i + 1] = from + (to - from) * fraction;
        }
        return out;
    }

    public static String getFormattedDateSimple(long ms) {
        // A new format on each call, because SimpleDateFormat is not thread-safe. Month names are
        // in English, in the device's time zone.
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(ms));
    }

    public static String getFormattedDateTimeSimple(long ms) {
        return new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US).format(new Date(ms));
    }

    /** Turns the expand arrow down (show) or back up. */
    public static void toggleArrow(boolean show, View view) {
        view.animate().setDuration(200).rotation(show ? 180 : 0);
    }

    /** PendingIntent flags: FLAG_IMMUTABLE is required from API 31 and exists from API 23. */
    public static int pendindIntentImmutableFlag() {
        // VERSION_CODES.M is API 23, the first level that has FLAG_IMMUTABLE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
