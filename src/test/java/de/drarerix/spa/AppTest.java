/*
 * Robolectric tests that drive the app screen by screen. They cover the launch into the dashboard
 * and splash, login by typed or scanned code, the side menu rows, the mode screen and its timer,
 * the credential store, and the name lookup of GATT attributes. State passes between screens only
 * through the app's SharedPreferences and the SPBluetooth singleton, so each test checks results
 * there or in the intents that the shadows record, and the singleton is dropped after every test.
 */
package de.drarerix.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * One application context serves the preferences, the package manager and the singleton, so
     * values that a screen stores are the ones the asserts read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * SPBluetooth keeps its delegate, GATT link and demo state in a static instance, so clearing
     * the field makes the next test build a fresh one through INSTANCE instead of inheriting the
     * last screen as delegate.
     */
    @After
    public void forgetTheLink() {
        ReflectionHelpers.setStaticField(SPBluetooth.class, "instance", null);
    }

    @Test
    public void launcherOpensDashboardThenSplash() {
        // The launcher intent must resolve to the dashboard itself, not to the splash.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the dashboard is in the state the user first
        // sees.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertNotNull(((ImageView) main.findViewById(R.id.logoImage)).getDrawable());
        assertEquals("0", ((TextView) main.findViewById(R.id.rpmTextView)).getText().toString());
        // Before any data arrives the gauge is empty and both bars span 0 to 300, the range that
        // SPBluetooth's demo values of at most 100 fill when scaled by 3.
        assertEquals(0f, ((CircularProgressBar) main.findViewById(R.id.progressView)).getProgress(), 0f);
        assertEquals(300, ((ProgressBar) main.findViewById(R.id.boostProgressView)).getMax());
        assertEquals(300, ((ProgressBar) main.findViewById(R.id.railProgressView)).getMax());
        assertTrue(main.findViewById(R.id.mainSlideLayoutToggle).isShown());
        assertTrue(main.findViewById(R.id.changeModeButton).isShown());
        // Even without a login the dashboard opens the splash first; the login screen only comes
        // after it.
        assertEquals(LaunchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Without a stored serial the Bluetooth start flag stays false.
        assertFalse(SPCredentials.getBoolForKey(app, SPCredentialKey.bSTARTBTLE));
    }

    @Test
    public void splashFillsThenOpensLoginOrStartsBluetooth() {
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The splash ring is already full right after setup, and the screen is still open.
        assertEquals(100f, ((CircularProgressBar) splash.findViewById(R.id.progressView)).getProgress(), 0f);
        assertFalse(splash.isFinishing());
        // Idling the main looper 1800 ms lets the splash's delayed step run; after it the splash
        // has closed and, with no serial, started the login screen.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        assertEquals(TypeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SPCredentials.getBoolForKey(app, SPCredentialKey.bSTARTBTLE));

        // With a serial stored, the same delay closes the splash without starting any screen and
        // sets the start flag instead, which the dashboard reads to begin scanning.
        SPCredentials.setStringForKey(app, SPCredentialKey.sSERIAL, "12345678");
        splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(SPCredentials.getBoolForKey(app, SPCredentialKey.bSTARTBTLE));
    }

    /**
     * Builds a login screen, types the code and presses the login button; callers check
     * isFinishing to see whether the code was taken.
     */
    private TypeActivity typeCode(String code) {
        TypeActivity login = Robolectric.buildActivity(TypeActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginCodeEditText)).setText(code);
        login.findViewById(R.id.loginTypeButton).performClick();
        return login;
    }

    @Test
    public void typedCodeLogsIn() {
        // The separators are dropped, so "12-34 56.78" is stored as the eight digits "12345678"
        // and the start flag is set.
        TypeActivity login = typeCode("12-34 56.78");
        assertTrue(login.isFinishing());
        assertEquals("12345678", SPCredentials.getStringForKey(app, SPCredentialKey.sSERIAL));
        assertTrue(SPCredentials.getBoolForKey(app, SPCredentialKey.bSTARTBTLE));
    }

    @Test
    public void codeThatIsNotEightDigitsIsRefused() {
        // Seven and nine digits are both refused; the code is the assert's message so a failure
        // names the case.
        for (String code : new String[]{"1234567", "123456789"}) {
            assertFalse(code, typeCode(code).isFinishing());
        }
        assertFalse(SPCredentials.isAuthenticated(app));
        assertFalse(SPCredentials.getBoolForKey(app, SPCredentialKey.bSTARTBTLE));
    }

    @Test
    public void scannedCodeLogsInAndEmptyScanRestartsScanner() throws Exception {
        // Registers an activity with the scan action and default category, so the scan intent that
        // the login screen sends has a target in the shadow package manager.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);

        TypeActivity login = Robolectric.buildActivity(TypeActivity.class).setup().get();
        // The scan menu item starts the scanner for a result, aimed at the scanner's package and
        // carrying the app's prompt text.
        shadowOf(login).clickMenuItem(R.id.action_scan);
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(scanner.getPackageName(), scan.intent.getPackage());
        assertEquals(login.getString(R.string.scaninfo), scan.intent.getStringExtra("PROMPT_MESSAGE"));

        // An OK result without a SCAN_RESULT extra starts the scanner again and leaves the login
        // screen open.
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, new Intent());
        scan = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertFalse(login.isFinishing());

        // From the scanned "SN 8765-4321" only the digits remain, so "87654321" is stored and the
        // login screen closes.
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SN 8765-4321"));
        assertEquals("87654321", SPCredentials.getStringForKey(app, SPCredentialKey.sSERIAL));
        assertTrue(login.isFinishing());
    }

    @Test
    public void deniedLocationKeepsBluetoothOff() {
        // Bluetooth is on and a serial is stored, but the location permission is set to show a
        // rationale, so it counts as not granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        SPCredentials.setStringForKey(app, SPCredentialKey.sSERIAL, "12345678");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The flag is set after setup, and pause and resume run the dashboard's start path again;
        // no LE scan may be registered.
        SPCredentials.setBoolForKey(app, SPCredentialKey.bSTARTBTLE, true);
        controller.pause().resume();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void sideMenuRowsDoTheirJobs() {
        SPCredentials.setStringForKey(app, SPCredentialKey.sSERIAL, "12345678");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the splash intent off the recorded list, so the later getNextStartedActivity calls
        // return the menu's intents.
        shadowOf(main).getNextStartedActivity();
        ListView menu = (ListView) main.findViewById(R.id.mainMenuListView);

        // The drawer slides in with an animation, so 200 ms of idling passes before the menu is
        // checked for being enabled and the slide layout for a shift to the left.
        shadowOf(main).clickMenuItem(R.id.action_drawer);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(menu.isEnabled());
        assertTrue(main.findViewById(R.id.mainSlideLayout).getTranslationX() < 0);
        // Four rows, with the contact row at index 3.
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(main.getString(R.string.menucontact), ((TextView) menu.getAdapter().getView(3, null, menu)).getText().toString());

        // Row 1 toggles demo mode on the singleton; its background is white while the demo runs
        // and the accent color once it is off.
        menu.performItemClick(null, 1, 0);
        assertTrue(SPBluetooth.INSTANCE(app).isInDemoMode);
        assertEquals(Color.WHITE, ((ColorDrawable) menu.getAdapter().getView(1, null, menu).getBackground()).getColor());
        menu.performItemClick(null, 1, 0);
        assertFalse(SPBluetooth.INSTANCE(app).isInDemoMode);
        assertEquals(main.getColor(R.color.colorAccent), ((ColorDrawable) menu.getAdapter().getView(1, null, menu).getBackground()).getColor());

        // Row 2 opens the shop page in a viewer intent.
        menu.performItemClick(null, 2, 0);
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(Uri.parse("https://shop.example/index.php?route=product/shop"), shop.getData());

        // Row 3 wraps a mail intent in a chooser; the subject is the app's message subject.
        menu.performItemClick(null, 3, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.messagesubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Row 0 logs out: the serial is removed, so isAuthenticated turns false, and the login
        // screen opens.
        menu.performItemClick(null, 0, 0);
        assertFalse(SPCredentials.isAuthenticated(app));
        assertEquals(TypeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void modeScreenCountsAndOpensTimer() {
        SetTimerActivity modes = Robolectric.buildActivity(SetTimerActivity.class).setup().get();
        TextView count = (TextView) modes.findViewById(R.id.rpmTextView);
        // Minus at 0 leaves the count at 0; two pluses and one minus give 1.
        modes.findViewById(R.id.minusModeButton).performClick();
        assertEquals("0", count.getText().toString());
        modes.findViewById(R.id.plusModeButton).performClick();
        modes.findViewById(R.id.plusModeButton).performClick();
        modes.findViewById(R.id.minusModeButton).performClick();
        assertEquals("1", count.getText().toString());

        // Sport with a count of 1 opens the timer with the count, the mode's name and strength
        // "4", all as strings, and the mode screen closes.
        modes.findViewById(R.id.sportModeButton).performClick();
        Intent timer = shadowOf(modes).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals("1", timer.getStringExtra("timerValue"));
        assertEquals(modes.getString(R.string.sport), timer.getStringExtra("timerMode"));
        assertEquals("4", timer.getStringExtra("timerStrength"));
        assertTrue(modes.isFinishing());
    }

    @Test
    public void zeroCountOrOffSetsModeWithoutTimer() {
        SetTimerActivity modes = Robolectric.buildActivity(SetTimerActivity.class).setup().get();
        // With a count of 0 a mode is set without a timer; the on/off button opens no timer even
        // with a count of 1.
        modes.findViewById(R.id.ecoModeButton).performClick();
        assertTrue(modes.isFinishing());
        assertNull(shadowOf(modes).getNextStartedActivity());

        modes = Robolectric.buildActivity(SetTimerActivity.class).setup().get();
        modes.findViewById(R.id.plusModeButton).performClick();
        modes.findViewById(R.id.onOffModeButton).performClick();
        assertTrue(modes.isFinishing());
        assertNull(shadowOf(modes).getNextStartedActivity());
    }

    @Test
    public void timerDrainsCountsDownAndCloses() {
        // The timer reads its three extras as strings, as the mode screen sends them.
        Intent intent = new Intent(app, TimerActivity.class)
                .putExtra("timerValue", "2").putExtra("timerMode", "Sport").putExtra("timerStrength", "4");
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
        TextView count = (TextView) timer.findViewById(R.id.rpmTextView);
        TextView mode = (TextView) timer.findViewById(R.id.timerModeText);
        CircularProgressBar ring = (CircularProgressBar) timer.findViewById(R.id.progressView);
        Button skip = (Button) timer.findViewById(R.id.skipButton);
        // Sport is drawn in orange: the mode text, the ring and the skip button's border.
        int orange = timer.getColor(R.color.orangeColor);
        assertEquals("Sport", mode.getText().toString());
        assertEquals(orange, mode.getCurrentTextColor());
        assertEquals(orange, ring.getColor());
        assertEquals(R.drawable.button_border_orange, shadowOf(skip.getBackground()).getCreatedFromResId());

        // The ring drains one step per second: 99 after 1 s, and after 99 s in total the count
        // still reads 2.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(99f, ring.getProgress(), 0f);
        ShadowLooper.idleMainLooper(98, TimeUnit.SECONDS);
        assertEquals("2", count.getText().toString());
        // At 100 s one unit has passed, so the count drops to 1 and the ring refills to 100;
        // another 100 s reach 0 and close the timer.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1", count.getText().toString());
        assertEquals(100f, ring.getProgress(), 0f);
        assertFalse(timer.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        assertEquals("0", count.getText().toString());
        assertTrue(timer.isFinishing());

        // After a pause and a resume, 1 s still drains the ring only to 99, so resuming does not
        // start a second tick alongside the first.
        timer = Robolectric.buildActivity(TimerActivity.class, intent).setup().pause().resume().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(99f, ((CircularProgressBar) timer.findViewById(R.id.progressView)).getProgress(), 0f);
        timer.findViewById(R.id.skipButton).performClick();
        assertTrue(timer.isFinishing());
    }

    @Test
    public void credentialsPersistInTheAppPreferences() {
        // With no keys stored, the serial reads null and the flag false, so no one is logged in.
        assertFalse(SPCredentials.isAuthenticated(app));
        assertNull(SPCredentials.getStringForKey(app, SPCredentialKey.sSERIAL));
        assertFalse(SPCredentials.getBoolForKey(app, SPCredentialKey.bSTARTBTLE));

        SPCredentials.setStringForKey(app, SPCredentialKey.sSERIAL, "12345678");
        SPCredentials.setBoolForKey(app, SPCredentialKey.bSTARTBTLE, true);
        assertTrue(SPCredentials.isAuthenticated(app));
        // Values are stored in the default preferences under the enum constants' names.
        assertEquals("12345678", PreferenceManager.getDefaultSharedPreferences(app).getString("sSERIAL", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bSTARTBTLE", false));

        // Removing the serial logs the user out again.
        SPCredentials.removeKey(app, SPCredentialKey.sSERIAL);
        assertFalse(SPCredentials.isAuthenticated(app));
        assertNull(SPCredentials.getStringForKey(app, SPCredentialKey.sSERIAL));
    }

    @Test
    public void lookupNamesKnownUuids() {
        // A known UUID maps to its name; an unlisted one returns the fallback that was passed in.
        assertEquals("Engine Speed", SampleGattAttributes.lookup(SampleGattAttributes.ENGINE_SPEED, "Unknown"));
        assertEquals("Unknown", SampleGattAttributes.lookup("00000000-0000-1000-8000-00805f9b34fb", "Unknown"));
    }
}
