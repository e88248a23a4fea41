/*
 * Screen for choosing a timer count and a tuning mode, and for showing the mode the device
 * reports. Plus and minus buttons edit the number held in the text view. A mode button sends a
 * tuning strength through the SPBluetooth object and, when the count is above zero, hands the
 * count, mode label and strength to TimerActivity before closing. While resumed, the screen
 * registers itself as that object's delegate, and incoming values recolor the mode buttons to mark
 * the active strength.
 */
package de.drarerix.spa;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strength codes 2, 4 and 6 belong to the eco, sport and sport-plus buttons. The same digits are
 * matched when device values come back here and in TimerActivity's colouring.
 */
public class SetTimerActivity extends AppCompatActivity implements View.OnClickListener, SPBluetooth.SPBluetoothDelegate {
    private TextView timerText;
    private Button plusModeButton;
    private Button minusModeButton;
    private ImageButton onOffModeButton;
    private Button ecoModeButton;
    private Button sportModeButton;
    private Button sportPlusModeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_timer);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.setTimerToolbar);
        setSupportActionBar(myToolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        // The count lives only in this text view. onClick parses it back to an int on every tap,
        // so it must always hold a plain decimal number.
        this.timerText = (TextView) findViewById(R.id.rpmTextView);
        this.plusModeButton = (Button) findViewById(R.id.plusModeButton);
        this.plusModeButton.setOnClickListener(this);
        this.minusModeButton = (Button) findViewById(R.id.minusModeButton);
        this.minusModeButton.setOnClickListener(this);
        this.onOffModeButton = (ImageButton) findViewById(R.id.onOffModeButton);
        this.onOffModeButton.setOnClickListener(this);
        this.ecoModeButton = (Button) findViewById(R.id.ecoModeButton);
        this.ecoModeButton.setOnClickListener(this);
        this.sportModeButton = (Button) findViewById(R.id.sportModeButton);
        this.sportModeButton.setOnClickListener(this);
        this.sportPlusModeButton = (Button) findViewById(R.id.sportPlusModeButton);
        this.sportPlusModeButton.setOnClickListener(this);
        // Tints the on/off icon in the light colour at start. bluetoothDidUpdateValues switches it
        // to the accent colour when the reported strength is none of the known modes.
        this.onOffModeButton.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorLightBackground), PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registered on each resume, so this screen takes over the callbacks again after returning
        // from another activity.
        SPBluetooth.INSTANCE(getApplicationContext()).setDelegate(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public void onClick(View v) {
        if (this.timerText != null) {
            // Example: text "3" and plus gives "4". Minus at "0" leaves "0", so these buttons
            // never make the count negative.
            int timerValue = Integer.parseInt(this.timerText.getText().toString());

            if (v == this.plusModeButton) {
                this.timerText.setText(String.valueOf(timerValue + 1));
            } else if (v == this.minusModeButton) {
                if (timerValue > 0) {
                    this.timerText.setText(String.valueOf(timerValue - 1));
                }
            } else if (v == this.onOffModeButton) {
                // Off sends strength 0 and closes without starting a timer.
                SPBluetooth.INSTANCE(getApplicationContext()).setTuningStrength(0);
                finish();
            } else if (v == this.ecoModeButton) {
                // Example: with count "5", eco starts TimerActivity with "5", the eco label and
                // "2", then sends 2 and closes. At "0" only the strength is sent.
                if (timerValue > 0) {
                    Intent i = new Intent(this, TimerActivity.class);
                    i.putExtra("timerValue", this.timerText.getText().toString());
                    i.putExtra("timerMode", getString(R.string.eco));
                    i.putExtra("timerStrength", "2");
                    startActivity(i);
                }
                // Sent whether or not a timer was started, so choosing a mode with a zero count
                // only switches the strength.
                SPBluetooth.INSTANCE(getApplicationContext()).setTuningStrength(2);
                finish();
            } else if (v == this.sportModeButton) {
                if (timerValue > 0) {
                    Intent i = new Intent(this, TimerActivity.class);
                    i.putExtra("timerValue", this.timerText.getText().toString());
                    i.putExtra("timerMode", getString(R.string.sport));
                    i.putExtra("timerStrength", "4");
                    startActivity(i);
                }
                SPBluetooth.INSTANCE(getApplicationContext()).setTuningStrength(4);
                finish();
            } else if (v == this.sportPlusModeButton) {
                if (timerValue > 0) {
                    Intent i = new Intent(this, TimerActivity.class);
                    i.putExtra("timerValue", this.timerText.getText().toString());
                    i.putExtra("timerMode", getString(R.string.sportplus));
                    i.putExtra("timerStrength", "6");
                    startActivity(i);
                }
                SPBluetooth.INSTANCE(getApplicationContext()).setTuningStrength(6);
                finish();
            }
        }
    }

    @Override
    public void bluetoothDidUpdateValues(JSONObject newValues) {
        if (newValues != null) {
            try {
                // getString throws JSONException when the key is absent. Updates without a tuning
                // strength therefore end in the catch below and leave the buttons as they were.
                String data = newValues.getString("com.example.bluetooth.le.EXTRA_DATA_TUNING_STRENGTH");
                if (data != null) {
                    // Every button is reset to its outlined look first, so only one mode ends up
                    // filled after the branch below.
                    this.onOffModeButton.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorLightBackground), PorterDuff.Mode.SRC_IN);
                    this.ecoModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_border_green));
                    this.sportModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_border_orange));
                    this.sportPlusModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_border_red));

                    // Matched by substring in this order, so a value holding several of these
                    // digits fills the first match; for example, a value containing both 2 and 4
                    // fills eco.
                    if (data.contains("2")) {
                        this.ecoModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_filled_green));
                    } else if (data.contains("4")) {
                        this.sportModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_filled_orange));
                    } else if (data.contains("6")) {
                        this.sportPlusModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_filled_red));
                    } else {
                        // Any other value, such as "0", marks the off state: an accent-tinted
                        // power icon and all three mode buttons shown disabled.
                        this.onOffModeButton.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                        this.ecoModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_border_disabled));
                        this.sportModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_border_disabled));
                        this.sportPlusModeButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_border_disabled));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void bluetoothDidUpdateConnection(Boolean connected) {

    }
}
