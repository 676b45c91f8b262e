/*
 * Frees memory by killing other apps' background processes. startScan walks the running app
 * processes on a new thread and keeps those that belong neither to this app nor, unless asked, to
 * a system app. It stores every package those processes carry in foundPackages. startClean kills
 * each stored package on its own thread. Both read device memory at the end and post available and
 * total MB to their listener through the main-thread handler. A clean acts on the last completed
 * scan, so before any scan it kills nothing.
 */
package com.gardatix.speed.booster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardatix.speed.booster.interfaces.CleanListener;
import com.gardatix.speed.booster.interfaces.ScanListener;
import com.gardatix.speed.booster.utils.ProcessInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Frees memory by stopping other apps' background processes. A scan lists the running app
 * processes other than this app's; a clean kills the background processes of the packages that
 * the last scan found. Both work off the main thread and report available and total memory in MB
 * to their listener on the main thread.
 */
public class RAMBooster {
    private static final String TAG = "RAMBooster";
    /**
     * Bytes per megabyte. Dividing by it truncates, so 1,610,612,736 bytes report as 1536.
     */
    private static final long MB = 1024 * 1024;

    private final Context context;
    private final ActivityManager activityManager;
    /**
     * Bound to the main looper, so listener calls made from the worker threads run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private ScanListener scanListener;
    private CleanListener cleanListener;
    /**
     * Packages of the processes that the last scan found.
     */
    private volatile Set<String> foundPackages = Collections.emptySet();

    public RAMBooster(Context context) {
        // Keeps the application context rather than the caller's, so a long-lived booster does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void setCleanListener(CleanListener cleanListener) {
        this.cleanListener = cleanListener;
    }

    /**
     * @param withSystemProcesses true to take the processes of system apps too
     */
    public void startScan(final boolean withSystemProcesses) {
        log("Scan requested, system processes: " + withSystemProcesses);
        // Listeners are optional; with a null one the work still runs but nobody is told.
        if (scanListener != null) {
            scanListener.onStarted();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ProcessInfo> processes = new ArrayList<>();
                // A LinkedHashSet drops packages shared by several processes, so each package is
                // killed once, and it keeps the order in which the scan met them.
                Set<String> packages = new LinkedHashSet<>();
                List<ActivityManager.RunningAppProcessInfo> running = activityManager.getRunningAppProcesses();
                // getRunningAppProcesses can return null, which leaves both the list and the
                // package set empty.
                if (running != null) {
                    for (ActivityManager.RunningAppProcessInfo process : running) {
                        if (process.pkgList == null || process.pkgList.length == 0) {
                            continue;
                        }
                        // Only the first package decides whether a process is skipped, yet every
                        // entry of pkgList joins the set below.
                        String packageName = process.pkgList[0];
                        if (packageName.equals(context.getPackageName())
                                || (!withSystemProcesses && isSystemPackage(packageName))) {
                            continue;
                        }
                        log("Found process " + process.processName);
                        processes.add(new ProcessInfo(process.processName));
                        Collections.addAll(packages, process.pkgList);
                    }
                }
                // Assigned once after the loop, so a concurrent clean sees either the previous set
                // or the complete new one, never a half-filled set.
                foundPackages = packages;
                final ActivityManager.MemoryInfo memory = readMemory();
                log("Scan finished, " + processes.size() + " processes");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanListener != null) {
                            scanListener.onFinished(memory.availMem / MB, memory.totalMem / MB, processes);
                        }
                    }
                });
            }
        }).start();
    }

    public void startClean() {
        log("Clean requested");
        if (cleanListener != null) {
            cleanListener.onStarted();
        }
        // Taken on the calling thread before the worker starts, so a scan finishing meanwhile does
        // not change which packages this clean kills.
        final Set<String> packages = foundPackages;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String packageName : packages) {
                    log("Killing background processes of " + packageName);
                    activityManager.killBackgroundProcesses(packageName);
                }
                // Read after the kill loop, so the figure reflects the state once every kill call
                // has returned.
                final ActivityManager.MemoryInfo memory = readMemory();
                log("Clean finished");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cleanListener != null) {
                            cleanListener.onFinished(memory.availMem / MB, memory.totalMem / MB);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A package the PackageManager does not know counts as non-system, so its process stays in the
     * scan.
     */
    private boolean isSystemPackage(String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private ActivityManager.MemoryInfo readMemory() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        return memory;
    }

    /**
     * Logs only after setDebug(true). The flag is also read from the worker threads.
     */
    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
