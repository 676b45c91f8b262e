package com.norsafen.nettuneup.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norsafen.nettuneup.ui.activity.ScanWifiSecurityActivity;
import com.norsafen.nettuneup.ui.activity.ScannCompeleteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 20: a screen that shows an ad runs on past it with no ad network. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void securityCheckShowsItsAdAndStillCompletes() {
        ScanWifiSecurityActivity check = Robolectric.buildActivity(ScanWifiSecurityActivity.class).setup().get();
        // The ad is asked for at 23 s and its delayed show runs at 25 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals(ScannCompeleteActivity.class.getName(),
                shadowOf(check).getNextStartedActivity().getComponent().getClassName());
    }
}
