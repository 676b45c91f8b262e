/*
 * Shows the settings screen: it restores and edits a stored language code ("en" or "zh") and a
 * notification flag, and opens store listings for this app and for the same package name with
 * ".pro" appended. onCreate binds the views and sets each control from PreferencesManager before
 * attaching its listener, so only user changes are written back. A language change stores the code
 * and calls setLangRecreate, which applies the locale and replaces this screen with MainActivity.
 * The hardware back key asks for confirmation before ending the task's activities and the process,
 * while the back icon only finishes this screen.
 */
package com.norsafen.nettuneup.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.preferences.PreferencesManager;

import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    ImageView ivBack;
    RadioGroup radioGroup;
    RadioButton rb_eng, rb_chi;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    Button rateButton, proButton;
    Switch app_notification;
    PreferencesManager preferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

//        mapping all views
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new BackClickListener());

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        rb_eng = (RadioButton) findViewById(R.id.lang_radio_eng);
        rb_chi = (RadioButton) findViewById(R.id.lang_radio_chi);

        rateButton = (Button) findViewById(R.id.rateApp);
        proButton = (Button) findViewById(R.id.buyPro);
        app_notification = (Switch) findViewById(R.id.switch_notification_settings);
        preferencesManager =new PreferencesManager(this);

        // Any value other than "en" or "zh" falls to the last branch; for example a stored "fr"
        // checks English, stores "en" and leaves this screen at once through setLangRecreate.
        String lang = PreferencesManager.getString("LANG");

        if(lang.equals("en")){

            rb_eng.setChecked(true);
        }
        else if (lang.equals("zh"))
        {
            rb_chi.setChecked(true);
        }
        else{
            rb_eng.setChecked(true);
            PreferencesManager.putString("LANG","en");
            setLangRecreate("en");
        }

        // Registered after the initial setChecked above, so restoring the saved choice does not
        // start a store-and-restart cycle.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Any checked id other than the English button selects "zh".
            if (checkedId == R.id.lang_radio_eng) {

                PreferencesManager.putString("LANG","en");
                setLangRecreate("en");
            }
            else {

                PreferencesManager.putString("LANG","zh");
                setLangRecreate("zh");
            }

            }
        });

        // The switch is set before its listener is attached, so restoring the stored flag does not
        // write it back.
        if(PreferencesManager.getNotificationload()){
            app_notification.setChecked(true);
        }else {
            app_notification.setChecked(false);
        }
        app_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferencesManager.setNotificationload(isChecked);
                } else {
                    preferencesManager.setNotificationload(isChecked);
                }
            }
        });

        View.OnClickListener rateListener =  new View.OnClickListener (){

            @Override
            public void onClick(View v)
            {
                // The outer catch also covers a failing web fallback, such as no app to handle the
                // https link, and shows a toast instead of letting the exception escape the click.
                try
                {
                    // The market: scheme is tried first; if no installed app handles it,
                    // startActivity throws ActivityNotFoundException and the web page of the same
                    // listing is opened instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="
                                        + getApplication().getPackageName())));
                    }
                    catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getApplication().getPackageName())));
                    }
                }
                catch(Exception ex)
                {
                    Toast.makeText(getApplicationContext(), "Not able to open since Google play not found!!!!", Toast.LENGTH_SHORT).show();
                }
            }
        };
        rateButton.setOnClickListener(rateListener);

        View.OnClickListener proListener =  new View.OnClickListener (){

            @Override
            public void onClick(View v)
            {
                try
                {
                    try {
                        // Same two-step attempt as the rate button, but for the package name with
                        // ".pro" appended; for a package a.b the listing for a.b.pro is opened.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="
                                        + getApplication().getPackageName() + ".pro")));
                    }
                    catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getApplication().getPackageName() + ".pro")));
                    }
                }
                catch(Exception ex)
                {
                    Toast.makeText(getApplicationContext(), "Not able to open since Google play not found!!!!", Toast.LENGTH_SHORT).show();
                }
            }
        };
        proButton.setOnClickListener(proListener);

        // Shown on every creation of this screen; any exception from the toast is ignored.
        try{Toast.makeText(this, "Will be supporting more languages soon.", Toast.LENGTH_LONG).show();}
        catch (Exception e){}

    }
    /**
     * Applies the code to the JVM default Locale and to the configuration of the base context's
     * and this activity's resources, then starts MainActivity and finishes, so the next screen is
     * created after the resources were updated; for "zh", later Locale.getDefault() calls in the
     * process return that locale.
     */
    public void setLangRecreate(String code){
        Configuration config = getBaseContext().getResources().getConfiguration();
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        config.locale = locale;
        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        // Pushes the changed locale, with the current display metrics, into this activity's
        // Resources.
        resources.updateConfiguration(conf, dm);

        startActivity(new Intent(SettingsActivity.this,MainActivity.class));
        finish();

    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // The back icon only closes this screen, skipping the exit dialog that the hardware
            // back key shows.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // setCancelable(false) keeps the dialog open on an outside touch or the back key, so it
        // closes only through Yes or No.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setCancelable(false);
        builder1.setMessage("Do you want to Exit?");
        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Kill all activities and finish the application
                        SettingsActivity.this.finishAffinity();
                        // finishAffinity has closed this activity and those below it in the task
                        // with the same affinity; System.exit then ends the process with status 0.
                        System.exit(0);

                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }
}
