package com.norsafen.nettuneup.ui.fragment;

import com.norsafen.nettuneup.AppApplication;

import java.util.Calendar;

/**
 * The ranking of MonthlyRankFragment for today, from local midnight.
 */
public class DailyRankFragment extends MonthlyRankFragment {

    public DailyRankFragment() {
        typeKey = AppApplication.daily;
        mobileType = AppApplication.daily_mobile;
        mobiledata = "You have not used mobile data today";
        wifidata = "You have not used wifi data today";
    }

    @Override
    protected Calendar rangeStart() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight;
    }
}
