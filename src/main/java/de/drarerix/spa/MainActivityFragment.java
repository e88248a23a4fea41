/*
 * Shows live values delivered by SPBluetooth: engine speed on a circular gauge and in a text view,
 * and boost and rail on two linear bars, all coloured by the tuning strength. onResume starts the
 * Bluetooth path only when a serial is stored and bSTARTBTLE is set. It checks location permission
 * first, and then initBTLE either asks for Bluetooth to be switched on or registers this fragment
 * as the delegate. Values then arrive through bluetoothDidUpdateValues, and connection changes
 * through bluetoothDidUpdateConnection, which forwards them to MainActivity. The two buttons open
 * the menu or SetTimerActivity.
 */
package de.drarerix.spa;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFragment extends Fragment implements View.OnClickListener, SPBluetooth.SPBluetoothDelegate {

    /**
     * These request codes let onActivityResult tell the Bluetooth enable dialog apart from the
     * location request.
     */
    private final int REQUEST_ENABLE_BT = 1;
    private final int REQUEST_FINE_LOCATION_PERMISSION = 2;
    private MainActivity mainActivity;
    private Context context;
    private Button mainSlideLayoutToggle;
    private Button changeModeButton;
    /**
     * Set by initLocationGranting or onActivityResult, and read by onResume before it calls
     * initBTLE.
     */
    private Boolean isLocationGranted = false;
    private TextView rpmTextView;
    private CircularProgressBar progressView;
    private ProgressBar railBar;
    private ProgressBar boostBar;
    /**
     * Read once at construction; it decides between setBackgroundDrawable and setBackground for
     * the mode button.
     */
    private int sdk = Build.VERSION.SDK_INT;

    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_main, container, false);

        progressView = (CircularProgressBar) fragmentView.findViewById(R.id.progressView);
        // Turned 180 degrees so the speed gauge fills from the opposite side.
        progressView.setRotation(180f);

        rpmTextView = (TextView) fragmentView.findViewById(R.id.rpmTextView);

        boostBar = (ProgressBar) fragmentView.findViewById(R.id.boostProgressView);
        railBar = (ProgressBar) fragmentView.findViewById(R.id.railProgressView);

        mainSlideLayoutToggle = (Button) fragmentView.findViewById(R.id.mainSlideLayoutToggle);
        mainSlideLayoutToggle.setOnClickListener(this);

        changeModeButton = (Button) fragmentView.findViewById(R.id.changeModeButton);
        changeModeButton.setOnClickListener(this);

        // Null when no activity is attached, and context then stays null; the click and connection
        // handlers check mainActivity before using it.
        mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            context = mainActivity.getApplicationContext();
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs both a stored serial and the bSTARTBTLE flag. MainActivity clears the flag in
        // onCreate, so any resume before LaunchActivity sets it does nothing here.
        if (SPCredentials.getStringForKey(mainActivity, SPCredentialKey.sSERIAL) != null && SPCredentials.getBoolForKey(context, SPCredentialKey.bSTARTBTLE)) {
            initLocationGranting();
            // While the permission is only being requested, isLocationGranted is usually still
            // false here, and initBTLE waits for a later call.
            if (isLocationGranted) {
                initBTLE();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined enable dialog or any other result leaves Bluetooth unstarted until the next
        // qualifying resume.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            initBTLE();
        } else if (requestCode == REQUEST_FINE_LOCATION_PERMISSION && resultCode == Activity.RESULT_OK) {
            isLocationGranted = true;
            initBTLE();
        }
    }

    private void initLocationGranting() {
        // Before Android M (API 23) location is granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due, the system dialog is requested and isLocationGranted
                // keeps its current value.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == false) {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSION);
                } else {
                    // Denied before: the permission is not held, so Bluetooth is not started.
                    isLocationGranted = false;
                }
            } else {
                isLocationGranted = true;
            }
        } else {
            isLocationGranted = true;
        }
    }

    private void initBTLE() {

        // Null when the device has no Bluetooth adapter, and then nothing is started.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {

            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the user to switch Bluetooth on. On RESULT_OK, onActivityResult calls
                // initBTLE again, which then reaches the else branch.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                // After this registration, values and connection changes reach the two callbacks
                // below.
                SPBluetooth.INSTANCE(mainActivity.getApplicationContext()).setDelegate(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity with the two buttons set up in onCreateView.
        if (v == mainSlideLayoutToggle) {
            // Both actions need the host activity, so they are skipped while it is null.
            if (mainActivity != null) {
                mainActivity.toggleMenu(true);
            }
        } else if (v == changeModeButton) {
            if (mainActivity != null) {
                startActivity(new Intent(mainActivity, SetTimerActivity.class));
            }
        }
    }

    @Override
    public void bluetoothDidUpdateValues(JSONObject valueDict) {
        if (valueDict != null) {

            // Scales boost and rail further down, and stays 1 when no strength value is read.
            float multiplierValue = 1;

            // Each value has its own try block, so a missing key or a value without digits only
            // skips that value and the other bars still update.
            try {
                String tuningStrengthString = valueDict.getString("com.example.bluetooth.le.EXTRA_DATA_TUNING_STRENGTH");
                if (tuningStrengthString != null) {
                    // Substrings are checked in the order 0, 2, 4, 6, so a value like "20" takes
                    // the white branch. A string containing none of them keeps the previous
                    // colours, with multiplier 1. Each branch recolours the gauge, both bars and
                    // the mode button, and picks a multiplier of 1, 1, 1.4 or 3.
                    if (tuningStrengthString.contains("0") == true) {
                        progressView.setColor(ContextCompat.getColor(context, android.R.color.white));
                        railBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_background_white));
                        boostBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_background_white));

                        // setBackground exists from Jelly Bean (API 16) on; older devices use
                        // setBackgroundDrawable.
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                            changeModeButton.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_border_white));
                        } else {
                            changeModeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_border_white));
                        }
                        multiplierValue = 1;
                    } else if (tuningStrengthString.contains("2") == true) {
                        progressView.setColor(ContextCompat.getColor(context, R.color.greenColor));
                        railBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_background_green));
                        boostBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_background_green));

                        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                            changeModeButton.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_border_green));
                        } else {
                            changeModeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_border_green));
                        }

                        multiplierValue = 1;
                    } else if (tuningStrengthString.contains("4") == true) {
                        progressView.setColor(ContextCompat.getColor(context, R.color.orangeColor));
                        railBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_background_orange));
                        boostBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_background_orange));

                        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                            changeModeButton.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_border_orange));
                        } else {
                            changeModeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_border_orange));
                        }

                        multiplierValue = 1.4f;
                    } else if (tuningStrengthString.contains("6") == true) {
                        progressView.setColor(ContextCompat.getColor(context, R.color.colorAccent));
                        railBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_background_red));
                        boostBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_background_red));

                        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                            changeModeButton.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.button_border_red));
                        } else {
                            changeModeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_border_red));
                        }

                        multiplierValue = 3;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                String engineSpeedString = valueDict.getString("com.example.bluetooth.le.EXTRA_DATA_ENGINE_SPEED");
                if (engineSpeedString != null) {
                    // Keep only the digits of the engine speed.
                    engineSpeedString = engineSpeedString.replaceAll("[^0-9]", "").replace(",", ".");
                    // An empty string left after stripping throws NumberFormatException, which is
                    // caught below, so gauge and text stay unchanged.
                    float value   = Float.parseFloat(engineSpeedString);
                    // 9000 is full scale: 4500 gives 4500 / 9000 * 100 = 50 percent.
                    float maxValue = 9000f;
                    float progress = value / maxValue * 100f;

                    progressView.setProgress(progress);
                    // The text shows the stripped digits, not the percentage.
                    rpmTextView.setText(engineSpeedString);
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }

            try {

                String tuningBoostString = valueDict.getString("com.example.bluetooth.le.EXTRA_DATA_TUNING_BOOST");
                if (tuningBoostString != null) {
                    // Digits and commas are kept, and the comma becomes a decimal point: "0,8"
                    // gives 0.8, which times multiplier 3 is 2.4, rounded to 2. A value like
                    // "1,2,3" becomes "1.2.3", fails to parse, and the bar keeps its old progress.
                    tuningBoostString = tuningBoostString.replaceAll("[^0-9,]", "").replace(",", ".");
                    float value = Float.parseFloat(tuningBoostString);
                    // The multiplier comes from the tuning strength block above, so that block
                    // must run first.
                    value = value * multiplierValue;
                    boostBar.setProgress(Math.round(value));
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }

            try {

                String tuningRailString = valueDict.getString("com.example.bluetooth.le.EXTRA_DATA_TUNING_RAIL");
                if (tuningRailString != null) {
                    // Parsed and scaled like boost: "12,5" with multiplier 1.4 gives 17.5, which
                    // rounds to 18.
                    tuningRailString = tuningRailString.replaceAll("[^0-9,]", "").replace(",", ".");
                    float value = Float.parseFloat(tuningRailString);
                    value = value * multiplierValue;
                    railBar.setProgress(Math.round(value));
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void bluetoothDidUpdateConnection(Boolean isOnline) {
        // Forwards the state so MainActivity can recolour its logo; the update is dropped while no
        // activity is attached.
        if (mainActivity != null) {
            mainActivity.toggleBTEnabled(isOnline);
        }
    }
}
