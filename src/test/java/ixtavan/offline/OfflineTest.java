/*
 * Exercises the offline image library directly, without a camera. It checks that TaPng writes and
 * reads back temperatures together with their TempProfile, and that it refuses PNGs it cannot map
 * back. It also covers TempProfile's string form, BgFrame's averaging, subtraction and bad-bit
 * handling, Histo's slots and checks, the Hotspots tiles, HSVPalette interpolation and
 * ColoredBitmap's JPEG output. Robolectric supplies Bitmap, and TemporaryFolder gives each case
 * its own files.
 */
package ixtavan.offline;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ixtavan.online.ColoredBitmap;

/** The offline library's public calls. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a two-row image whose width is half the number of values, so four values give 2x2;
	 * with an odd count the last value is left outside the width. Cloning the values keeps the
	 * caller's array apart from the image.
	 */
	private static ImageWrap image(int... temps) {
		return new ImageWrap(temps.clone(), temps.length / 2, 2);
	}

	@Test
	public void taPngGivesBackTemperaturesAndProfile() throws Exception {
		// The first image spans only 2500..2507, a range of 7, and fits bit depth 4. The second
		// spans -500..12000 and needs 16, as checked after the loop.
		for (ImageWrap img : new ImageWrap[] { image(2500, 2501, 2507, 2503), image(-500, 3000, 12000, 2500, 2600, 9000) }) {
			File file = folder.newFile();
			TempProfile tp = img.getOrComputeTempProfile(null);
			TaPng.writePng(file, img, tp);
			ImageWrap back = TaPng.readPng(file);
			assertArrayEquals(img.getTemps(), back.getTemps());
			// The two profiles are compared through toString, the form that is stored in the PNG.
			assertEquals(tp.toString(), back.getOrComputeTempProfile(null).toString());
		}
		assertEquals(4, image(2500, 2501, 2507, 2503).getOrComputeTempProfile(null).getBitDepth());
		assertEquals(16, image(-500, 3000, 12000, 2500, 2600, 9000).getOrComputeTempProfile(null).getBitDepth());
	}

	private File png(ImageInfo info, boolean comment) throws Exception {
		File file = folder.newFile();
		PngWriter w = new PngWriter(file, info, true);
		// Only the comment text lets readPng rebuild the temperatures, so leaving it out is the
		// third refused case.
		if (comment) w.getMetadata().setText("Comment", "min=0;max=15;bitdepth=4;offset=0;scale=1;");
		// Every row is all zeros; only the header and the metadata matter to these cases.
		for (int y = 0; y < info.rows; y++) w.writeRow(new ImageLineInt(info));
		w.end();
		return file;
	}

	@Test
	public void taPngRefusesWhatItCannotMapBack() throws Exception {
		String[][] cases = { { "Input not greyscale" }, { "Input has alpha" }, { "Input no description" } };
		// The three files are in turn 8-bit colour, greyscale with alpha, and greyscale with no
		// comment. Each one must fail with the message at the same position in cases.
		File[] files = { png(new ImageInfo(2, 2, 8, false), true), png(new ImageInfo(2, 2, 8, true, true, false), true),
				png(new ImageInfo(2, 2, 8, false, true, false), false) };
		for (int i = 0; i < files.length; i++) {
			try {
				TaPng.readPng(files[i]);
				// The expected message is used as the failure text, so an image that is wrongly
				// accepted names its own case.
				fail(cases[i][0]);
			} catch (UnsupportedOperationException e) {
				assertEquals(cases[i][0], e.getMessage());
			}
		}
	}

	@Test
	public void tempProfileParsesItsStringAndRefusesOffGridValues() {
		TempProfile tp = new TempProfile("min=100;max=103;bitdepth=4;offset=0;scale=4;");
		assertEquals("min=100;max=103;bitdepth=4;offset=0;scale=4;", tp.toString());
		// These values fit gray = (temp − min) × scale: (102 − 100) × 4 = 8, and back, 8 / 4 + 100
		// = 102. Gray 9 leaves a remainder of 1, so it throws.
		assertEquals(8, tp.getGrayValue(102));
		assertEquals(102, tp.fromGrayValue(8));
		try {
			tp.fromGrayValue(9);
			fail();
		} catch (ArithmeticException e) {
			assertEquals("Value 9 doesn't divide by scale=4", e.getMessage());
		}
		try {
			// A string without the bitdepth, offset and scale fields is refused as a whole.
			new TempProfile("min=1;max=2");
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("Description parse error", e.getMessage());
		}
	}

	@Test
	public void bgFrameAveragesSubtractsAndLeavesBadBitsAlone() {
		BgFrame bg = new BgFrame();
		// The first frame's mean, (100 + 100 + 100 + 140) / 4 = 110, becomes the origin that the
		// stored offsets are measured from.
		bg.load(image(100, 100, 100, 140));
		bg.add(image(104, 100, 100, 140));
		assertArrayEquals(new short[] { -8, -10, -10, 30 }, bg.get_data()); // origin 110: (-10*1 + -6)/2
		ImageWrap img = image(200, 200, 200, 200);
		bg.applyTo(img);
		// applyTo subtracts each stored offset: 200 − (−8) = 208 and 200 − 30 = 170.
		assertArrayEquals(new int[] { 208, 210, 210, 170 }, img.getTemps());
		// With imgdev and threshold 1.0, only pixel 3, whose offset of 30 is far from the others,
		// is marked bad. Bad pixels are then left as they are, so the fourth value stays 200.
		bg.setBadBitMode(BgFrame.MODE_IMGDEV, 1.0f);
		assertEquals("[3]", bg.getBadBitIndices().toString());
		assertEquals("mode=imgdev;origin=110;samples=2;badbits=1;", bg.getDescription());
		img = image(200, 200, 200, 200);
		bg.applyTo(img);
		assertArrayEquals(new int[] { 208, 210, 210, 200 }, img.getTemps());
		bg.load(image(100, 100, 100, 140)); // a new background starts the count again
		// Reloading clears the bad bits and the mode, and the sample count starts again at 1.
		assertEquals("mode=null;origin=110;samples=1;", bg.getDescription());
	}

	@Test
	public void histoSlotsAndHotspots() {
		int[] temps = new int[100];
		Arrays.fill(temps, 100);
		temps[0] = 950;
		temps[1] = 990;
		// Ten slots over 0..999. 500 falls in slot 5, values below the range clamp to slot 0 and
		// values above it to slot 9. The 98 pixels at 100 all land in slot 1.
		Histo h = new Histo(10, new ImageWrap(temps, 10, 10), 0, 999);
		assertEquals(5, h.temp2slot(500));
		assertEquals(0, h.temp2slot(-50));
		assertEquals(9, h.temp2slot(5000));
		assertEquals(500, h.slot2temp(5));
		assertEquals(98, h.getArray()[1]);
		// Temperatures are in hundredths of a degree, so 950 and 990 are the two pixels over
		// 8.00C. Each check must give a message for the first set of arguments and an empty string
		// for the second.
		assertEquals("Count(temp > 8.00C) = 2", h.check_topk_temps(20, 5));
		assertEquals("", h.check_topk_temps(20, 1));
		assertEquals("Pixel #2 < 8.00C", h.check_topk_pixels(2, 20));
		assertEquals("", h.check_topk_pixels(1, 20));
		assertTrue(h.has_hotspot(1));
		Hotspots hs = new Hotspots(10, 10);
		hs.reset(100, 100); // a larger frame than the first
		for (int y = 0; y < 100; y++) {
			// Draws a 9x9 square at 3000 inside a frame of 2000 and expects exactly one hot tile
			// of the 10x10 grid to be reported.
			for (int x = 0; x < 100; x++) hs.visit(x, y, x > 40 && x < 50 && y > 40 && y < 50 ? 3000 : 2000);
		}
		assertEquals("1 tiles > 29.00C", hs.findHotTiles(10, 2, false, 0));
		// Every distinct value maps to how often it occurs, with the keys in ascending order.
		TreeMap<Integer, Integer> full = Histo.computeFullHisto(new int[] { 3, 1, 3 });
		assertEquals("{1=1, 3=2}", full.toString());
	}

	@Test
	public void hsvPaletteInterpolatesBetweenCheckpoints() {
		// The seven checkpoints are 100 apart. 100 sits exactly on one of them, and 250 lies
		// halfway between two, which gives hue 60, saturation 100 and value 50.
		HSVPalette palette = new HSVPalette(HSVPalette.EARTHY, new int[] { 0, 100, 200, 300, 400, 500, 600 });
		float[] hsv = new float[3];
		palette.temp2hsv(100, hsv);
		assertArrayEquals(new float[] { 0, 100, 100 }, hsv, 0.001f);
		palette.temp2hsv(250, hsv);
		assertArrayEquals(new float[] { 60, 100, 50 }, hsv, 0.001f);
		// Hue takes the short way around the circle: halfway between 350 and 10 is 0, not 180.
		HSVPalette.polate(0.5f, new float[] { 350, 0, 0 }, new float[] { 10, 0, 0 }, hsv);
		assertEquals(0, hsv[0], 0.001f);
	}

	@Test
	public void coloredBitmapWritesTheColoursAsJpeg() throws Exception {
		ColoredBitmap cb = new ColoredBitmap();
		int[] colours = new int[64 * 32];
		// Opaque red in ARGB fills the whole 64x32 image.
		Arrays.fill(colours, 0xFFFF0000);
		cb.setImage(new ImageWrap(colours, 64, 32));
		File jpg = folder.newFile("c.jpg");
		cb.writeJpg(jpg);
		byte[] bytes = Files.readAllBytes(jpg.toPath());
		// A JPEG starts with the bytes FF D8. The red channel is only required to be above 200
		// because JPEG compression loses precision.
		assertEquals((byte) 0xFF, bytes[0]);
		assertEquals((byte) 0xD8, bytes[1]);
		Bitmap back = BitmapFactory.decodeFile(jpg.getPath());
		assertEquals(64, back.getWidth());
		assertTrue(((back.getPixel(10, 10) >> 16) & 0xFF) > 200);
	}
}
