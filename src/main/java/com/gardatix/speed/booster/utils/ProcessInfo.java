package com.gardatix.speed.booster.utils;

/**
 * A running process found by a scan.
 */
public class ProcessInfo {
    private final String processName;

    public ProcessInfo(String processName) {
        this.processName = processName;
    }

    public String getProcessName() {
        return processName;
    }
}
