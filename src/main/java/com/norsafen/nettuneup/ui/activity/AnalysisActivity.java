/*
 * Shows a waiting screen for three seconds, then either reveals the boost result or moves on. The
 * intent supplies the heading text and whether this is the boosting run. AnalysisDoneRunnable,
 * posted to a main-thread handler, chooses how the screen ends.
 */
package com.norsafen.nettuneup.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.contas.Contas;

/**
 * Shows "Analysing" or "Boosting" with a progress indicator for a short while. Analysing goes on
 * to NetworkBoostActivity; boosting ends with the boost percentage and a button back to the main
 * screen.
 */
public class AnalysisActivity extends BaseActivity {

    /**
     * Milliseconds before AnalysisDoneRunnable runs.
     */
    private static final long ANALYSIS_DELAY = 3000;

    TextView textAnalysis, textResult;
    ProgressBar progressBar;
    Button btnDone;
    boolean isBoosting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);

        textAnalysis = findViewById(R.id.text_analysis);
        textResult = findViewById(R.id.text_analysis_result);
        progressBar = findViewById(R.id.analysis_progressBar);
        btnDone = findViewById(R.id.btn_analysis_done);

        textAnalysis.setText(getIntent().getStringExtra(Contas.TAG_ANALYSIS));
        // A missing extra reads as false, so the screen analyses and then forwards to
        // NetworkBoostActivity.
        isBoosting = getIntent().getBooleanExtra(Contas.TAG_IS_BOOSTING, false);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Handler() without arguments binds to the looper of the thread running onCreate, the main
        // one, so the runnable may touch views.
        new Handler().postDelayed(new AnalysisDoneRunnable(), ANALYSIS_DELAY);
    }

    class AnalysisDoneRunnable implements Runnable {
        @Override
        public void run() {
            if (isBoosting) {
                progressBar.setVisibility(View.GONE);
                textResult.setText(getString(R.string.network_boosted, Contas.BOOST_Percentage));
                textResult.setVisibility(View.VISIBLE);
                btnDone.setVisibility(View.VISIBLE);
            } else {
                startActivity(new Intent(AnalysisActivity.this, NetworkBoostActivity.class));
                // Finishing removes this screen from the back stack, so going back from
                // NetworkBoostActivity skips it.
                finish();
            }
        }
    }
}
