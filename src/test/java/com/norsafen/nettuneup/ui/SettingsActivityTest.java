/*
 * Drives the settings screen under Robolectric: the language radios, the notification switch, the
 * rate and pro buttons, and the two ways back. Each test opens a fresh SettingsActivity with
 * open(), clicks a view, then checks what the click left behind: a started intent read from the
 * activity's shadow, a stored preference, a toast or a dialog. Stored preferences outlive one
 * open() call, and notificationSwitchStoresItsState relies on that when it reopens the screen. The
 * @After hook puts the locale back, so a language picked in one test cannot change the strings
 * later tests compare against.
 */
package com.norsafen.nettuneup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.Switch;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.preferences.PreferencesManager;
import com.norsafen.nettuneup.ui.activity.MainActivity;
import com.norsafen.nettuneup.ui.activity.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Jobs 16 to 19 on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The Robolectric application: restoreEnglish resets its resources and resolve() registers
     * activities in its package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test and resets both the JVM default locale and the resource configuration,
     * because English strings such as "Home" and "Do you want to Exit?" are asserted elsewhere.
     */
    @After
    public void restoreEnglish() {
        Locale.setDefault(Locale.ENGLISH);
        Configuration config = app.getResources().getConfiguration();
        config.locale = Locale.ENGLISH;
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
    }

    /**
     * setup() drives create, start, resume and visible, so the returned screen has its views laid
     * out and ready to take clicks.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Clicks a language radio and follows the restart it causes: settings must be finishing and
     * must have started MainActivity. That MainActivity is built from the very intent captured,
     * and the first tab's label is returned, so the label shows the language now in force.
     */
    private static String homeTabAfter(SettingsActivity settings, int radio) {
        settings.findViewById(radio).performClick();
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        return tabs.getTabAt(0).getText().toString();
    }

    @Test
    public void chineseRestartsMainInChineseAndEnglishSwitchesBack() {
        // Chinese comes first, so the second call proves a switch back from a non-default
        // language. The LANG preference reads "zh" and then "en" after each click.
        assertEquals("首页", homeTabAfter(open(), R.id.lang_radio_chi));
        assertEquals("zh", PreferencesManager.getString("LANG"));
        assertEquals("Home", homeTabAfter(open(), R.id.lang_radio_eng));
        assertEquals("en", PreferencesManager.getString("LANG"));
    }

    @Test
    public void notificationSwitchStoresItsState() {
        // On a fresh start the switch is checked, so notifications default to on.
        Switch sw = open().findViewById(R.id.switch_notification_settings);
        assertTrue(sw.isChecked());
        sw.performClick();
        assertFalse(PreferencesManager.getNotificationload());
        // The switch is read from a newly opened screen, so it shows the stored false and not only
        // the old view's state.
        sw = open().findViewById(R.id.switch_notification_settings);
        assertFalse(sw.isChecked());
        sw.performClick();
        assertTrue(PreferencesManager.getNotificationload());
    }

    /**
     * Returns the data URI of whatever the click started, or null when the click started no
     * activity.
     */
    private Uri clickAndGetUri(int button) {
        SettingsActivity settings = open();
        settings.findViewById(button).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        return next == null ? null : next.getData();
    }

    /**
     * Registers a viewer activity that answers ACTION_VIEW with the DEFAULT category for one
     * scheme, so intents with that scheme resolve. For example, "market" gives the component
     * market/market.View. addActivityIfNotPresent keeps a second call for the same scheme
     * harmless.
     */
    private void resolve(String scheme) {
        ComponentName viewer = new ComponentName(scheme, scheme + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void rateAndProOpenTheStoreThenTheWebListingElseAToast() {
        String id = app.getPackageName();
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves. With no viewer registered, both buttons start nothing and show the "Not able
        // to open" toast instead.
        shadowOf(app).checkActivities(true);
        assertEquals(null, clickAndGetUri(R.id.rateApp));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not able to open"));
        assertEquals(null, clickAndGetUri(R.id.buyPro));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not able to open"));

        // Only https resolves here, so both buttons fall back to the web listing. Its id query is
        // the package name, with ".pro" appended for the pro button.
        resolve("https");
        Uri web = clickAndGetUri(R.id.rateApp);
        assertEquals("https", web.getScheme());
        assertEquals(id, web.getQueryParameter("id"));
        assertEquals(id + ".pro", clickAndGetUri(R.id.buyPro).getQueryParameter("id"));

        resolve("market");
        assertEquals(Uri.parse("market://details?id=" + id), clickAndGetUri(R.id.rateApp));
        assertEquals(Uri.parse("market://details?id=" + id + ".pro"), clickAndGetUri(R.id.buyPro));
    }

    @Test
    public void backAsksToExitAndNoStaysWhileTheBackIconCloses() {
        SettingsActivity settings = open();
        // The system back press shows the exit confirmation instead of finishing.
        settings.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button's dismissal is posted to the main looper, so it has to run before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(settings.isFinishing());
        // The toolbar back icon finishes at once, with no dialog.
        settings.findViewById(R.id.ivBack).performClick();
        assertTrue(settings.isFinishing());
    }
}
