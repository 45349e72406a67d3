/*
 * Checks that ConnectToDevice and Close work repeatedly on one SyreLioAPI. The serial, hardware
 * and firmware numbers must come from the attached camera. Close must clear them even while frames
 * are in flight, and a second connect must be refused. Missing devices and missing permission must
 * fail with their DeviceIF codes, and the Th flag must appear only once the device data has been
 * loaded by video.
 */
package syrelio.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UsbCamera;

/** Connect and Close. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private Sdk sdk;

	@Before
	public void setUp() throws Exception {
		sdk = new Sdk();
	}

	@After
	public void tearDown() {
		sdk.close();
	}

	@Test
	public void connectReadsTheCameraAndCloseDuringVideoLetsItBeReadAndStartedAgain() throws Exception {
		sdk.connect(sdk.scene, 0, 0).video();
		// The header values are read from a received frame, so one frame is awaited first.
		sdk.activity.nextFrame();
		assertTrue(sdk.api.IsValidSerial());
		assertEquals(Sdk.SERIAL, sdk.api.GetSerialNumber());
		assertEquals(2, sdk.api.GetHardwareNumber());
		assertEquals(7, sdk.api.GetFirmwareNumber());
		assertFalse(sdk.api.IsThDevice());
		sdk.api.Close();
		Thread.sleep(300); // a frame in flight at Close must not set the serial again
		assertFalse(sdk.api.IsValidSerial());
		// A camera attached with serial 777, hardware 3 and firmware 0x0200 must be read afresh by
		// the next connect, without starting video.
		UsbCamera.attach(sdk.activity, sdk.scene, 777, 3, 0x0200);
		sdk.api.ConnectToDevice();
		assertEquals(777, sdk.api.GetSerialNumber());
		assertEquals(0x0200, sdk.api.GetFirmwareNumber());
		try {
			// Connecting twice without Close is refused.
			sdk.api.ConnectToDevice();
			fail();
		} catch (Exception e) {
			assertEquals("Already connected to device", e.getMessage());
		}
		sdk.api.Close();
		UsbCamera.attach(sdk.activity, sdk.scene, Sdk.SERIAL, 2, 0x0100);
		sdk.api.ConnectToDevice();
		// After a Close, the same API can connect and stream again.
		sdk.api.StartVideo();
		sdk.activity.nextFrame();
	}

	@Test
	public void noCameraOrNoPermissionGiveTheirCodes() throws Exception {
		// A fresh API with no camera attached must fail with NO_DEVICE in its message.
		sdk.api = new SyreLioAPI(sdk.activity);
		try {
			sdk.api.ConnectToDevice();
			fail();
		} catch (Exception e) {
			assertEquals("Unable to connect to device (code:" + DeviceIF.NO_DEVICE + ")", e.getMessage());
		}
		UsbCamera.attach(sdk.activity, sdk.scene, Sdk.SERIAL, 2, 0x0100);
		UsbManager usbManager = (UsbManager) sdk.activity.getSystemService(Context.USB_SERVICE);
		UsbDevice device = usbManager.getDeviceList().values().iterator().next();
		// With the device present but its permission revoked, the code is NO_PERMISSION.
		shadowOf(usbManager).revokePermission(device, sdk.activity.getPackageName());
		try {
			sdk.api.ConnectToDevice();
			fail();
		} catch (Exception e) {
			assertEquals("Unable to connect to device (code:" + DeviceIF.NO_PERMISSION + ")", e.getMessage());
		}
	}

	@Test
	public void aThDeviceIsKnownByItsDownloadedHeader() throws Exception {
		sdk.connect(sdk.scene, 1, 2);
		// After connecting alone, the device is not yet known as Th; it is known only once video
		// has started.
		assertFalse(sdk.api.IsThDevice());
		sdk.video();
		assertTrue(sdk.api.IsThDevice());
	}
}
