/*
 * Runs as one queued step on a gatt whose services are discovered. It looks up the service,
 * characteristic and descriptor by UUID, turns notifications on locally, then writes the enable
 * value to the descriptor. Any missing piece or refused call returns false, so the queue moves on.
 * A write that did start keeps the queue waiting, since waitsForDescriptorWrite always answers
 * true.
 */
package com.lorsavex.ems.bluetooth.operations;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Enables the notifications of a characteristic: locally on the gatt, then on the sensor by
 * writing its client configuration descriptor.
 */
public class GattSetNotificationOperation extends GattOperation {

    private UUID serviceUuid;
    private UUID characteristicUuid;
    private UUID descriptorUuid;

    public GattSetNotificationOperation(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        super(device);
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.descriptorUuid = descriptorUuid;
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        // A missing service short-circuits to null, so a sensor without the service fails the same
        // way as one without the characteristic.
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The result only says whether the write was started; its completion comes later through
        // the descriptor-write callback.
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public boolean waitsForDescriptorWrite() {
        return true;
    }
}
