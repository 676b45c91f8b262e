package com.gardatix.speed.booster.interfaces;

import com.gardatix.speed.booster.utils.ProcessInfo;

import java.util.List;

public interface ScanListener {
    void onStarted();

    /**
     * @param availableRam available memory in MB
     * @param totalRam     total memory in MB
     * @param processes    the running processes that a clean would stop
     */
    void onFinished(long availableRam, long totalRam, List<ProcessInfo> processes);
}
