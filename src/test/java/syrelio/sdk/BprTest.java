/*
 * Checks bad-pixel replacement through SyreLioAPI. setUp writes a scene with a single hot pixel,
 * connects and starts video. The tests then check that StartBPR removes that pixel, that
 * RollbackBPR and AcceptBPR keep their backup files in order, and that unstable or wrongly sized
 * input is refused. PixelCorrector's sum and detected-map files are checked as well.
 */
package syrelio.sdk;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UsbCamera;

/** Bad-pixel replacement through SyreLioAPI, and PixelCorrector's files. */
@RunWith(RobolectricTestRunner.class)
public class BprTest {
	/**
	 * Row-major index of pixel (50, 50) in a frame 384 pixels wide: 50 × 384 + 50 = 19250.
	 */
	static final int HOT = 50 * 384 + 50;
	private Sdk sdk;
	private File hot;

	@Before
	public void setUp() throws Exception {
		sdk = new Sdk();
		// A 1-pixel square at 50,50 at level 9000 on the 8400 background, the pixel that HOT
		// points to.
		hot = UsbCamera.writeScene(new File(sdk.activity.getCacheDir(), "hot.png"), 8400, 9000, 50, 50, 1);
		sdk.connect(hot, 0, 0).video();
	}

	@After
	public void tearDown() {
		sdk.close();
	}

	private int[][] frames() throws InterruptedException {
		// Three consecutive frames as the StartBPR input.
		return new int[][] { sdk.activity.nextFrame(), sdk.activity.nextFrame(), sdk.activity.nextFrame() };
	}

	@Test
	public void anOutlierIsRemovedAndCanBeRolledBack() throws Exception {
		assertEquals(4000, sdk.activity.nextFrame()[HOT]);
		assertArrayEquals(new int[] { 0, 1 }, sdk.api.StartBPR(frames()));
		// The first StartBPR leaves a factory backup and the previous map as 1.bin.old.
		assertTrue(new File(sdk.deviceFolder(), "Factory.1.bin").exists());
		assertTrue(new File(sdk.deviceFolder(), "1.bin.old").exists());
		// The hot pixel now reads 2500 instead of 4000.
		assertEquals(2500, sdk.activity.nextFrame()[HOT]);
		// Rollback with false restores the outlier; StartBPR can then be run again.
		sdk.api.RollbackBPR(false);
		assertEquals(4000, sdk.activity.nextFrame()[HOT]);
		assertArrayEquals(new int[] { 0, 1 }, sdk.api.StartBPR(frames()));
		sdk.api.AcceptBPR();
		try {
			// The first AcceptBPR uses up the backup, so a second one throws.
			sdk.api.AcceptBPR();
			fail();
		} catch (Exception e) {
			assertEquals("The connected device has no BPR backup or BPR was never launched.", e.getMessage());
		}
		assertEquals(2500, sdk.activity.nextFrame()[HOT]);
		// Even after AcceptBPR, rollback with true still brings the outlier back.
		sdk.api.RollbackBPR(true);
		assertEquals(4000, sdk.activity.nextFrame()[HOT]);
	}

	@Test
	public void aThDeviceWhoseDataComesAfterAfterConnectHasItsOutlierReplaced() throws Exception {
		sdk.close();
		sdk = new Sdk();
		sdk.connect(hot, 1, 2).video();
		int[] before = sdk.activity.nextFrame();
		// Before replacement, the hot pixel differs from its right-hand neighbour; afterwards the
		// two must be equal.
		assertNotEquals(before[HOT + 1], before[HOT]);
		assertArrayEquals(new int[] { 0, 1 }, sdk.api.StartBPR(frames()));
		int[] after = sdk.activity.nextFrame();
		assertEquals(after[HOT + 1], after[HOT]);
	}

	@Test
	public void unstableOrMisSizedFramesAreRefused() throws Exception {
		int[] half = new int[384 * 288];
		Arrays.fill(half, 0, half.length / 2, 2000);
		Arrays.fill(half, half.length / 2, half.length, 6000);
		// The left half of the frame at 2000 and the right half at 6000 give -1, -1, and no backup
		// file is written.
		assertArrayEquals(new int[] { -1, -1 }, sdk.api.StartBPR(new int[][] { half }));
		try {
			// A frame that is not 384x288 throws instead of returning a code.
			sdk.api.StartBPR(new int[][] { new int[10] });
			fail();
		} catch (Exception e) {
			assertEquals("Invalid input! Check that each frame size is 384x288", e.getMessage());
		}
		assertFalse(new File(sdk.deviceFolder(), "1.bin.old").exists());
	}

	@Test
	public void sumsAndDetectedMapsAreWritten() throws Exception {
		// the instance StartVideo made, for this calibration type 0 device: 8-byte entries
		PixelCorrector corrector = PixelCorrector.getInstance(sdk.activity, null, null, 1);
		try (FileWriter w = new FileWriter(new File(sdk.deviceFolder(), "temp_avg.txt"))) {
			// Whitespace-separated values on several lines are read as one sequence.
			w.write("1 2 3\n-4 5\n");
		}
		corrector.saveSums();
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(sdk.deviceFolder(), "temp_sum.bin")))) {
			// Each value is read back as an 8-byte big-endian long, and the file must end right
			// after the fifth.
			for (int v : new int[] { 1, 2, 3, -4, 5 }) assertEquals(v, in.readLong());
			assertEquals(-1, in.read());
		}
		corrector.writeDetectedMap(new ArrayList<Integer>(Arrays.asList(1)));
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(sdk.deviceFolder(), "1_detected.bin")))) {
			// With only index 1 flagged, entries 0 and 2 must hold 0xf03f and entry 1 must be 0.
			assertEquals(0xf03f, in.readLong());
			assertEquals(0, in.readLong());
			assertEquals(0xf03f, in.readLong());
		}
		// One 8-byte entry for each of the 384 × 288 pixels.
		assertEquals(384 * 288 * 8, new File(sdk.deviceFolder(), "1_detected.bin").length());
	}
}
