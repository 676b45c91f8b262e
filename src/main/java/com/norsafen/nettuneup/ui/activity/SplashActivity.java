package com.norsafen.nettuneup.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.contas.Contas;
import com.norsafen.nettuneup.preferences.PreferencesManager;
import com.norsafen.nettuneup.utils.LocationService;

/**
 * Launch screen: after a fixed delay opens MainActivity if the terms were accepted, otherwise the
 * terms screen.
 */
public class SplashActivity extends BaseActivity {
	public boolean isPermission = true;
	LocationService locationService;
	/**
	 * Holds the pending navigation, so that leaving the splash early drops it.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		postDealy();
	}

	// handling the post delay
	public void postDealy() {

		// Only the TERMS_OF_USE_STATUS flag decides the route; the separate agreed flag is not
		// checked here.
		if (PreferencesManager.getBoolean(Contas.TERMS_OF_USE_STATUS))
		{
			// Delay is 2000 ms. The Handler is bound to the main looper, and onDestroy removes the
			// runnable if the user leaves the splash screen earlier.
			handler.postDelayed(new NavigateToMainRunnable(), 2000);
		}
		else
		{
			handler.postDelayed(new NavigateToTermsRunnable(), 2000);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	class NavigateToMainRunnable implements Runnable{
		@Override
		public void run() {
			startActivity(new Intent(SplashActivity.this,  MainActivity.class));
			// Finishing removes the splash from the back stack so Back does not return to it.
			finish();
		}
	}

	class NavigateToTermsRunnable implements Runnable{
		@Override
		public void run() {
			startActivity(new Intent(SplashActivity.this,  TermsOfUseAcceptActivity.class));
			finish();
		}
	}

	class OpenLocationSettingsListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The result comes back to this activity under the Contas.EXTRA_LOCATION_PERMISSION
			// request code.
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Contas.EXTRA_LOCATION_PERMISSION);
			dialog.cancel();
		}
	}

	class CancelAndFinishListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			finish();
		}
	}


}
