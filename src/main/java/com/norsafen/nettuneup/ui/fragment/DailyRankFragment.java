/*
 * Narrows MonthlyRankFragment's ranking to today. The constructor swaps in the daily preference
 * keys and "today" empty messages, and rangeStart begins at local midnight.
 */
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
        return midnight();
    }
}
