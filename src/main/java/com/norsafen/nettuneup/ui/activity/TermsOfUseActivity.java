/*
 * Shows the privacy policy and records the user's answer: Agree sets TERMS_OF_USE_STATUS and
 * isAggreed to true, Disagree sets only TERMS_OF_USE_STATUS to false, and each returns to
 * TermsOfUseAcceptActivity with CLEAR_TOP so that screen re-reads the flags. The policy is an
 * inline HTML string rendered by Html.fromHtml. Three helpers handle usage-stats access: one
 * checks the GET_USAGE_STATS app-op, one opens the usage-access settings page, and one combines
 * them and, when access is missing, watches the app-op so the acceptance screen starts in a fresh
 * task once access is granted.
 */
package com.norsafen.nettuneup.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.contas.Contas;
import com.norsafen.nettuneup.preferences.PreferencesManager;

/**
 * Extends AppCompatActivity directly, while the other screens here extend BaseActivity.
 */
public class TermsOfUseActivity extends AppCompatActivity {


    Button btn_aggre, btn_disaggre;
    TextView policyView;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        btn_aggre = (Button) findViewById(R.id.btn_aggre);
        btn_disaggre = (Button) findViewById(R.id.btn_disaggre);
        policyView  = (TextView) findViewById(R.id.text_terms);

        btn_aggre.setOnClickListener(new AgreeClickListener());
        btn_disaggre.setOnClickListener(new DisagreeClickListener());

        // Html.fromHtml turns the tags into styled spans for the TextView; the \n and \t
        // characters inside the string are treated as plain whitespace, so the visible layout
        // comes from tags such as p, br and h2.
        policyView.setText(Html.fromHtml( "<body>\n" +
                "    <h2><b>EXAMPLESOFT STATEMENT OF PRIVACY PROTECTION FOR NET TUNEUP</b></h2>\n" +
                "    <p>EXAMPLESOFT attaches great importance to protecting your privacy. Before using the services or apps provided by EXAMPLESOFT, please read carefully the following statements.</p>\n" +
                "    <p>In order to provide more accurate and well-targeted services, EXAMPLESOFT may use personal information submitted by you in the manners mentioned below; nevertheless, EXAMPLESOFT will treat such information with a high level duty of diligence. Without your permission, EXAMPLESOFT will not disclose such information or provide such information to any third party.</p>\n" +
                "\tThis Privacy Policy (\"Policy\") describes how EXAMPLESOFT (\"EXAMPLESOFT\", \"We\", \"Us\", or \"Our\") protects your privacy when you use EXAMPLESOFT applications on all platforms (\"App\", \"Apps\", \"Application\" or \"Applications\") and the related services we provide (\"Service\" or \"Services\").\n" +
                "\tThis Policy covers our collection, use and disclosure of your information through the Applications and the Services. It does not cover any collection, use or disclosure by third parties through any applications, web sites, products or services that we do not control or own, such as Facebook, or any third-party features or services made available via the Application or the Services.\n" +
                "    \n" +
                "    <div>\n" +
                "        <h2>Protecting YOUR Privacy</h2>\n" +
                "        <p>It is EXAMPLESOFT principle to respect the privacy of the personal information of our users. EXAMPLESOFT will take reasonable measures to protect user’s personal information, without disclosing such information to any third party, unless such disclosure is (i) required by law, court order or competent government departments or (ii) agreed to by the user.\n" +
                " Exceptions will be applied if the user selects to accept such disclosures during the registration process (where applicable), or is otherwise stipulated on the disclosure or use of a user’s personal information between the user and EXAMPLESOFT and its Partners. The user shall bear any risks that may arise from any authorized disclosure of a user’s personal information. For the operation and improvement of EXAMPLESOFT, we may collect and use the non-personal information of its users, or provide such information to third parties, in order to provide better user experience and improve the quality of our services.</p>\n" +
                "    </div>\n" +
                "\n" +
                "    <div class=\"mb\">\n" +
                "\t     <h2>What Information we use ?</h2>\n" +
                "<b>1. Personalization of adds:</b> Free version of this app is integrated with Adsense which makes use of users data to display personalized adds to the user.<br>\n" +
                "                <b>2. Device Information:</b> In the application, we utilize device-specific information (such as your hardware manufacturer &amp; model, operating system version, screen size, CPU model, unique device identifiers, mobile network information and installed apps) to implement app functionality.<br>\n" +
                "<b>3. App Usage Data:</b> We collect usage data includes information relating to the behavior and/or the habit when you are using the app to analyze and improve the user experience. We do not collect the content you may transmit or share within the app.<br>\n" +
                "\t\t\n" +
                "\n" +
                "\t     <h2>What all permissions is needed for application to work ?</h2>\n" +
                "<b>1. Usage access:</b> To access network usage related data.<br>\n" +
                "                <b>2. Make and manage phone calls:</b> To retrieve network state related information.<br>\n" +
                "                <b>3. Device location:</b> To retrieve network state related information.<br>\n" +
                "\n" +
                "\t\t\n" +
                "\n" +
                "        <p>EXAMPLESOFT may collect your personal information when you voluntarily opt to use our services, apps or provide us with your personal information. We may use your personal information to communicate with you, and may send certain mandatory service communications to you, such as notification, information on technical service issues, and security announcements. We may also occasionally send you product surveys or promotional mailings to inform you of other products or services available from EXAMPLESOFT and its affiliates. Your download, installation and use of the software shall be deemed to constitute consent to our use of your personal information.</p>\n" +
                "        <p>In the event you submit feedback to us via our website, <a href=\"http://www.examplesoft.example\">http://www.examplesoft.example</a>, we may collect and use certain of personal information you provide to us, including your e-mail address, which we may use to operate and improve our website and product(s)] and deliver the service or carry out improvements you have requested. These uses may include providing you with more effective customer service; making the sites, products or services easier to use.</p>\n" +
                "\t\tWe may update Privacy Policy from time to time. When we change the policy in a material way, a notice will be posted on our website along with the updated Privacy Policy.\n" +
                "                </div>    \n" +
                "    \n" +
                "    \n" +
                "\n" +
                "        <div class=\"footer\">\n" +
                "            <div><span class=\"f-text cf\"><center>Copyright EXAMPLESOFT © 2018. All Rights Reserved.</center></span></div>\n" +
                "        </div>\n" +
                "\n" +
                "\n" +
                "</body>"));

    }

    @SuppressLint("InlinedApi")
    private boolean hasPermissionToReadNetworkHistory() {
        // Below Android 6.0 (API 23, M) the check is skipped and access is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // The app-op is looked up by this process's uid together with the package name, and both
        // must match the app for the mode to apply.
        AppOpsManager appOps = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns the mode instead of throwing; only MODE_ALLOWED counts, so
        // MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), this.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Opens the system usage-access settings list, where the user grants the access by hand;
     * nothing here waits for or reads the outcome.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestReadNetworkHistoryAccess() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(intent);
    }

    /**
     * Returns true at once when access already exists or the API level is below M; otherwise it
     * registers a watcher, opens the settings page and returns false, and a later grant is handled
     * by the watcher's callback rather than by the caller.
     */
    private boolean givePermissionToReadNetworkHistory() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        final AppOpsManager appOps = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), this.getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED) {
            return true;
        }

        // The watcher is registered before the settings page is opened, so a change made there is
        // not missed; it listens to this package's GET_USAGE_STATS op.
        appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                this.getPackageName(), new AppOpsManager.OnOpChangedListener() {
                    @SuppressLint("NewApi")
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onOpChanged(String op, String packageName) {
                        // The mode is read again because onOpChanged reports only which op and
                        // package changed, not the new mode.
                        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                android.os.Process.myUid(), TermsOfUseActivity.this.getPackageName());
                        // Changes that leave the mode at anything other than MODE_ALLOWED are
                        // ignored, and the watcher stays registered for a later change.
                        if (mode != AppOpsManager.MODE_ALLOWED) {
                            return;
                        }
                        // Unregistered before navigating, so the restart happens once per grant
                        // rather than on every later change of the op.
                        appOps.stopWatchingMode(this);
                        Intent restartMain = new Intent(TermsOfUseActivity.this, TermsOfUseAcceptActivity.class);
                        // Extras of the intent that opened this screen are forwarded, so whatever
                        // its caller passed reaches the acceptance screen unchanged.
                        if (TermsOfUseActivity.this.getIntent().getExtras() != null) {
                            restartMain.putExtras(TermsOfUseActivity.this.getIntent().getExtras());
                        }
                        // CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK, so both
                        // are added and older activities leave the stack.
                        restartMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        TermsOfUseActivity.this.startActivity(restartMain);
                    }
                });
        requestReadNetworkHistoryAccess();
        return false;
    }

    class AgreeClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            // TermsOfUseAcceptActivity needs both flags to enable Start and lock the checkbox;
            // setting only one would leave Start disabled.
            PreferencesManager.putBoolean(Contas.TERMS_OF_USE_STATUS, true);
            PreferencesManager.putBoolean(AppApplication.isAggreed, true);
            // CLEAR_TOP closes this screen and the acceptance screen that opened it, so a fresh
            // acceptance screen is left on top and Back does not return to them.
            startActivity(new Intent(TermsOfUseActivity.this,TermsOfUseAcceptActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    class DisagreeClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Only TERMS_OF_USE_STATUS is reset; isAggreed keeps its earlier value, and because
            // the acceptance screen needs both, this false alone disables Start there. The splash
            // screen also reads this flag and, while it is false, routes the next launch to the
            // acceptance screen instead of MainActivity.
            PreferencesManager.putBoolean(Contas.TERMS_OF_USE_STATUS, false);
            startActivity(new Intent(TermsOfUseActivity.this,TermsOfUseAcceptActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }


}
