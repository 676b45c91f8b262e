/*
 * Checks where the splash screen leads and how the terms screens react to agreeing and
 * disagreeing. launch() runs SplashActivity and advances the main looper in two steps to pin the 2
 * s delay, then returns the class of the activity the splash started. started() and classOf() turn
 * an activity's next started intent into a class. open() builds and resumes a screen. The second
 * test depends on its steps' order, because each agree or disagree changes what later screens and
 * launches show.
 */
package com.norsafen.nettuneup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.ui.activity.MainActivity;
import com.norsafen.nettuneup.ui.activity.SplashActivity;
import com.norsafen.nettuneup.ui.activity.TermsOfUseAcceptActivity;
import com.norsafen.nettuneup.ui.activity.TermsOfUseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Jobs 1 and 2: the splash screen's route and the terms screens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndTermsTest {

    private static Class<?> launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 1.9 s nothing has started; at 2.0 s the next screen has started and the splash is
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return started(splash);
    }

    private static Class<?> started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // null when the activity has started nothing.
        return next == null ? null : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test instead of raising a checked exception.
            throw new AssertionError(e);
        }
    }

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    @Test
    public void firstLaunchOpensTheTermsAfterTwoSeconds() {
        assertEquals(TermsOfUseAcceptActivity.class, launch());
    }

    @Test
    public void agreeEnablesStartWhichOpensMainAndLaterLaunchesSkipTheTerms() {
        TermsOfUseAcceptActivity accept = open(TermsOfUseAcceptActivity.class);
        assertFalse(accept.findViewById(R.id.btn_start).isEnabled());
        // Ticking the box opens the full terms instead of enabling Start straight away.
        accept.findViewById(R.id.checkbox_terms_service_use).performClick();
        assertEquals(TermsOfUseActivity.class, started(accept));

        TermsOfUseActivity terms = open(TermsOfUseActivity.class);
        String policy = ((TextView) terms.findViewById(R.id.text_terms)).getText().toString();
        assertTrue(policy.contains("PRIVACY PROTECTION"));
        terms.findViewById(R.id.btn_aggre).performClick();
        assertEquals(TermsOfUseAcceptActivity.class, started(terms));

        // Reopened after agreeing: Start is enabled and the box stays ticked and can no longer be
        // changed.
        accept = open(TermsOfUseAcceptActivity.class);
        CheckBox box = accept.findViewById(R.id.checkbox_terms_service_use);
        assertTrue(accept.findViewById(R.id.btn_start).isEnabled());
        assertTrue(box.isChecked());
        assertFalse(box.isEnabled());
        accept.findViewById(R.id.btn_start).performClick();
        assertEquals(MainActivity.class, started(accept));
        assertTrue(accept.isFinishing());
        // After agreeing, the splash goes straight to MainActivity.
        assertEquals(MainActivity.class, launch());

        terms = open(TermsOfUseActivity.class);
        // Disagreeing undoes the agreement: Start is disabled again and launches return to the
        // terms.
        terms.findViewById(R.id.btn_disaggre).performClick();
        assertEquals(TermsOfUseAcceptActivity.class, started(terms));
        assertFalse(open(TermsOfUseAcceptActivity.class).findViewById(R.id.btn_start).isEnabled());
        assertEquals(TermsOfUseAcceptActivity.class, launch());
    }
}
