/*
 * Keeps a FIFO of GATT operations with at most one current, so BLE calls that must not overlap run
 * one after another. queue adds an operation and starts it when the manager is idle. next takes
 * the head and either runs it on the cached gatt for its device address or connects, in which case
 * onServicesDiscovered runs it. An operation that fails to start, or that doesn't wait, advances
 * the queue at once; otherwise onDescriptorWrite advances it. Notifications are copied and fanned
 * out on the main thread to the listeners registered for their characteristic UUID.
 */
package com.lorsavex.ems.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorsavex.ems.bluetooth.operations.GattOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Runs GATT operations one at a time on the BLE force sensors, connecting to each sensor (and
 * discovering its services) the first time an operation needs it. Characteristic changes reach
 * their listeners on the main thread.
 */
public class GattManager {

    public static final UUID FORCE_SERVICE_UUID = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID FORCE_MEASURE_CHARACTERISTIC_UUID = UUID.fromString("a3c87501-8ed3-4bdf-8a39-a01bebede295");
    /**
     * The standard Bluetooth client characteristic configuration descriptor, the one written to
     * turn a characteristic's notifications on.
     */
    public static final UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending operations in arrival order; current is the one running and is null when idle. Both
     * change only under the manager's lock.
     */
    private LinkedList<GattOperation> queue = new LinkedList<>();
    private GattOperation current;
    /**
     * One open gatt per device address. An entry is removed on disconnect, so the next operation
     * for that sensor connects again.
     */
    private HashMap<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Not synchronized: it is read in the runnable posted to the main looper, and
     * addCharacteristicChangeListener is documented to run on the main thread.
     */
    private HashMap<UUID, ArrayList<CharacteristicChangeListener>> listeners = new HashMap<>();

    private BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (GattManager.this) {
                    String address = gatt.getDevice().getAddress();
                    // Removes the entry only when it is this same gatt, so a late callback from an
                    // old connection can't evict a newer one for the same address.
                    if (gatts.get(address) == gatt) {
                        gatts.remove(address);
                    }
                    gatt.close();
                    // The operation waiting on this sensor is dropped.
                    if (current != null && current.getDevice().getAddress().equals(address)) {
                        next();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (GattManager.this) {
                // A discovery for a sensor other than the current operation's is ignored. That
                // gatt is already cached, so a later operation for it runs directly from next.
                if (current != null && current.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                    execute(gatt);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status isn't checked; any descriptor write completes the current operation and
            // starts the next.
            next();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String address = gatt.getDevice().getAddress();
            // The stack reuses the characteristic for the next value, so the listeners get a copy.
            final BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            value.setValue(characteristic.getValue());
            // Delivery is posted to the main looper, so listeners run on the main thread whichever
            // binder thread raised the change.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<CharacteristicChangeListener> list = listeners.get(value.getUuid());
                    if (list != null) {
                        for (CharacteristicChangeListener listener : list) {
                            listener.onCharacteristicChanged(address, value);
                        }
                    }
                }
            });
        }
    };

    public GattManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void queue(GattOperation operation) {
        queue.add(operation);
        // When an operation is running, the new one waits; the running one advances the queue when
        // it ends.
        if (current == null) {
            next();
        }
    }

    /**
     * Example: with A and B both for sensor S and no gatt cached, A connects and is stored.
     * Discovery runs A, which writes a descriptor and waits. onDescriptorWrite then calls next,
     * and B finds the cached gatt and runs at once.
     */
    private synchronized void next() {
        current = queue.poll();
        if (current == null) {
            return;
        }
        String address = current.getDevice().getAddress();
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            execute(gatt);
        } else if ((gatt = current.getDevice().connectGatt(context, false, callback)) != null) {
            // The operation runs once the services are discovered.
            gatts.put(address, gatt);
        } else {
            // connectGatt returned null, so this operation is dropped and the following one is
            // tried, recursively, until one starts or the queue is empty.
            next();
        }
    }

    /**
     * Always reached with the lock held, from next or from a synchronized callback block, so
     * current can't change underneath it.
     */
    private void execute(BluetoothGatt gatt) {
        GattOperation operation = current;
        // Only an operation that started and waits for a descriptor write stays current; its
        // completion arrives through onDescriptorWrite.
        if (!operation.execute(gatt) || !operation.waitsForDescriptorWrite()) {
            next();
        }
    }

    /**
     * Called on the main thread, where the changes are delivered.
     */
    public void addCharacteristicChangeListener(UUID characteristicUuid, CharacteristicChangeListener listener) {
        if (!listeners.containsKey(characteristicUuid)) {
            listeners.put(characteristicUuid, new ArrayList<CharacteristicChangeListener>());
        }
        listeners.get(characteristicUuid).add(listener);
    }

    public synchronized void disconnectAll() {
        queue.clear();
        current = null;
        // The gatts are copied and the map emptied before closing. A later disconnect callback
        // then finds no entry to remove and no current operation to drop.
        ArrayList<BluetoothGatt> all = new ArrayList<>(gatts.values());
        gatts.clear();
        for (BluetoothGatt gatt : all) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
