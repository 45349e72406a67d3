/*
 * Owns one USB connection to the camera. InitUSB picks a device, opens it, claims interface 0,
 * sorts its endpoints by direction and starts a reader thread. That thread keeps queuing a
 * full-frame request and hands a copy of each completed buffer to the callback. The volatile
 * reader field marks the thread that is allowed to run and deliver. Stop clears that field, waits
 * up to a second and then releases and closes the connection. SetConfiguration writes bytes to the
 * OUT endpoint and does nothing while no connection is open.
 */
package syrelio.sdk;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * USB link to the camera: sends configuration packets and hands each whole frame (see ConfigTable)
 * to the callback from a reader thread.
 */
public class DeviceIF {
    public static final int NO_DEVICE = -1;
    public static final int NO_PERMISSION = -2;
    public static final int OPEN_FAILED = -3;
    public static final int CLAIM_FAILED = -4;
    static final int FRAME_BYTES = 221696;
    private static final int TIMEOUT_MS = 1000;
    private final DeviceIF_Callback callback;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private volatile Thread reader;

    public DeviceIF(DeviceIF_Callback callback) {
        this.callback = callback;
    }

    //0 on success, or a negative code
    public int InitUSB(UsbManager usbManager, PendingIntent permissionIntent) {
        UsbDevice device = null;
        // The last device with at least one interface wins. With several such devices, the device
        // map's iteration order decides which one is used.
        for (UsbDevice candidate : usbManager.getDeviceList().values())
            if (candidate.getInterfaceCount() > 0) device = candidate;
        if (device == null) return NO_DEVICE;
        if (!usbManager.hasPermission(device)) {
            // The permission request is answered later, so the caller gets NO_PERMISSION and must
            // call InitUSB again once permission is granted.
            usbManager.requestPermission(device, permissionIntent);
            return NO_PERMISSION;
        }
        connection = usbManager.openDevice(device);
        if (connection == null) return OPEN_FAILED;
        usbInterface = device.getInterface(0);
        // The true argument forces the interface away from any kernel driver. On failure the
        // connection is closed, but the field still refers to it.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            return CLAIM_FAILED;
        }
        // Every endpoint that is not IN becomes endpointOut, so with several OUT endpoints the
        // last one is kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = endpoint;
            else endpointOut = endpoint;
        }
        // The thread works on local copies, so it keeps this connection and request even after
        // Stop sets the field to null.
        final UsbDeviceConnection link = connection;
        final UsbRequest request = new UsbRequest();
        request.initialize(link, endpointIn);
        reader = new Thread(new Runnable() {
            public void run() {
                readFrames(link, request);
            }
        }, "DeviceIF");
        reader.start();
        return 0;
    }

    private void readFrames(UsbDeviceConnection link, UsbRequest request) {
        ByteBuffer buffer = ByteBuffer.allocate(FRAME_BYTES);
        // The loop ends as soon as Stop clears reader, or a later InitUSB puts a different thread
        // in it, so an older reader stops by itself.
        while (reader == Thread.currentThread()) {
            // Resets the position so the next transfer fills the buffer from byte 0.
            buffer.clear();
            // requestWait returns whichever request completed. A failed queue, or a completion
            // that is not this request, ends the loop.
            if (!request.queue(buffer, FRAME_BYTES) || link.requestWait() != request) break;
            // Checked again after the wait so that a frame completing after Stop is not delivered.
            // The clone is needed because the same buffer is reused on the next pass.
            if (reader == Thread.currentThread()) callback.onRawReceived(buffer.array().clone());
        }
        // The reader closes its own request once the loop has ended.
        request.close();
    }

    public void SetConfiguration(byte[] configBytes) {
        // Sent with a 1000 ms timeout; the number of bytes transferred is not checked.
        if (connection != null)
            connection.bulkTransfer(endpointOut, configBytes, configBytes.length, TIMEOUT_MS);
    }

    public void Stop() {
        // Reads the volatile field once and clears it before joining, so the reader loop sees the
        // change on its next check.
        Thread running = reader;
        reader = null;
        // Waits, bounded, for a frame in flight to be handed on, unless Stop is called from it.
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join(TIMEOUT_MS);
            } catch (InterruptedException ignored) {
            }
        }
        // This runs even if the join timed out.
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
