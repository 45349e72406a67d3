/*
 * Checks, on a calibration type 0 device showing the default scene, the video's start, stop and
 * restart, its error messages, colour and range settings, and the rule for a zeroed map pixel;
 * each check reads the frame after next, so settings made just before it apply.
 */
package syrelio.sdk;

import static org.junit.Assert.*;

import android.graphics.Color;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UsbCamera;

/** Video, display and the native library's rules, on a calibration type 0 device. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * Row-major index of pixel (105, 105) in a 384-wide frame: 105 * 384 + 105 = 40425, inside the
	 * warm square that spans 100 to 119.
	 */
	static final int WARM = 105 * 384 + 105;
	private Sdk sdk;

	@Before
	public void setUp() throws Exception {
		sdk = new Sdk();
	}

	@After
	public void tearDown() {
		sdk.close();
	}

	/**
	 * Grey output has equal red and blue; the red value then serves as brightness.
	 */
	private static int grey(int color) {
		assertEquals(Color.red(color), Color.blue(color));
		return Color.red(color);
	}

	@Test
	public void framesShowTheSceneUntilStoppedAndResumeAfterReload() throws Exception {
		sdk.connect(sdk.scene, 0, 0).video();
		int[] t = sdk.activity.nextFrame();
		assertEquals(2500, t[0]);
		assertEquals(3500, t[WARM]);
		assertTrue(grey(sdk.activity.bitmap.getPixel(105, 105)) > grey(sdk.activity.bitmap.getPixel(0, 0)));
		// The automatic range in mode 0 reaches half a degree past the scene's 25 and 35.
		assertArrayEquals(new int[] { 2450, 3550 }, sdk.activity.minMax);
		sdk.api.StopVideo();
		// Lets frames already under way arrive before the queue is cleared, so the 500 ms poll
		// sees only frames sent after the stop.
		Thread.sleep(300);
		sdk.activity.temperatures.clear();
		assertNull(sdk.activity.temperatures.poll(500, TimeUnit.MILLISECONDS));
		sdk.api.ReloadDeviceData();
		sdk.api.StartVideo();
		assertEquals(3500, sdk.activity.nextFrame()[WARM]);
		try {
			sdk.api.StartVideo();
			fail();
		} catch (Exception e) {
			assertEquals("Video was already started", e.getMessage());
		}
	}

	@Test
	public void videoNeedsAConnectionAndDeviceData() throws Exception {
		try {
			// An API that never connected fails on the connection check before the device data
			// check.
			new SyreLioAPI(sdk.activity).StartVideo();
			fail();
		} catch (Exception e) {
			assertEquals("Unable to start video with stable connection to device. Call ConnectToDevice", e.getMessage());
		}
		sdk.connect(sdk.scene, 0, 0);
		try {
			sdk.api.StartVideo();
			fail();
		} catch (Exception e) {
			assertEquals("Unable to start video with device data", e.getMessage());
		}
	}

	@Test
	public void modesPalettesAndRanges() throws Exception {
		sdk.connect(sdk.scene, 0, 0).video();
		sdk.api.SetMode(1, null);
		sdk.activity.nextFrame();
		int base = sdk.activity.bitmap.getPixel(0, 0);
		// In mode 1 the coolest pixel is pure blue, not grey.
		assertEquals(0, Color.red(base));
		assertEquals(255, Color.blue(base));
		assertArrayEquals(new int[] { 2500, 3500 }, sdk.activity.minMax);
		int[] green = new int[256];
		java.util.Arrays.fill(green, 0xFF00FF00);
		sdk.api.SetMode(0, green);
		sdk.activity.nextFrame();
		assertEquals(0xFF00FF00, sdk.activity.bitmap.getPixel(105, 105));
		assertArrayEquals(green, sdk.api.GetDynamicPalette());
		try {
			sdk.api.SetMode(2, null);
			fail();
		} catch (Exception e) {
			assertEquals("Unsupported video mode", e.getMessage());
		}
		sdk.api.SetMode(1, null);
		sdk.api.SetTmaxTmin(4000, 2000);
		sdk.activity.nextFrame();
		assertArrayEquals(new int[] { 2000, 4000 }, sdk.activity.minMax);
		// MIN_VALUE as the maximum leaves it automatic, so the scene's 35 degrees returns while
		// the minimum stays at 20.
		sdk.api.SetTmaxTmin(Integer.MIN_VALUE, 2000);
		sdk.activity.nextFrame();
		assertArrayEquals(new int[] { 2000, 3500 }, sdk.activity.minMax);
		// the warm area is 0.36% of the frame: ignoring 1% leaves it out of the automatic end
		sdk.api.SetIgnoringRatio(0.01f);
		sdk.activity.nextFrame();
		assertEquals(2500, sdk.activity.minMax[1], 1);
	}

	@Test
	public void aPixelZeroedInTheMapShowsItsNeighbours() throws Exception {
		// One pixel at count 9000, 40 degrees, on the 25-degree background; its index 50 * 384 +
		// 50 = 19250 is then zeroed in the map.
		File hot = UsbCamera.writeScene(new File(sdk.activity.getCacheDir(), "hot.png"), 8400, 9000, 50, 50, 1);
		sdk.connect(hot, 0, 0, 50 * 384 + 50).video();
		int[] t = sdk.activity.nextFrame();
		// The zeroed pixel reads its neighbours' 25 degrees instead of 40.
		assertEquals(2500, t[50 * 384 + 50]);
		assertEquals(2500, t[50 * 384 + 51]);
	}
}
