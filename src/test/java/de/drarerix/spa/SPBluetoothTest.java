/*
 * Robolectric tests that put the dashboard and the mode screen on a simulated box through the
 * Bluetooth shadows. A shared setup logs in, grants location and turns the adapter on, so the
 * dashboard's resume registers one LE scan; helpers then feed devices to that scan, build the
 * box's two services and four characteristics, and push notifications through the GATT callback.
 * Since SPBluetooth posts every update to the main looper, each step idles that looper before the
 * asserts read the views.
 */
package de.drarerix.spa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The dashboard and the mode screen with Robolectric's Bluetooth shadows as the radio and the box.
 */
@RunWith(RobolectricTestRunner.class)
public class SPBluetoothTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The box's characteristics by UUID string, so notify can set a value on the same object that
     * SPBluetooth subscribed to.
     */
    private final Map<String, BluetoothGattCharacteristic> box = new HashMap<>();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Logged in, location granted and Bluetooth on: the app starts, the splash closes and the
     * dashboard registers with SPBluetooth.
     */
    @Before
    public void startLoggedIn() {
        // The permission, the adapter and the serial are all set before the dashboard is built,
        // because its start path reads them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        SPCredentials.setStringForKey(app, SPCredentialKey.sSERIAL, "12345678");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The dashboard is paused while the splash it started runs its 1800 ms and stores the
        // start flag, then resumed, so resume runs with that flag set.
        controller.pause();
        Robolectric.buildActivity(LaunchActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        controller.resume();
    }

    @After
    public void forgetTheLink() {
        // Dropping the singleton ends its link and delegate, so no test sees the previous test's
        // connection.
        ReflectionHelpers.setStaticField(SPBluetooth.class, "instance", null);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Hands the device to the only registered scan callback, which runs SPBluetooth.connect; a
        // name is matched only if it contains the stored serial.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        return device;
    }

    private BluetoothGatt connectBox() {
        // "SPA-87654321" lacks the serial "12345678", so no GATT is opened for it and the scan
        // keeps running.
        BluetoothDevice stranger = device("00:11:22:33:44:55", "SPA-87654321");
        assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());
        // The matching name stops the scan, which leaves no callbacks, and opens one GATT on that
        // device.
        BluetoothDevice device = device("00:11:22:33:44:66", "SPA-12345678");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        BluetoothGattService engine = new BluetoothGattService(UUID.fromString(SampleGattAttributes.ENGINE_DATA_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService remote = new BluetoothGattService(UUID.fromString(SampleGattAttributes.REMOTE_CONTROL_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{SampleGattAttributes.ENGINE_SPEED, SampleGattAttributes.TUNING_BOOST, SampleGattAttributes.TUNING_RAIL, SampleGattAttributes.TUNING_STRENGTH}) {
            // Every characteristic has a client configuration descriptor, which subscribe needs
            // before it queues a notification write.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
            (uuid.equals(SampleGattAttributes.TUNING_STRENGTH) ? remote : engine).addCharacteristic(characteristic);
            // Lets the shadow accept setCharacteristicNotification for this characteristic.
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
            box.put(uuid, characteristic);
        }
        shadowOf(gatt).addDiscoverableService(engine);
        shadowOf(gatt).addDiscoverableService(remote);
        // The connection callback reports online and starts service discovery, whose callback runs
        // subscribe; idling the looper delivers the posted connection update.
        shadowOf(gatt).notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
        // subscribe sets the enable value on each descriptor before queuing it, so this loop
        // proves that all four characteristics were found and subscribed.
        for (BluetoothGattCharacteristic characteristic : box.values()) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG)).getValue());
        }
        return gatt;
    }

    /**
     * Calls onCharacteristicChanged directly; SPBluetooth reads the value back with
     * getStringValue(0) and posts it, so the caller must idle the looper.
     */
    private void notify(BluetoothGatt gatt, String uuid, String value) {
        box.get(uuid).setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, box.get(uuid));
    }

    /**
     * The filter that the logo is expected to carry, built with the same color and mode, so
     * assertEquals can compare the two.
     */
    private PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(main.getColor(color), PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void dashboardShowsTheBoxData() {
        BluetoothGatt gatt = connectBox();
        // Once online, the logo is tinted in the accent color.
        assertEquals(tint(R.color.colorAccent), ((ImageView) main.findViewById(R.id.logoImage)).getDrawable().getColorFilter());

        // Values arrive one at a time, but each post carries all values received so far, so the
        // strength and the engine data reach the dashboard together.
        notify(gatt, SampleGattAttributes.TUNING_STRENGTH, "6");
        notify(gatt, SampleGattAttributes.ENGINE_SPEED, "4500");
        notify(gatt, SampleGattAttributes.TUNING_BOOST, "50,5");
        notify(gatt, SampleGattAttributes.TUNING_RAIL, "40");
        ShadowLooper.idleMainLooper();
        CircularProgressBar gauge = (CircularProgressBar) main.findViewById(R.id.progressView);
        // Strength 6 puts the gauge at 50 in the accent color; the bars get three times their
        // value: 40 gives 120 and "50,5", with its comma decimal, gives 152.
        assertEquals(50f, gauge.getProgress(), 0.01f);
        assertEquals(main.getColor(R.color.colorAccent), gauge.getColor());
        assertEquals("4500", ((TextView) main.findViewById(R.id.rpmTextView)).getText().toString());
        assertEquals(152, ((ProgressBar) main.findViewById(R.id.boostProgressView)).getProgress());
        assertEquals(120, ((ProgressBar) main.findViewById(R.id.railProgressView)).getProgress());

        // Empty speed and boost values must not stop the update: the rail value sent after them
        // still moves its bar to 150.
        notify(gatt, SampleGattAttributes.ENGINE_SPEED, "");
        notify(gatt, SampleGattAttributes.TUNING_BOOST, "");
        notify(gatt, SampleGattAttributes.TUNING_RAIL, "50");
        ShadowLooper.idleMainLooper();
        assertEquals(150, ((ProgressBar) main.findViewById(R.id.railProgressView)).getProgress());
    }

    @Test
    public void disconnectReportsOfflineAndScansAgain() {
        BluetoothGatt gatt = connectBox();
        // Disconnecting closes and forgets the GATT and posts offline, which clears the values and
        // turns the logo white.
        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:66");
        ShadowLooper.idleMainLooper();
        assertEquals(tint(android.R.color.white), ((ImageView) main.findViewById(R.id.logoImage)).getDrawable().getColorFilter());
        assertTrue(shadowOf(gatt).isClosed());

        // With no GATT and no scan running, the next resume starts exactly one new scan.
        controller.pause().resume();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void demoModeMovesTheDashboardUntilSwitchedOff() {
        ListView menu = (ListView) main.findViewById(R.id.mainMenuListView);
        TextView rpm = (TextView) main.findViewById(R.id.rpmTextView);
        // Row 1 starts the demo; its first run is posted, so idling shows step 0 at 800 rpm.
        menu.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("800", rpm.getText().toString());
        // One 250 ms interval later step 1 gives 800 + 1 × 200 = 1000 rpm, and the gauge is
        // expected at 1000 / 90.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals("1000", rpm.getText().toString());
        assertEquals(1000 / 90f, ((CircularProgressBar) main.findViewById(R.id.progressView)).getProgress(), 0.01f);

        // The mode screen is picked while the dashboard is paused; in demo mode the choice only
        // becomes the demo's strength, and the next 250 ms tick reports it, so the gauge turns
        // orange after sport.
        controller.pause();
        SetTimerActivity modes = Robolectric.buildActivity(SetTimerActivity.class).setup().get();
        modes.findViewById(R.id.sportModeButton).performClick();
        controller.resume();
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals(main.getColor(R.color.orangeColor), ((CircularProgressBar) main.findViewById(R.id.progressView)).getColor());

        // The second click stops the demo, so one more second leaves the speed text unchanged.
        menu.performItemClick(null, 1, 0);
        String stopped = rpm.getText().toString();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(stopped, rpm.getText().toString());
    }

    @Test
    public void modeScreenWritesStrengthAndFillsCurrentMode() {
        BluetoothGatt gatt = connectBox();
        // The mode button starts SetTimerActivity, which becomes the delegate once set up.
        main.findViewById(R.id.changeModeButton).performClick();
        controller.pause();
        SetTimerActivity modes = Robolectric.buildActivity(SetTimerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The box's strength 4 reaches the mode screen, which fills the sport button and leaves
        // eco with only a border.
        notify(gatt, SampleGattAttributes.TUNING_STRENGTH, "4");
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.button_filled_orange, shadowOf(modes.findViewById(R.id.sportModeButton).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.button_border_green, shadowOf(modes.findViewById(R.id.ecoModeButton).getBackground()).getCreatedFromResId());

        // Eco writes its strength to the characteristic as the text "2", and with a count of 0 no
        // timer opens.
        modes.findViewById(R.id.ecoModeButton).performClick();
        assertArrayEquals("2".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertNull(shadowOf(modes).getNextStartedActivity());
    }
}
