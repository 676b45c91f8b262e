package com.norsafen.nettuneup.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common parent of the app's own screens.
 */
public class BaseActivity extends AppCompatActivity {
}
