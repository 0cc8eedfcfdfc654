package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.button;
import static com.obnevo.eruditeng.GameTest.run;
import static com.obnevo.eruditeng.GameTest.tap;
import static com.obnevo.eruditeng.GameTest.title;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnevo.eruditeng.billing.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseTest {

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Game g = Robolectric.buildActivity(Game.class).setup().get();
        run(1500);
        tap(g, title().btnBrowse);
        tap(g, button(50));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DIALOG " + d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50; i++) { run(100); Thread.sleep(20); }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("ADREMOVED " + Billing.isAdRemoved());
    }
}
