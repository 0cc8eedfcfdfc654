package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.run;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SmallProbeTest {
    @Test
    public void probe() {
        Game g = Robolectric.buildActivity(Game.class).setup().get();
        run(1000);
        System.out.println("PROBE adView=" + Game.a.mAdView + " vis=" + (Game.a.mAdView == null ? -1 : Game.a.mAdView.getVisibility()));
    }
}
