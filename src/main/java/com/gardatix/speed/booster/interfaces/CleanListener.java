package com.gardatix.speed.booster.interfaces;

public interface CleanListener {
    void onStarted();

    /**
     * @param availableRam available memory in MB after the clean
     * @param totalRam     total memory in MB
     */
    void onFinished(long availableRam, long totalRam);
}
