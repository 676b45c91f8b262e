/*
 * Tests the RAM boost end to end through MainActivity, AnalysisActivity and NetworkBoostActivity,
 * and tests the RAMBooster library on its own. setUp installs two ordinary apps and one system
 * app. It gives ActivityManager three running processes (this app's, one of app1 and one of the
 * system app) and reports 512 of 2048 MB available, and it makes AsyncTasks run inline. The flow
 * test later queues AsyncTasks instead, runs the first one on a real worker thread, and then pumps
 * the main looper until the booster's "Booster.Test" log lines appear, using await. The second
 * test checks which processes each scan mode reports, and that a clean acts on the most recent
 * scan's result.
 */
package com.norsafen.nettuneup.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gardatix.speed.booster.RAMBooster;
import com.gardatix.speed.booster.interfaces.CleanListener;
import com.gardatix.speed.booster.interfaces.ScanListener;
import com.gardatix.speed.booster.utils.ProcessInfo;
import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.contas.Contas;
import com.norsafen.nettuneup.preferences.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Boost (job 10): two installed apps, a system app, and running processes of this app, an app and the system app. */
@RunWith(RobolectricTestRunner.class)
public class BoostTest {
    /**
     * One megabyte in bytes, held as a long so products such as 2048 * MB = 2147483648 are
     * computed in long arithmetic and do not overflow int.
     */
    private static final long MB = 1024 * 1024;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so setUp can feed processes and memory, and so tests can read back the last package
     * passed to killBackgroundProcesses.
     */
    private ShadowActivityManager activityManager;

    @Before
    public void setUp() {
        // Every AsyncTask runs at once on the thread that submits it, until the flow test swaps
        // the executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // app0 and app1 are ordinary apps with flags 0; only app1 gets a running process below.
        for (int i = 0; i < 2; i++) install("com.example.app" + i, 0);
        install("com.example.sys", ApplicationInfo.FLAG_SYSTEM);
        activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // The system app's process name differs from its package, so only the package list ties
        // that process to the FLAG_SYSTEM app. This app's own process must never be offered for
        // cleaning.
        activityManager.setProcesses(Arrays.asList(
                process(app.getPackageName(), app.getPackageName()),
                process("com.example.app1:remote", "com.example.app1"),
                process("system_helper", "com.example.sys")));
        // The booster reports these values in megabytes: 512 * MB = 536870912 bytes arrives as
        // 512, as the log line and the ram[0] == 512 wait both show.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512 * MB;
        memory.totalMem = 2048 * MB;
        activityManager.setMemoryInfo(memory);
    }

    @Test
    public void boostGoesFromAnalysisThroughScanAndCleanToResult() throws InterruptedException {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_booster).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The first pass is an analysis: its label is "Analysing" and the boosting flag is false.
        assertEquals("Analysing", intent.getStringExtra(Contas.TAG_ANALYSIS));
        assertFalse(intent.getBooleanExtra(Contas.TAG_IS_BOOSTING, true));
        Activity analysis = Robolectric.buildActivity(AnalysisActivity.class, intent).setup().get();
        assertEquals("Analysing", text(analysis, R.id.text_analysis));
        // Advances the looper clock 3 s, after which the analysis screen has started
        // NetworkBoostActivity and is finishing.
        idleFor(3000);
        intent = shadowOf(analysis).getNextStartedActivity();
        assertEquals(NetworkBoostActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(analysis.isFinishing());

        // From here AsyncTasks are only queued, so the boost screen's first task can run off the
        // main thread, as a real executor would run it.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Activity boost = Robolectric.buildActivity(NetworkBoostActivity.class, intent).setup().get();
        RecyclerView apps = boost.findViewById(R.id.recylerView_boost_nework);
        // join waits for the background part to end; its result is posted to the main looper and
        // is not delivered yet.
        Thread worker = new Thread(background.get(0));
        worker.start();
        worker.join();
        assertEquals(0, apps.getAdapter().getItemCount()); // the worker leaves the shown list to the UI thread
        // Delivers the posted result to the UI thread.
        idleFor(0);
        // The clean list holds app1's remote process and the system helper, never this app's own
        // process.
        await(() -> log("Booster.Test").contains(
                "Going to clean founded processes: [com.example.app1:remote, system_helper]"));
        assertTrue(log("Booster.Test").contains("Scan finished, available RAM: 512MB, total RAM: 2048MB"));
        // Read once here so the same number can be checked on the boost screen and on the result
        // screen.
        int percent = Contas.BOOST_Percentage;
        assertEquals(percent + "%", text(boost, R.id.text_percentage_boost));
        assertEquals(4, apps.getAdapter().getItemCount()); // with this app: all four are listed
        // The label is the list count followed by " App", for example 4 gives "4 App".
        assertEquals("4 App", text(boost, R.id.text_app_count));

        // As on the settings screen, back asks to exit, and No keeps the boost screen open.
        boost.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(exit.isShowing());
        assertFalse(boost.isFinishing());

        // The boost button starts the clean. The last package killed is the system app's, which
        // owns the second of the two processes that were found.
        boost.findViewById(R.id.btn_boost_newtwork).performClick();
        await(() -> log("Booster.Test").stream().anyMatch(m -> m.startsWith("Clean finished")));
        assertEquals("com.example.sys", activityManager.getBackgroundPackage());
        intent = shadowOf(boost).getNextStartedActivity();
        assertEquals("Boosting", intent.getStringExtra(Contas.TAG_ANALYSIS));
        assertTrue(intent.getBooleanExtra(Contas.TAG_IS_BOOSTING, false));
        // The second analysis carries the boosting flag, so after its 3 s it shows the result line
        // with the same percentage instead of moving on.
        analysis = Robolectric.buildActivity(AnalysisActivity.class, intent).setup().get();
        idleFor(3000);
        assertEquals("Network boosted by " + percent + "%", text(analysis, R.id.text_analysis_result));
        analysis.findViewById(R.id.btn_analysis_done).performClick();
        assertTrue(analysis.isFinishing());

        // Within 15 minutes the button only says so; after them it boosts again.
        main.findViewById(R.id.btn_booster).performClick();
        // No activity starts; the already-boosted dialog is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Your device is already boosted!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        long boosted = PreferencesManager.getLong(AppApplication.booster_time);
        // Moves the stored boost time back by 15 * 60 * 1000 = 900000 ms, so the last boost is now
        // at least 15 minutes in the past.
        PreferencesManager.putLong(AppApplication.booster_time, boosted - 15 * 60 * 1000);
        main.findViewById(R.id.btn_booster).performClick();
        assertEquals(AnalysisActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boosterSkipsOwnAndSystemProcessesAndCleansWhatTheLastScanFound() {
        // Uses the library directly, with no activity, while AsyncTasks still run inline from
        // setUp.
        RAMBooster booster = new RAMBooster(app);
        List<String> found = new ArrayList<>();
        // ram[0] holds the available memory from the scan and ram[1] the total from the clean;
        // array slots let the anonymous listeners write them.
        long[] ram = new long[2];
        booster.setScanListener(new ScanListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(long availableRam, long totalRam, List<ProcessInfo> processes) {
                for (ProcessInfo info : processes) found.add(info.getProcessName());
                ram[0] = availableRam;
            }
        });
        booster.setCleanListener(new CleanListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(long availableRam, long totalRam) {
                ram[1] = totalRam;
            }
        });
        // startScan(true) includes system processes, so both app1's remote process and
        // system_helper are reported.
        booster.startScan(true);
        await(() -> ram[0] == 512);
        assertEquals(Arrays.asList("com.example.app1:remote", "system_helper"), found);

        found.clear();
        // found is cleared first so the wait below sees only this report. With false, the system
        // app's process is left out.
        booster.startScan(false);
        await(() -> !found.isEmpty());
        assertEquals(Arrays.asList("com.example.app1:remote"), found);
        // The clean follows the latest scan: only app1 is killed, not the system app found by the
        // earlier scan.
        booster.startClean();
        await(() -> ram[1] == 2048);
        assertEquals("com.example.app1", activityManager.getBackgroundPackage());
    }

    /**
     * Installs a package whose label is its own name; the flags decide whether it counts as a
     * system app.
     */
    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * A running process with pid 1 and a single package, enough to map the process name to its
     * package.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name, String packageName) {
        return new ActivityManager.RunningAppProcessInfo(name, 1, new String[]{packageName});
    }

    /**
     * Messages logged under the tag, in the order they were logged.
     */
    private static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that comes due; 0 runs
     * only what is already due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The booster works on its own threads and posts to the main looper: wait, bounded, for its report. */
    private static void await(BooleanSupplier condition) {
        // At most 1000 rounds of a 10 ms sleep, about 10 s. Each round idles the main looper so
        // callbacks posted from the booster's threads run. The final assertTrue fails the test if
        // the condition never held, and an interrupt is rethrown as AssertionError.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idleFor(0);
        }
        assertTrue(condition.getAsBoolean());
    }
}
