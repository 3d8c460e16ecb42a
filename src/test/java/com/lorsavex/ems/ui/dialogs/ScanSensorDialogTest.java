/*
 * Robolectric tests for ScanSensorDialog, which runs a BLE scan for a vest and hands the chosen
 * sensor, or null, to its listener. The setup enables the shadow adapter and starts
 * MainLocalActivity. It grants scan and connect permissions unless the test name starts with
 * "without", shows the dialog, and records every handed sensor in handed. The tests cover tapping
 * a found sensor, a scan that finds nothing and missing permissions. Each checks that the listener
 * is called once and that no scan callback is left registered.
 */
package com.lorsavex.ems.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.ui.local.MainLocalActivity;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScanSensorDialogTest {

    /**
     * TestName lets the shared setup choose, by the running method's name, whether to grant
     * permissions.
     */
    @Rule
    public TestName name = new TestName();
    private MainLocalActivity activity;
    /**
     * The vest the dialog is shown for; the first test also stores the chosen sensor on it and
     * saves it.
     */
    private final Device device = new Device("uid1", "Vest 1", "Vest 1", 100, true);
    /**
     * Every value the listener receives is kept in order, so its size proves how many times the
     * listener was called.
     */
    private final ArrayList<BluetoothDevice> handed = new ArrayList<>();

    @Before
    public void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(MainLocalActivity.class).setup().get();
        if (!name.getMethodName().startsWith("without")) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        }
        ScanSensorDialog.show(activity, device, new ScanSensorDialog.OnSensorListener() {
            @Override
            public void onSensor(Device device, BluetoothDevice sensor) {
                handed.add(sensor);
            }
        });
        // Idling shows the dialog and lets it register its scan callback, which the tap test then
        // reads from the shadow scanner.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScanSensorDialog dialog() {
        return (ScanSensorDialog) activity.getSupportFragmentManager().findFragmentByTag(ScanSensorDialog.class.getSimpleName());
    }

    @Test
    public void aTappedSensorIsHandedOnAndKeptOnTheDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A result for one address, with no scan record and an RSSI of -50.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:01"), null, -50, 0);
        // The callback the dialog registered with the scanner; feeding it results stands in for
        // real advertisements.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // The same device reported twice still yields a single list entry.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        shadowOf(Looper.getMainLooper()).idle();

        // The list is the first child of the AlertDialog's custom frame.
        RecyclerView list = (RecyclerView) ((ViewGroup) dialog().getDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, handed.size());
        assertEquals("00:11:22:33:44:01", handed.get(0).getAddress());
        // After the tap the dialog is gone from the fragment manager, and the scan callback is
        // unregistered.
        assertNull(dialog());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Stored on the vest, the sensor survives saving and reloading it.
        device.setDeviceBle(handed.get(0));
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(device);
        // Saving and reloading through PreferencesManagerLocal keeps the sensor's address on the
        // stored device.
        PreferencesManagerLocal.getInstance(activity).saveDevices(devices);
        assertEquals("00:11:22:33:44:01", PreferencesManagerLocal.getInstance(activity).getAllDevices().get(0).getDeviceBle().getAddress());
    }

    @Test
    public void aScanThatFindsNothingHandsNull() {
        // Ten seconds of looper time with no results ends the scan, and the listener receives null
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(1, handed.size());
        assertNull(handed.get(0));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void withoutThePermissionsItAsksForThemAndHandsNull() {
        // Without permissions the dialog requests BLUETOOTH_SCAN first, hands null and never
        // registers a scan.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, handed.size());
        assertNull(handed.get(0));
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
