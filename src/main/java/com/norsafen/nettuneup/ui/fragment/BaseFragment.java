/*
 * Gives the main sections a short toast helper and the data-limit dialog. The dialog only checks
 * that the limit is not blank. It then stores the entered text, unit and network as JSON in
 * PreferencesManager under the Wi-Fi or mobile limit key.
 */
package com.norsafen.nettuneup.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.models.LimitData;
import com.norsafen.nettuneup.preferences.PreferencesManager;

/**
 * Common parent of the three main sections: a short toast and the data-limit dialog.
 */
public class BaseFragment extends Fragment {

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for this month's data limit in MB or GB and saves it for NotificationsServices, under
     * the Wi-Fi or the mobile key.
     */
    public void showMonthlyDialog(Activity activity, final String wifiName, final boolean fromWifi) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_data_limit);
        final EditText editTextLimit = (EditText) dialog.findViewById(R.id.edittext_limit);
        final RadioButton radioMB = (RadioButton) dialog.findViewById(R.id.radio_mb);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_limit_cancel);
        Button btnSave = (Button) dialog.findViewById(R.id.btn_limit_save);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a field of only spaces counts as empty; any other text, such as 1.5,
                // is stored as typed.
                String limit = editTextLimit.getText().toString().trim();
                if (limit.isEmpty()) {
                    // setError keeps the dialog open so the field can be corrected.
                    editTextLimit.setError(getString(R.string.field_reqired));
                    return;
                }
                // Month 2 is the value that NotificationsServices checks.
                LimitData limitData = new LimitData(limit, 2, radioMB.isChecked(), fromWifi, wifiName);
                // The key follows the network, so a Wi-Fi limit and a mobile limit coexist. Each
                // save overwrites the earlier limit for the same network.
                PreferencesManager.putString(fromWifi ? AppApplication.wifiDatalimit : AppApplication.mobileDatalimit,
                        new Gson().toJson(limitData));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
