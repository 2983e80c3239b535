/*
 * Updates one Nordic device's firmware over Android BLE GATT and reports each step through
 * innerCallback. conn2App connects in application mode, and appCallback finds the DFU service,
 * reads its version characteristic, enables control-point notifications and writes the start
 * command. The following link drop is taken as the switch to bootloader, and conn2Bootloader
 * connects to the address from formatMac. The bootLoader callback repeats discovery and setup;
 * from then on handWriteCallback picks each next write from the static writeType, while handNotify
 * answers control-point notifications to send parameters, validate and activate, and the final
 * result is reported from the disconnect events, with otaSuccesss deciding between success and
 * failure.
 */
package com.ixmedex.sdk.ibeacon.ota.nordic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import com.ixmedex.sdk.ibeacon.data.ConnState;
import com.ixmedex.sdk.ibeacon.util.Logger;

import java.util.Locale;

/**
 * 功能：对Nordic的OTA升级辅助类
 *
 */

class OTAImpl extends OTAInitializer {
    private static final int NumberOfpackets = 12;
    /**
     * Step markers stored in writeType before each write, so handWriteCallback knows which write
     * has just completed. The size, validate and reset steps have no case there; after them the
     * chain waits for a notification or a link drop instead.
     */
    private static final byte W_TYPE_DFU_START_COMM = 1;
    private static final byte W_TYPE_DFU_SIZE = 2;
    private static final byte W_TYPE_DFU_IMAGE_PARA_CHECK = 3;
    private static final byte W_TYPE_DFU_INIT_PARDMETER = 4;
    private static final byte W_TYPE_DFU_INIT_PARDMETER_COMPLETE = 5;
    private static final byte W_TYPE_PACKET_RECEIPT_NOTIFY_REQ = 6;
    private static final byte W_TYPE_RECEIVE_FIRMWARE_IMAGE = 7;
    private static final byte W_TYPE_DOWNLOAD_FIRMWARE_FILE = 8;

    private static final byte W_TYPE_VALIDATE_FIRMWARE = 9;
    private static final byte W_TYPE_ACTIVE_AND_RESET=16;
    /**
     * Static, so one value is shared by every OTAImpl instance.
     */
    private static byte writeType ;


    private Context context;
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private String startMac = null;
    /**
     * Set to BOOTLOADER when application-mode discovery finds exactly three services. It decides
     * how appCallback treats writes, notifications and the final drop.
     */
    private Mode deviceMode = Mode.APPLICATION;
    /**
     * Set by whichever callback last ran service discovery; every write and openNotify use these.
     */
    private BluetoothGattCharacteristic pointerCha = null;
    private BluetoothGattCharacteristic packageCha = null;
    private BluetoothGattCharacteristic versionCha = null;


    private BluetoothGatt appGatt;
    private BluetoothGatt bootGatt;

    /**
     * True once the bootloader link is up, so that a later drop is reported as success, failure or
     * stop instead of timeout.
     */
    private boolean hasBootConn = false;
    BluetoothGattCallback bootLoader = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e("debug_status","status_连接状态:" + status + "_bootLoader___" + newState + String.valueOf(this));
            // && binds tighter than ||, so this branch runs on GATT_SUCCESS, or on a disconnect of
            // a link that was up whatever its status.
            if (status == BluetoothGatt.GATT_SUCCESS || hasBootConn && newState == BluetoothGatt.STATE_DISCONNECTED){
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    if (!isStopTask){
                        hasBootConn = true;
                        connState = ConnState.CONNECTED;
                        bootGatt = gatt;
                        try {
                            // Blocks the GATT callback thread for 500 ms before discovery.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        gatt.discoverServices();
                    }else {
                        // A stop requested while connecting is reported once the link exists, and
                        // the link is then dropped and closed.
                        innerCallback.onCode(NordicOTAHelper.InnerCallback.code_stop_task,startMac);
                        disconn(gatt);
                        gatt.close();
                    }
                }else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // hasBootConn tells a dropped live link, whatever its status (success or failure,
                    // decided by otaSuccesss; a stop) from a connection that never came up (timeout).
                    if (hasBootConn){
                        refreshCache(gatt);
                        gatt.close();
                        if(otaSuccesss){
                            innerCallback.onSuccess(startMac);
                        }else if (isStopTask){
                            innerCallback.onCode(NordicOTAHelper.InnerCallback.code_stop_task,startMac);
                        }else {
                            innerCallback.onFailure(startMac);
                        }
                    }else {
                        innerCallback.onCode(NordicOTAHelper.InnerCallback.code_state_timeout,startMac);
                    }
                }
            }else {//status != 0
                // On a failed status, a link that had been up is only cleaned up with no report,
                // while a link that never came up counts the device as failed.
                if (hasBootConn){
                    refreshCache(gatt);
                    gatt.close();
                }else {
                    gatt.close();
                    innerCallback.onFailure(startMac);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            pointerCha = gatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_CONTROL_POINT_UUID);
            packageCha = gatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_PACKET_UUID);
            versionCha = gatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_VERSION);
            // The version is read first. Its read callback then enables notifications, and that
            // descriptor write sends the start command.
            gatt.readCharacteristic(versionCha);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] data = characteristic.getValue();
            StringBuilder sb = new StringBuilder();
            for (byte temp : data) {
                // Logged as hex pairs joined by dashes, e.g. bytes 0x01 and 0x08 become "01-08".
                sb.append(String.format("%02X-",temp&0xff));
            }
            Log.e("debug_read_callback",characteristic.getUuid().toString()+ "___" + status +"____数据是"+sb.deleteCharAt(sb.length()-1).toString());
            openNotify(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // In bootloader mode every write completion advances the transfer.
            handWriteCallback();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            // Returns without sending the start command when the descriptor has no value.
            if (value == null) return;
            writeSstartDFUCommand(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            handNotify(characteristic);
        }


    };

    private boolean otaSuccesss = false;
    private boolean hasAppConn = false;
    private ConnState connState = ConnState.DISCONNECTED;
    private boolean isNordic = false;
    BluetoothGattCallback appCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e("debug_app_status","status_连接状态:" + status + "__app__" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS){
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    if (!isStopTask){
                        connState = ConnState.CONNECTED;
                        hasAppConn = true;
                        appGatt = gatt;
                        // Reported right after connecting, before any check that the device has
                        // the DFU service.
                        innerCallback.onCode(NordicOTAHelper.InnerCallback.code_state_to_bootoader,startMac);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        gatt.discoverServices();
                    }else {
                        innerCallback.onCode(NordicOTAHelper.InnerCallback.code_stop_task,startMac);
                        disconn(gatt);
                    }
                }else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    if (hasAppConn){
                        // connState is DISCONNECTED here after the application-mode write
                        // completes or after disconn/stop. This drop is taken as the switch to
                        // bootloader, and the reconnect happens only if the DFU service was found
                        // and the task was not stopped.
                        if (connState == ConnState.DISCONNECTED){
                            innerCallback.onCode(NordicOTAHelper.InnerCallback.code_state_to_bootoader,startMac);
                            if (isStopTask){
                                innerCallback.onCode(NordicOTAHelper.InnerCallback.code_stop_task,startMac);
                            }else if (isNordic){
                                conn2Bootloader();
                            }
                        }else {
                            // The drop came while connState was still CONNECTED, so neither the
                            // start write, disconn nor stop had marked it. In application mode
                            // that counts as failure, and a device found already in bootloader
                            // mode counts as success.
                            if (deviceMode == Mode.APPLICATION){
                                innerCallback.onFailure(startMac);
                            }else {
                                innerCallback.onSuccess(startMac);
                            }
                        }
                        refreshCache(gatt);
                        gatt.close();
                    }else {
                        Log.e("debug","连接超时————");
                        innerCallback.onCode(NordicOTAHelper.InnerCallback.code_state_timeout,startMac);
                    }


                }
            }else {//status != 0
                // A failed status after a live link is also taken as the switch to bootloader, and
                // the reconnect follows without the isNordic check.
                if (hasAppConn){
                    innerCallback.onCode(NordicOTAHelper.InnerCallback.code_state_to_bootoader,startMac);
                    refreshCache(gatt);
                    gatt.close();
                    conn2Bootloader();
                }else {
                    // The link never came up, so the device is counted as failed.
                    gatt.close();
                    innerCallback.onFailure(startMac);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            int size = gatt.getServices().size();
            Log.e("debug_mode_size",size + "----ser");
            try {
                pointerCha = gatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_CONTROL_POINT_UUID);
                packageCha = gatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_PACKET_UUID);
                versionCha = gatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_VERSION);
                // Exactly three services is taken to mean the device is already in bootloader
                // mode. This link itself then serves as bootGatt, and the transfer runs on it.
                if (size == 3){
                    deviceMode = Mode.BOOTLOADER;
                    bootGatt = gatt;
                }
                gatt.readCharacteristic(versionCha);
                isNordic = true;
            } catch (NullPointerException e) {
                isNordic = false;
                innerCallback.onCode(NordicOTAHelper.InnerCallback.code_not_ok_firmware,startMac);
                disconn(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] data = characteristic.getValue();
            StringBuilder sb = new StringBuilder();
            for (byte temp : data) {
                sb.append(String.format("%02X-",temp&0xff));
            }
            Log.e("debug_app_read_callback",characteristic.getUuid().toString()+ "___" + status +"____数据是"+sb.deleteCharAt(sb.length()-1).toString());
            openNotify(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (deviceMode == Mode.BOOTLOADER) {
                handWriteCallback();
            }else {
                // In application mode the only write is the start command. Marking DISCONNECTED
                // makes the device's following drop count as the switch to bootloader rather than
                // as failure.
                connState = ConnState.DISCONNECTED;
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writeSstartDFUCommand(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications are acted on only when this link is the bootloader.
            if (deviceMode == Mode.BOOTLOADER){
                handNotify(characteristic);
            }

        }


    };

    public OTAImpl(NordicOTAHelper.InnerCallback callback) {
        super(callback);

    }

    public void conn2App(Context context, String startMac) {
        this.startMac = startMac;
        this.context = context;
        BluetoothDevice device = adapter.getRemoteDevice(startMac);
        // autoConnect is false, so the connection is attempted directly. The code_state_conn
        // report follows the request, not the connection.
        device.connectGatt(context, false, appCallback);
        innerCallback.onCode(NordicOTAHelper.InnerCallback.code_state_conn,this.startMac);
    }

    public void conn2Bootloader(){
        // Uses the context stored by conn2App, so conn2App must run first. The bootloader address
        // is derived with formatMac from the application MAC.
        BluetoothDevice device = adapter.getRemoteDevice(formatMac(startMac));
        device.connectGatt(context, false, bootLoader);
        innerCallback.onCode(NordicOTAHelper.InnerCallback.code_state_reconn,startMac);
    }

    /**
     * Firmware goes out at most 20 bytes per packet through this reused buffer.
     */
    private byte[] mBuffer = new byte[20];
    private boolean isStopTask = false;
    private void handNotify(BluetoothGattCharacteristic cha) {
         byte[] data = cha.getValue();
         // Byte 0 of the notification picks the kind: 0x10 carries a request code in byte 1 and its
         // status in byte 2 (1 success), and 0x11 carries a sent-byte count as SINT32 from offset 1.
         // A failed validation ends the link, whose drop then reports the failure.
         switch (data[0]){
             case 0x10:
                 byte req = data[1];
                 switch (req){
                     // Response to the start request: send the image parameter command.
                     case 0x01:
                         writeDFUParameter(bootGatt);
                         break;
                     // Response to the receive-image request after the image has been sent: ask
                     // for validation.
                     case 0x03:
                         writeValidataFirmware();
                         break;
                     case 0x04:
                         if (data[2] != 0x01) {
                             bootGatt.disconnect();
                             break;
                         }
                         innerCallback.onProgress(startMac, "100");
                         writeActiveAndReset();
                         // Set once activate-and-reset is written, so the bootloader drop that
                         // follows reports success.
                         otaSuccesss = true;
                         break;
                     default:
                         break;
                 }
                 break;
             case 0x11:
                 Integer sent = cha.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
                 // Percentage of the image sent: 25600 of 51200 bytes gives 50.00. It is formatted
                 // with Locale.US so the helper's Float.valueOf reads a dot.
                 float rate = ((float) sent * 100)/applicationImageSize;
                 innerCallback.onProgress(startMac, String.format(Locale.US, "%.02f", rate));
                 break;
         }
    }

    private void openNotify(BluetoothGatt gatt) {
        // Enables notifications locally and writes ENABLE_NOTIFICATION_VALUE to the control
        // point's configuration descriptor. The descriptor write callback continues the sequence.
        gatt.setCharacteristicNotification(pointerCha, true);
        BluetoothGattDescriptor descriptor = pointerCha.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void writeSstartDFUCommand(BluetoothGatt gatt) {
        writeType = W_TYPE_DFU_START_COMM;
        pointerCha.setValue(start);
        gatt.writeCharacteristic(pointerCha);

    }

    private void writeImageSize(){
        writeType = W_TYPE_DFU_SIZE;
        // Written to the packet characteristic without response. The 12 bytes hold three
        // little-endian UINT32 fields at offsets 0, 4 and 8: the first two are 0 and the third is
        // applicationImageSize, e.g. 51200.
        packageCha.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        packageCha.setValue(new byte[12]);

        packageCha.setValue(0,BluetoothGattCharacteristic.FORMAT_UINT32,0);
        packageCha.setValue(0,BluetoothGattCharacteristic.FORMAT_UINT32,4);
        packageCha.setValue(applicationImageSize,BluetoothGattCharacteristic.FORMAT_UINT32,8);
        bootGatt.writeCharacteristic(packageCha);
    }

    private void  writeDFUParameter(BluetoothGatt gatt) {
        writeType = W_TYPE_DFU_IMAGE_PARA_CHECK;
        // Control-point writes use the default with-response type, so their write callbacks drive
        // the next step.
        pointerCha.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        pointerCha.setValue(dfu_para_start);
        gatt.writeCharacteristic(pointerCha);
    }

    private void writeValidataFirmware(){
        writeType = W_TYPE_VALIDATE_FIRMWARE;
        pointerCha.setValue(new byte[]{0x04});
        bootGatt.writeCharacteristic(pointerCha);
    }
    private void writeActiveAndReset(){
        writeType=W_TYPE_ACTIVE_AND_RESET;
        pointerCha.setValue(rset);
        bootGatt.writeCharacteristic(pointerCha);
    }

    private void writeDFUInitPard(){
        writeType = W_TYPE_DFU_INIT_PARDMETER;
        byte[] buffer = new byte[20];
        byte[] data;
        try {
            int size;
            // The init data goes out in 20-byte chunks, one per write callback, with the last chunk
            // trimmed, e.g. 50 bytes becomes 20, 20 and 10; then init complete.
            if ((size = initIs.read(buffer, 0, buffer.length)) != -1) {
                if (buffer.length != size) {
                    data = new byte[size];
                    System.arraycopy(buffer, 0, data, 0, size);
                } else {
                    data = buffer;
                }
                // Each chunk's write callback comes back here through W_TYPE_DFU_INIT_PARDMETER
                // for the next chunk. A read error disconnects.
                packageCha.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                packageCha.setValue(data);
                bootGatt.writeCharacteristic(packageCha);
            } else {
                writeINIT_PARA_COMPLETE();
            }
        } catch (Exception e) {
            Log.e("debug_exception", "异常！！！");
            e.printStackTrace();
            bootGatt.disconnect();
        }
    }

    private void writeINIT_PARA_COMPLETE() {
        writeType = W_TYPE_DFU_INIT_PARDMETER_COMPLETE;
        pointerCha.setValue(dfu_init_para_complete);
        bootGatt.writeCharacteristic(pointerCha);
    }
    public void write_PACKET_CRECIPT_NOTITY_REQUEST(){
        writeType = W_TYPE_PACKET_RECEIPT_NOTIFY_REQ;
        // Bytes 1 and 2 of the request become NumberOfpackets (12) and 0.
        dfu_number_of_packets[1] = NumberOfpackets;
        dfu_number_of_packets[2] = 0;
        pointerCha.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        pointerCha.setValue(dfu_number_of_packets);
        bootGatt.writeCharacteristic(pointerCha);
    }
    public void write_RECEIVE_FIRMWARE_IMAGE(){
        writeType = W_TYPE_RECEIVE_FIRMWARE_IMAGE;
        pointerCha.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        pointerCha.setValue(receive_firmware_image);
        bootGatt.writeCharacteristic(pointerCha);
    }

    private void write_FIRMWARE_DATA(){
        writeType = W_TYPE_DOWNLOAD_FIRMWARE_FILE;
        byte[] buffer = mBuffer;
        try {
            // At the end of the stream read returns -1 (this ArchiveInputStream throws
            // NullPointerException instead, taken by the last catch) and nothing is written. The
            // chain then waits for the device's notification. A read error ends the link.
            int size = dataStrem.read(buffer);
            writePacket(buffer, size);
        } catch (java.io.IOException e) {
            bootGatt.disconnect();
        } catch (Exception e) {}
    }

    private void writePacket(byte[] buffer,int size){
        byte[] data;
        if (size <= 0){
            Log.e("debug_data_size","length:"+size );
            return;
        }
        // A short read is copied to an array of exactly size bytes, e.g. 7 of the 20.
        if (buffer.length != size) {
            data = new byte[size];
            System.arraycopy(buffer, 0, data, 0, size);
        } else {
            data = buffer;
        }
        packageCha.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        packageCha.setValue(data);
        bootGatt.writeCharacteristic(packageCha);
    }

    private void handWriteCallback() {
        switch (writeType){
            case W_TYPE_DFU_START_COMM:
                writeImageSize();
                break;
            case W_TYPE_DFU_IMAGE_PARA_CHECK:
                Log.e("debug_w","接下来开始写json配置信息");
                writeDFUInitPard();
                break;
            case W_TYPE_DFU_INIT_PARDMETER:
                writeDFUInitPard();
                break;
            case W_TYPE_DFU_INIT_PARDMETER_COMPLETE:
                write_PACKET_CRECIPT_NOTITY_REQUEST();
                break;
            case W_TYPE_PACKET_RECEIPT_NOTIFY_REQ:
                write_RECEIVE_FIRMWARE_IMAGE();
                break;
            case W_TYPE_RECEIVE_FIRMWARE_IMAGE:
                write_FIRMWARE_DATA();
                break;
            case W_TYPE_DOWNLOAD_FIRMWARE_FILE:
                write_FIRMWARE_DATA();
                break;

        }
    }

    public void disconn(BluetoothGatt gatt) {
        Logger.i("gatt",connState.toString());
        // Disconnects only while CONNECTED and flips the state first, so a repeat call does
        // nothing. The flipped state also steers how appCallback handles the drop.
        if (connState == ConnState.CONNECTED) {
            connState = ConnState.DISCONNECTED;
            Logger.i("gatt","close");
            gatt.disconnect();
        }
    }

    public void stop(){
        // The connect and drop callbacks check this flag and report code_stop_task. If no link is
        // up, only the flag is set, and the next connect callback reports the stop.
        isStopTask = true;
        if (connState == ConnState.CONNECTED) {
            connState = ConnState.DISCONNECTED;
            if (appGatt != null){
                appGatt.disconnect();
            }

            if (bootGatt != null){
                bootGatt.disconnect();
            }
        }
    }






    /**
     * APPLICATION until appCallback's discovery sees three services.
     */
    enum Mode {
        APPLICATION,
        BOOTLOADER
    }

}
