package de.drarerix.spa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * The link to the tuning box over Bluetooth LE. It finds the box whose name holds the stored
 * serial, subscribes to its engine data and tuning strength, hands every update to the delegate
 * set last, writes the tuning strength, and in demo mode generates the same data without a box.
 */
public class SPBluetooth {

    public interface SPBluetoothDelegate {
        void bluetoothDidUpdateValues(JSONObject valueDict);

        void bluetoothDidUpdateConnection(Boolean isOnline);
    }

    /**
     * Every key in the value dictionaries is this prefix plus a name from SUBSCRIPTIONS, for
     * example EXTRA_DATA + "ENGINE_SPEED". Readers of the dictionary must build keys the same way.
     */
    private static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA_";
    /**
     * 80 steps of 250 ms make one rise and fall of the demo in 20 seconds.
     */
    private static final long DEMO_INTERVAL = 250;
    private static final int DEMO_STEPS = 80;

    /**
     * Service, characteristic and key name of each value that the box notifies.
     */
    private static final String[][] SUBSCRIPTIONS = {
            {SampleGattAttributes.ENGINE_DATA_SERVICE, SampleGattAttributes.ENGINE_SPEED, "ENGINE_SPEED"},
            {SampleGattAttributes.ENGINE_DATA_SERVICE, SampleGattAttributes.TUNING_BOOST, "TUNING_BOOST"},
            {SampleGattAttributes.ENGINE_DATA_SERVICE, SampleGattAttributes.TUNING_RAIL, "TUNING_RAIL"},
            {SampleGattAttributes.REMOTE_CONTROL_SERVICE, SampleGattAttributes.TUNING_STRENGTH, "TUNING_STRENGTH"}
    };

    /**
     * There is one link per process. The tests set this back to null so that no connection or scan
     * state carries over into the next test.
     */
    private static SPBluetooth instance;

    public boolean isInDemoMode = false;

    private final Context context;
    /**
     * Delegate calls and demo ticks all run on the main looper, so `values` and the delegate are
     * only used there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the CCC descriptors still waiting to be written. It is emptied on disconnect so that a
     * new link never writes descriptors of the old one.
     */
    private final Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();
    /**
     * Keeps the last value of every key, so each update carries all values. It is replaced by an
     * empty object when the link goes offline.
     */
    private JSONObject values = new JSONObject();
    private SPBluetoothDelegate delegate;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic tuningStrengthCharacteristic;
    /**
     * Keeps a second startLeScan from running. It also makes connect ignore scan results that
     * arrive after the scan was stopped.
     */
    private boolean isScanning = false;
    private int demoStrength = 0;
    private int demoStep = 0;

    public static synchronized SPBluetooth INSTANCE(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds on to no Activity.
            instance = new SPBluetooth(context.getApplicationContext());
        }
        return instance;
    }

    private SPBluetooth(Context context) {
        this.context = context;
    }

    /**
     * The delegate gets all updates from now on. Without a box connected or looked for, the scan
     * for it starts.
     */
    public synchronized void setDelegate(SPBluetoothDelegate delegate) {
        this.delegate = delegate;
        // The adapter is null on devices without Bluetooth, and then no scan starts.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothGatt == null && !isScanning && bluetoothAdapter != null) {
            // startLeScan returns false when the scan cannot start. The flag then stays false, so
            // the next setDelegate tries again.
            isScanning = bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    /**
     * Writes the strength (0, 2, 4 or 6) to the box as text; in demo mode it becomes the demo's
     * strength.
     */
    public synchronized void setTuningStrength(int strength) {
        // Demo mode takes precedence: nothing is written to a connected box while the demo runs.
        if (isInDemoMode) {
            demoStrength = strength;
        } else if (bluetoothGatt != null && tuningStrengthCharacteristic != null) {
            // Strength 2 goes out as the single byte of "2", not as a binary number.
            tuningStrengthCharacteristic.setValue(String.valueOf(strength));
            bluetoothGatt.writeCharacteristic(tuningStrengthCharacteristic);
        }
    }

    public void startDemoMode() {
        isInDemoMode = true;
        // Removing the pending tick first means a second start does not run two tick chains at
        // once.
        mainHandler.removeCallbacks(demoRunnable);
        mainHandler.post(demoRunnable);
    }

    public void stopDemoMode() {
        isInDemoMode = false;
        mainHandler.removeCallbacks(demoRunnable);
    }

    private synchronized void connect(BluetoothDevice device) {
        String serial = SPCredentials.getStringForKey(context, SPCredentialKey.sSERIAL);
        String name = device.getName();
        // The box name "SPA-12345678" matches the serial "12345678", while "SPA-87654321" does
        // not. Without a stored serial, nothing is connected.
        if (isScanning && serial != null && name != null && name.contains(serial)) {
            bluetoothAdapter.stopLeScan(scanCallback);
            isScanning = false;
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        }
    }

    private synchronized void disconnected(BluetoothGatt gatt) {
        // The closed client is dropped. A new one comes from the next scan, which setDelegate
        // starts once bluetoothGatt is null.
        gatt.close();
        bluetoothGatt = null;
        tuningStrengthCharacteristic = null;
        descriptorQueue.clear();
    }

    /**
     * Turns on the notifications of the box's values. The descriptors are written one at a time,
     * the next after onDescriptorWrite, since Android runs one GATT operation at once.
     */
    private synchronized void subscribe(BluetoothGatt gatt) {
        for (String[] subscription : SUBSCRIPTIONS) {
            BluetoothGattService service = gatt.getService(UUID.fromString(subscription[0]));
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(subscription[1]));
            if (characteristic != null) {
                if (subscription[1].equals(SampleGattAttributes.TUNING_STRENGTH)) {
                    tuningStrengthCharacteristic = characteristic;
                }
                // A characteristic without a CCC descriptor still gets notifications turned on
                // locally, but no descriptor write is queued for it.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    descriptorQueue.add(descriptor);
                }
            }
        }
        // Only the first write starts here; onDescriptorWrite sends the rest. An empty queue
        // writes nothing.
        writeNextDescriptor(gatt);
    }

    private synchronized void writeNextDescriptor(BluetoothGatt gatt) {
        BluetoothGattDescriptor descriptor = descriptorQueue.poll();
        if (descriptor != null) {
            gatt.writeDescriptor(descriptor);
        }
    }

    // The screens touch their views, so every update reaches the delegate on the main thread.
    private void postConnection(final boolean isOnline) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Going offline clears the stored values, so the next connection does not show old
                // numbers.
                if (!isOnline) {
                    values = new JSONObject();
                }
                if (delegate != null) {
                    delegate.bluetoothDidUpdateConnection(isOnline);
                }
            }
        });
    }

    /**
     * All values of the link travel together, so the strength reaches the dashboard with boost
     * and rail.
     */
    private void postValue(final String name, final String value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    values.put(EXTRA_DATA + name, value);
                } catch (JSONException e) {
                    // When a value fails to be stored, the delegate still gets the values already
                    // held.
                    e.printStackTrace();
                }
                if (delegate != null) {
                    delegate.bluetoothDidUpdateValues(values);
                }
            }
        });
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            connect(device);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Online is reported before the services are discovered, so the first values come
                // later.
                postConnection(true);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // State is cleaned up before offline is posted, so a delegate that reacts by
                // calling setDelegate can start a new scan.
                disconnected(gatt);
                postConnection(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, nothing is subscribed and discovery is not tried again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                subscribe(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The next descriptor is sent whatever the status is, so one failed write does not
            // stall the others.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            for (String[] subscription : SUBSCRIPTIONS) {
                if (subscription[1].equals(uuid)) {
                    // Values arrive as text from offset 0, such as "4500" or "50,5".
                    postValue(subscription[2], characteristic.getStringValue(0));
                }
            }
        }
    };

    /**
     * Demo data in the box's own format: the engine speed rises from 800 to 8800 rpm and falls
     * again, boost and rail follow it with comma decimals (at most 100, so times 3 they fit the
     * bars), and the strength is the one last set.
     */
    private final Runnable demoRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: demoStep 50 gives step 50, level 30 and share 0.75. That shows 6800 rpm,
            // boost "75,0" and rail "65,0". The count goes on after a stop, so a restart continues
            // from where the demo was.
            int step = demoStep++ % DEMO_STEPS;
            // Level rises from 0 at step 0 to 40 at step 40, then falls back to 1 at step 79.
            int level = step < DEMO_STEPS / 2 ? step : DEMO_STEPS - step;
            float share = level / (DEMO_STEPS / 2f);
            JSONObject demoValues = new JSONObject();
            try {
                demoValues.put(EXTRA_DATA + "ENGINE_SPEED", String.valueOf(800 + level * 200));
                // The German locale writes a comma as the decimal mark, matching the box's format.
                demoValues.put(EXTRA_DATA + "TUNING_BOOST", String.format(Locale.GERMANY, "%.1f", share * 100));
                demoValues.put(EXTRA_DATA + "TUNING_RAIL", String.format(Locale.GERMANY, "%.1f", 20 + share * 60));
                demoValues.put(EXTRA_DATA + "TUNING_STRENGTH", String.valueOf(demoStrength));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each tick sends a fresh dictionary, not the link's `values`.
            if (delegate != null) {
                delegate.bluetoothDidUpdateValues(demoValues);
            }
            // The tick schedules the next one itself; only stopDemoMode breaks this chain.
            mainHandler.postDelayed(this, DEMO_INTERVAL);
        }
    };
}
