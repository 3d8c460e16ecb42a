/*
 * Tests GattManager's queue of GATT operations on Robolectric's Bluetooth shadows. sensor() queues
 * a set-notification operation for a device, after which the manager has opened a gatt for it.
 * connect() offers the force service on that gatt and reports a successful connection, which lets
 * the operation write the client descriptor. The second test shows operations run one at a time,
 * since a later device gets its gatt only after the earlier operation is done, and the third
 * follows a characteristic change from the gatt callback to a listener registered by
 * characteristic UUID.
 */
package com.lorsavex.ems.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.lorsavex.ems.bluetooth.operations.GattSetNotificationOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GattManagerTest {

    /**
     * JUnit builds a new test object for each test, so each test gets its own manager and queue.
     */
    private final GattManager manager = new GattManager(RuntimeEnvironment.getApplication());

    private BluetoothDevice sensor(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The operation targets the force measure characteristic and its CLIENT_UUID descriptor.
        manager.queue(new GattSetNotificationOperation(device, GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
        return device;
    }

    /** The sensor's force service, as its gatt discovers it. */
    private BluetoothGattCharacteristic offerForceService(BluetoothGatt gatt, boolean notifies) {
        BluetoothGattService service = new BluetoothGattService(GattManager.FORCE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The notify property plus the client descriptor is what the notification operation needs
        // to find.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattManager.CLIENT_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Discovery after connecting returns this service.
        shadowOf(gatt).addDiscoverableService(service);
        if (notifies) {
            // Without this the shadow refuses setCharacteristicNotification, which is how a sensor
            // that won't notify is played here.
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        return characteristic;
    }

    private BluetoothGatt connect(BluetoothDevice device, boolean notifies) {
        // The manager has already opened this gatt when the operation was queued, so get(0) is
        // that connection.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        offerForceService(gatt, notifies);
        // The success callback is what lets the manager go on to discovery and then the queued
        // operation.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    @Test
    public void notificationsAreEnabledOnTheSensor() {
        BluetoothGatt gatt = connect(sensor("00:11:22:33:44:01"), true);

        // The descriptor write carried ENABLE_NOTIFICATION_VALUE, and the descriptor on the
        // discovered characteristic holds it.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getService(GattManager.FORCE_SERVICE_UUID)
                .getCharacteristic(GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID).getDescriptor(GattManager.CLIENT_UUID).getValue());
    }

    @Test
    public void operationsRunOneAtATimeAndARefusingSensorIsPassedOver() {
        BluetoothDevice first = sensor("00:11:22:33:44:01");
        BluetoothDevice second = sensor("00:11:22:33:44:02");
        // The second operation waits: its device has no gatt while the first is pending.
        assertTrue(shadowOf(second).getBluetoothGatts().isEmpty());

        BluetoothGatt gatt = connect(first, false);

        // The refusing sensor gets no descriptor write, yet the queue moves on and opens the
        // second device's gatt.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(1, shadowOf(second).getBluetoothGatts().size());
    }

    @Test
    public void aCharacteristicChangeReachesItsListenersWithTheSensorAddress() {
        BluetoothGatt gatt = connect(sensor("00:11:22:33:44:01"), true);
        final ArrayList<String> received = new ArrayList<>();
        // Listeners are registered per characteristic UUID and get the sensor's address with each
        // change.
        manager.addCharacteristicChangeListener(GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, new CharacteristicChangeListener() {
            @Override
            public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
                received.add(address + " " + characteristic.getValue()[0] + "," + characteristic.getValue()[1]);
            }
        });

        BluetoothGattCharacteristic characteristic = gatt.getService(GattManager.FORCE_SERVICE_UUID).getCharacteristic(GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID);
        // The signed bytes 0x34 and 0x12 print as 52 and 18.
        characteristic.setValue(new byte[]{0x34, 0x12});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        // Zeroing the value after the callback and before the main looper runs checks that the
        // listener sees the bytes of the change itself.
        characteristic.setValue(new byte[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[00:11:22:33:44:01 52,18]", received.toString());
    }
}
