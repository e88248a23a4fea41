/*
 * Takes a serial code, either typed into a field or read with the ZXing barcode scanner, and
 * strips every non-digit. The code is accepted only when exactly eight digits remain. An accepted
 * code is stored through SPCredentials together with a flag set to true, and the screen closes;
 * any other input leaves the screen open.
 */
package de.drarerix.spa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

public class TypeActivity extends AppCompatActivity implements View.OnClickListener {
    private Button loginTypeButton;
    private EditText loginCodeEditText;
    /**
     * Matches any single non-digit character. replaceAll with an empty string keeps only the
     * digits; for example, "1234-5678" becomes "12345678".
     */
    private final String onlyNumbersRegEx = "\\D";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.typeToolbar);
        setSupportActionBar(myToolbar);

        this.loginCodeEditText = (EditText)findViewById(R.id.loginCodeEditText);
        this.loginTypeButton = (Button)findViewById(R.id.loginTypeButton);
        this.loginTypeButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_scan:
                startCodeScanner();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any successful result is handled regardless of request code. A result without
        // SCAN_RESULT reopens the scanner, and a cancelled scan does nothing.
        if (resultCode == RESULT_OK) {
            String scanResult = intent.getStringExtra("SCAN_RESULT");
            if (scanResult != null) {
                scanResult = scanResult.replaceAll(this.onlyNumbersRegEx, "");
                // A scan that yields anything other than eight digits is dropped here, and the
                // user stays on this screen.
                saveCode(scanResult);
            } else {
                startCodeScanner();
            }
        }
    }

    private void startCodeScanner() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.addExtra("PROMPT_MESSAGE", getString(R.string.scaninfo));
        // Asks the scanner app not to keep this code in its history. ALL_CODE_TYPES accepts any
        // barcode format.
        scanIntegrator.addExtra("SAVE_HISTORY", false);

        scanIntegrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }

    private void saveCode(String code) {
        // The serial is written before the flag, then the screen closes; both writes go through
        // the application context.
        if (code != null && code.length() == 8) {
            SPCredentials.setStringForKey(getApplicationContext(), SPCredentialKey.sSERIAL, code);
            SPCredentials.setBoolForKey(getApplicationContext(), SPCredentialKey.bSTARTBTLE, true);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == this.loginTypeButton) {
            String code = this.loginCodeEditText.getText().toString();
            code = code.replaceAll(this.onlyNumbersRegEx, "");

            if (code != null && code.length() == 8) {
                saveCode(code);
            }
        }
    }
}
