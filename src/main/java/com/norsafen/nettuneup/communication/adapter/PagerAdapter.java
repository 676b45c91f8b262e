/*
 * FragmentStatePagerAdapter for a daily and monthly ranking screen, where TYPE decides whether
 * both tabs show mobile or WiFi figures. Each call to getItem builds a new fragment and hands it
 * its data tag through an argument bundle.
 */
package com.norsafen.nettuneup.communication.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.ui.fragment.DailyRankFragment;
import com.norsafen.nettuneup.ui.fragment.MonthlyRankFragment;

public class PagerAdapter extends FragmentStatePagerAdapter {

    int mNumOfTabs;
    String TYPE = "";

    public PagerAdapter(FragmentManager fm, int NumOfTabs, String TYPE) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        this.TYPE = TYPE;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                DailyRankFragment daily = new DailyRankFragment();
                Bundle bundle = new Bundle();
                // Only the exact value of AppApplication.mobile selects mobile data. Any other
                // TYPE, including the default empty string, falls back to WiFi. The argument key
                // is AppApplication.daily and the value is daily_mobile or daily_wifi.
                if (TYPE.equals(AppApplication.mobile))
                    bundle.putString(AppApplication.daily, AppApplication.daily_mobile);
                else
                    bundle.putString(AppApplication.daily, AppApplication.daily_wifi);
                daily.setArguments(bundle);
                return daily;

            case 1:
                MonthlyRankFragment monthly = new MonthlyRankFragment();
                bundle = new Bundle();
                if (TYPE.equals(AppApplication.mobile))
                    bundle.putString(AppApplication.monthly, AppApplication.monthly_mobile);
                else
                    bundle.putString(AppApplication.monthly, AppApplication.monthly_wifi);

                monthly.setArguments(bundle);
                return monthly;



            // Positions other than 0 and 1 have no fragment and return null.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
