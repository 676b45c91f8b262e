/*
 * Shows the terms acceptance screen and gates its Start button on two stored flags,
 * TERMS_OF_USE_STATUS and isAggreed. Checking the box opens TermsOfUseActivity, whose Agree or
 * Disagree buttons write those flags and bring this screen up again with CLEAR_TOP, so onCreate
 * re-reads them; Start then opens MainActivity and finishes this screen. A second path asks for
 * four runtime permissions together under request code 7 and, when all four are granted, also
 * moves on to MainActivity, asking again whenever any is refused.
 */
package com.norsafen.nettuneup.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.contas.Contas;
import com.norsafen.nettuneup.preferences.PreferencesManager;

public class TermsOfUseAcceptActivity extends BaseActivity {
	Button btnStart;
	CheckBox checkboxTermsServiceuse;
	boolean status = false,isAggreed=false;
	// ***components related to permission
	public static final int RequestPermissionCode = 7;
	/**
	 * Request codes for the single-permission requests below; onRequestPermissionsResult handles
	 * only RequestPermissionCode, so replies under these codes take no action.
	 */
	private static final int READ_PHONE_STATE_REQUEST = 0x0025;
	private static final int ACCESS_COARSE_LOCATION = 0x0026;
	private static final int CHANGE_WIFI_STATE = 0x0027;
	private static final int ACCESS_WIFI_STATE = 0x0028;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_terms_of_use_accept);
		
//		mapping all views
		btnStart = (Button) findViewById(R.id.btn_start);
		checkboxTermsServiceuse = (CheckBox) findViewById(R.id.checkbox_terms_service_use);

		 // Both flags must be true; after Disagree, TERMS_OF_USE_STATUS is false while isAggreed
		 // keeps its earlier value, so Start stays disabled. Once accepted, the checkbox is locked
		 // checked so it cannot reopen the terms.
		 if(PreferencesManager.getBoolean(Contas.TERMS_OF_USE_STATUS) && PreferencesManager.getBoolean(AppApplication.isAggreed))
		 {
			 btnStart.setEnabled(true);
			 checkboxTermsServiceuse.setChecked(true);
			 checkboxTermsServiceuse.setEnabled(false);
		 }
		else
		 {
			 btnStart.setEnabled(false);
			 checkboxTermsServiceuse.setChecked(false);
		 }

//		mapping all actions
		checkboxTermsServiceuse.setOnCheckedChangeListener(new TermsCheckedChangeListener());
		btnStart.setOnClickListener(new StartClickListener());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onResume() {
		super.onResume();
	}

	/* ***********show the permission dialog************* */
	private void requestPermissions() {

		// The order of this array fixes the grantResults indices read in
		// onRequestPermissionsResult: 0 phone state, 1 coarse location, 2 change Wi-Fi state, 3
		// access Wi-Fi state.
		ActivityCompat.requestPermissions(this,
				new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION,
						android.Manifest.permission.CHANGE_WIFI_STATE, android.Manifest.permission.ACCESS_WIFI_STATE},RequestPermissionCode);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode)
		{
			case RequestPermissionCode: {
				// An empty result array, which the platform returns when the request is
				// interrupted, is ignored and nothing happens.
				if (grantResults.length > 0)
				{

					boolean readPhoneStaePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					boolean ACCESS_COARSE_LOCATIONPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
					boolean CHANGE_WIFI_STATEPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
					boolean ACCESS_WIFI_STATEPermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;


					// The flow continues only when all four are granted; a single refusal shows a
					// toast and asks again for all four.
					if (readPhoneStaePermission == true && ACCESS_COARSE_LOCATIONPermission == true && CHANGE_WIFI_STATEPermission == true && ACCESS_WIFI_STATEPermission == true) {

						startActivity(new Intent(TermsOfUseAcceptActivity.this,MainActivity.class));
						finish();

					} else{
						Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();

						requestPermissions();
					}
				}
				break;
			}
		}
	}

	//checking all permission
	private boolean hasPermissions(){

		// Combines the four single checks; true only when none of them reports PERMISSION_DENIED.
		return hasPermissionToACCESS_COARSE_LOCATION() && hasPermissionToACCESS_WIFI_STATE() && hasPermissionToCHANGE_WIFI_STATE() && hasPermissionToReadPhoneStats();
	}
	/* **********check if all required permissions are granted************ */
	private boolean hasPermissionToReadPhoneStats() {
		int per = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
		// Any result other than PERMISSION_DENIED counts as granted.
		return per != PackageManager.PERMISSION_DENIED;
	}

	/* **********request the phone state permission************ */
	private void requestPhoneStateStats() {
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST);
	}

	/*****check if all required permissions are granted ***********/
	private boolean hasPermissionToACCESS_COARSE_LOCATION()
	{
		int per = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		return per != PackageManager.PERMISSION_DENIED;
	}

	/*******request the coarse location permission *******/
	private void requestACCESS_COARSE_LOCATION(){
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION);
	}

	/*******check if all required permissions are granted *******/
	private boolean hasPermissionToCHANGE_WIFI_STATE(){
		int per = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_WIFI_STATE);
		return per != PackageManager.PERMISSION_DENIED;
	}
	private void requestCHANGE_WIFI_STATE(){
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CHANGE_WIFI_STATE}, CHANGE_WIFI_STATE);
	}

	/*******check if all required permissions are granted *******/
	private boolean hasPermissionToACCESS_WIFI_STATE(){
		int per = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE);
		return per != PackageManager.PERMISSION_DENIED;
	}
	/*******request the wifi state permission *******/
	private void requestACCESS_WIFI_STATE(){
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_WIFI_STATE}, ACCESS_WIFI_STATE);
	}

	class TermsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only checking opens the terms screen; unchecking does nothing, and the stored flags
			// are written there, not here.
			if (isChecked){

                startActivity(new Intent(TermsOfUseAcceptActivity.this, TermsOfUseActivity.class));

            }
		}
	}
	/*************launching main menu on start **********/
	class StartClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
				// Start is enabled only in the accepted state set in onCreate, so reaching this
				// click means both flags were true.
				startActivity(new Intent(TermsOfUseAcceptActivity.this, MainActivity.class));
				finish();
		}
	}


}
