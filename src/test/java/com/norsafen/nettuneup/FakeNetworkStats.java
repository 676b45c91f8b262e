package com.norsafen.nettuneup;

import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The "netstats" system service, which Robolectric lacks: it answers NetworkStatsManager's summary
 * queries from the usage records a test adds, per network type and time range. Mobile records are
 * the SIM's with SUBSCRIBER: a query for another subscriber gets none of them.
 */
public class FakeNetworkStats implements InvocationHandler {
    public static final String SUBSCRIBER = "001010123456789";
    /** {match rule, uid, rx bytes, tx bytes, time}. */
    private final List<long[]> records = new ArrayList<>();

    /** Registers the service; call before any screen or service looks up NETWORK_STATS_SERVICE. */
    public static FakeNetworkStats install() {
        FakeNetworkStats fake = new FakeNetworkStats();
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                fake.proxy(INetworkStatsService.class));
        return fake;
    }

    /** 00:00 today, or 00:00 on the 1st of this month: where the app's day and month windows start. */
    public static long midnight(boolean firstOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (firstOfMonth) c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    public synchronized void add(boolean wifi, int uid, long rx, long tx, long time) {
        records.add(new long[]{wifi ? NetworkTemplate.MATCH_WIFI : NetworkTemplate.MATCH_MOBILE, uid, rx, tx, time});
    }

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "openSessionForUsageStats":
                return proxy(INetworkStatsSession.class);
            case "getDeviceSummaryForNetwork":
                return summary(args, false);
            case "getSummaryForAllUid":
                return summary(args, true);
            default:
                return null;
        }
    }

    /** One entry per record of the template's network type within [start, end]. */
    private NetworkStats summary(Object[] args, boolean perUid) {
        NetworkTemplate template = (NetworkTemplate) args[0];
        long start = (Long) args[1], end = (Long) args[2];
        NetworkStats stats = new NetworkStats(end, 1);
        for (long[] r : records) {
            if (r[0] == template.getMatchRule() && r[4] >= start && r[4] <= end
                    && (template.getSubscriberIds().isEmpty() || template.getSubscriberIds().contains(SUBSCRIBER))) {
                stats.insertEntry(null, perUid ? (int) r[1] : NetworkStats.UID_ALL, NetworkStats.SET_DEFAULT,
                        NetworkStats.TAG_NONE, r[2], 1, r[3], 1, 0);
            }
        }
        return stats;
    }
}
