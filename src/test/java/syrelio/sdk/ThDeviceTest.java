/*
 * Drives a TH device through SetMode 1 and reads pixel 0, the 25-degree background, from the frame
 * after next, so each value shows which state table and stabilisation term applied: 2500, plus 100
 * per state, plus 100 times tempDiff.
 */
package syrelio.sdk;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UsbCamera;

import stubs.DeviceDataGenerator;

/**
 * Video on a TH device (calibration type 1, kind 2) in colour mode. Its tables read the scene's 25
 * degrees, plus 1, 2 or 3 in mode state 1, 2 or 3, plus tempDiff while stabilising. The header's
 * model: current = 0.1 * TECon, mean = 0.1 * PROBE; thresholds 25/35 and 40/45.
 */
@RunWith(RobolectricTestRunner.class)
public class ThDeviceTest {
	private Sdk sdk;

	@Before
	public void setUp() throws Exception {
		sdk = new Sdk();
	}

	@After
	public void tearDown() {
		sdk.close();
	}

	private int pixel() throws InterruptedException {
		return sdk.activity.nextFrame()[0];
	}

	@Test
	public void modeStatesFollowTheMeanTemperatureWithHysteresis() throws Exception {
		sdk.connect(sdk.scene, 1, 2);
		sdk.camera.probe = 300;
		sdk.camera.tecon = 300;
		sdk.video();
		assertEquals(2500, pixel());
		sdk.api.SetMode(1, null);
		// Probe 300 gives a mean of 30, inside the 25 to 35 band, and the state starts at 2: 25 +
		// 2 = 27 degrees.
		assertEquals(2700, pixel());
		sdk.camera.probe = 420; // between 40 and 45: state 2 stays
		assertEquals(2700, pixel());
		sdk.camera.probe = 460;
		// 46 passes 45, so state 3: 25 + 3 = 28 degrees.
		assertEquals(2800, pixel());
		sdk.camera.probe = 420; // above 40: state 3 stays
		assertEquals(2800, pixel());
		sdk.camera.probe = 200; // one step a frame: 3 to 2, then 2 to 1
		sdk.activity.nextFrame();
		// Two reads after the probe drops to 20, state 1 is reached: 25 + 1 = 26.
		assertEquals(2600, pixel());
		sdk.camera.probe = 300;
		// 30 is above 25 but not above 35, so state 1 stays.
		assertEquals(2600, pixel());
		sdk.api.SetMode(0, null);
		assertEquals(2500, pixel());
	}

	@Test
	public void stabilisationEndsByDriftDifferenceOrTime() throws Exception {
		sdk.connect(sdk.scene, 1, 2);
		sdk.camera.probe = 300;
		sdk.camera.tecon = 400; // tempDiff -10 while stabilising
		sdk.video();
		sdk.api.SetMode(1, null);
		int first = pixel();
		// Mean 30 and current 40 give tempDiff -10, so 25 + 2 - 10 = 17 degrees while stabilising.
		assertEquals(1700, first);
		int frames = 0;
		// Reads up to five more frames; frames counts only the reads that were not yet 27 degrees.
		while (pixel() != 2700 && ++frames < 5) { }
		assertTrue("steady drift ends it in a few frames", frames < 5);
		sdk.close();

		setUp();
		sdk.connect(sdk.scene, 1, 2);
		sdk.camera.probe = 300;
		sdk.camera.tecon = 700; // tempDiff -40, beyond the limit of 20
		sdk.video();
		sdk.api.SetMode(1, null);
		// A difference past the limit skips stabilisation: 27 degrees at once.
		assertEquals(2700, pixel());
		sdk.close();

		setUp();
		DeviceDataGenerator noTime = new DeviceDataGenerator(1, 2);
		noTime.model[14] = 0; // no stabilisation time
		sdk.connect(sdk.scene, noTime);
		sdk.camera.probe = 300;
		sdk.camera.tecon = 400;
		sdk.video();
		sdk.api.SetMode(1, null);
		assertEquals(2700, pixel());
	}
}
