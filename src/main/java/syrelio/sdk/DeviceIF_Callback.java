/*
 * Called on DeviceIF's reader thread with one whole frame. DeviceIF hands over a fresh copy each
 * time, so the receiver may keep the array.
 */
package syrelio.sdk;

public interface DeviceIF_Callback {
    void onRawReceived(byte[] frameBytes);
}
