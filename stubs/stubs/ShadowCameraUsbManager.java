package stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Part of the camera stand-in (a device): when the SDK opens the attached camera, the camera is
 * joined to that connection.
 */
@Implements(UsbManager.class)
public class ShadowCameraUsbManager extends ShadowUsbManager {
	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		UsbDeviceConnection connection = super.openDevice(device);
		UsbCamera.opened(device, connection);
		return connection;
	}
}
