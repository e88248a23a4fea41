/*
 * Shows a splash screen on top of the main screen, with a logo tinted in the accent colour and a
 * circular bar that fills when the activity resumes. A delayed Runnable then opens TypeActivity if
 * SPCredentials reports no authentication, or otherwise sets bSTARTBTLE to true. It finishes the
 * splash screen in both cases.
 */
package de.drarerix.spa;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.widget.ImageView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class LaunchActivity extends AppCompatActivity {

    private CircularProgressBar progressView;
    private ImageView launcherLogoImageView;
    private Handler animationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        progressView = (CircularProgressBar) findViewById(R.id.progressView);
        setProgressViewPosition();
        launcherLogoImageView = (ImageView) findViewById(R.id.launcherLogoImageView);
        launcherLogoImageView.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        // Created in onCreate on the main thread, so the posted Runnable runs there and may start
        // activities and call finish.
        this.animationHandler = new Handler();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        progressView.setProgressWithAnimation(100);
        // The switch happens 1800 ms after the fill animation starts. A switch still pending from
        // an earlier resume is removed first.
        animationHandler.removeCallbacksAndMessages(null);
        animationHandler.postDelayed(animationRunnable(), 1800);
    }

    @Override
    public void onBackPressed() {}

    private Runnable animationRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (SPCredentials.isAuthenticated(getApplicationContext()) == false) {
                    startActivity(new Intent(getApplicationContext(), TypeActivity.class));
                } else {
                    SPCredentials.setBoolForKey(getApplicationContext(), SPCredentialKey.bSTARTBTLE, true);
                }
                finish();
            }
        };
    }

    private void setProgressViewPosition() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Places the bar near the bottom edge: on a 1080 x 1920 display, y = 1920 - 540 + 135 =
        // 1515. The 90 degree rotation then moves the point where the fill begins.
        progressView.setY(height - (width / 2) + width / 8);
        progressView.setRotation(90f);
    }
}
