package com.norsafen.nettuneup.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.norsafen.nettuneup.R;

/**
 * Says the security check of the network is complete; its button goes back to the main screen.
 */
public class ScannCompeleteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_complete);

        findViewById(R.id.btn_scan_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
