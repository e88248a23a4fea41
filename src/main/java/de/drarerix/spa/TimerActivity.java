/*
 * Counts down the value handed over by SetTimerActivity and closes when it reaches zero. A Handler
 * posts one Runnable every second. Each tick lowers a progress value from 100 shown on a circular
 * bar, and each full sweep of 100 ticks lowers the displayed count by one. The mode label and
 * strength from the Intent set the text and colours, and the skip button ends the screen early.
 */
package de.drarerix.spa;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class TimerActivity extends AppCompatActivity implements View.OnClickListener {
    private CircularProgressBar progressView;
    private TextView timerText;
    private TextView modeText;
    /**
     * Progress for the current unit of the count. It runs from 100 down to 1 and then wraps back
     * to 100.
     */
    private int progressValue = 100;
    private Handler handler;
    private Runnable runnable;
    /**
     * Read once to choose between setBackgroundDrawable and setBackground; setBackground exists
     * only from Jelly Bean onward.
     */
    private int sdk = Build.VERSION.SDK_INT;
    private String timerMode;
    private String timerValue;
    private String timerStrength;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setTitle("");

        this.progressView = (CircularProgressBar)findViewById(R.id.progressView);
        this.progressView.setRotation(180f);
        this.progressView.setProgress(this.progressValue);

        this.timerText = (TextView)findViewById(R.id.rpmTextView);
        this.modeText = (TextView)findViewById(R.id.timerModeText);

        this.skipButton = (Button)findViewById(R.id.skipButton);
        this.skipButton.setOnClickListener(this);

        // Expects the launching Intent to carry extras. Each of the three strings may be absent,
        // and the checks below skip the label and colour setup when they are.
        Bundle extras = getIntent().getExtras();

        this.timerMode = extras.getString("timerMode");
        this.timerValue = extras.getString("timerValue");
        this.timerStrength = extras.getString("timerStrength");

        if (this.timerMode != null && this.timerValue != null) {
            this.timerText.setText(this.timerValue);
            this.modeText.setText(this.timerMode);
        }

        if (this.timerStrength != null) {
            recolorObjects();
        }

        // Created here but first posted to in onPostResume, so the countdown starts only once the
        // screen is resumed.
        this.handler = new Handler();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A pending tick is removed before the next is posted, so only one chain runs.
        this.handler.removeCallbacks(getRunnable());
        this.handler.postDelayed(getRunnable(), 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending tick so the Runnable does not touch views or call finish after the
        // activity is gone.
        this.handler.removeCallbacks(getRunnable());
    }

    @Override
    public void onClick(View v) {
        if (v == this.skipButton) {
            finish();
        }
    }

    /**
     * Builds the Runnable once and reuses it. removeCallbacks matches by identity, so a new
     * instance on each call would leave earlier posts running.
     */
    private Runnable getRunnable() {
        if (this.runnable == null) {
            this.runnable = new Runnable() {
                @Override
                public void run() {
                    // Example: with count "2", the count becomes "1" after 100 ticks and "0" after
                    // 200 ticks, about 200 seconds. At that point finish is called and no further
                    // tick is posted.
                    progressValue--;
                    if (progressValue <= 0) {
                        progressValue = 100;
                        timerText.setText(String.valueOf(Integer.parseInt(timerText.getText().toString()) - 1));
                    }

                    progressView.setProgress(progressValue);

                    // Checked after the wrap so the screen closes on the tick that lowers the
                    // count to zero. Otherwise the Runnable re-posts itself for another second.
                    if (timerText.getText().toString().equalsIgnoreCase("0")) {
                        finish();
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            };
        }

        return this.runnable;
    }

    private void recolorObjects() {
        // Does nothing without a mode label. The strength digits are matched by substring in the
        // order 0, 2, 4, 6, so the first one present picks white, green, orange or the accent
        // colour.
        if (this.timerMode != null) {
            if (this.timerStrength.contains("0")) {
                this.progressView.setColor(ContextCompat.getColor(this, android.R.color.white));
                this.modeText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                if (this.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    skipButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_border_white));
                } else {
                    this.skipButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_border_white));
                }
            } else if (this.timerStrength.contains("2")) {
                this.progressView.setColor(ContextCompat.getColor(this, R.color.greenColor));
                this.modeText.setTextColor(ContextCompat.getColor(this, R.color.greenColor));
                if (this.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    skipButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_border_green));
                } else {
                    this.skipButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_border_green));
                }
            } else if (this.timerStrength.contains("4")) {
                this.progressView.setColor(ContextCompat.getColor(this, R.color.orangeColor));
                this.modeText.setTextColor(ContextCompat.getColor(this, R.color.orangeColor));
                if (this.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    skipButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_border_orange));
                } else {
                    this.skipButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_border_orange));
                }
            } else if (this.timerStrength.contains("6")) {
                this.progressView.setColor(ContextCompat.getColor(this, R.color.colorAccent));
                this.modeText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                if (this.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    skipButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_border_red));
                } else {
                    this.skipButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_border_red));
                }
            }
        }
    }
}
