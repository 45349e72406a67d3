/*
 * Runs MainActivity end to end through AppHost, which feeds it frames from a simulated USB camera
 * scene. Each test can set preferences as key=value strings, waits a number of frames and then
 * checks the temperature labels, the picture, the saved files, the button colours or the status
 * line. Clicks, long clicks, key presses and rotations go through the host. tearDown closes the
 * host after each test.
 */
package ixtavan.online;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.AppHost;
import stubs.UsbCamera;

/** The wildlife camera through MainActivity, as the launcher drives it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private AppHost host;

	/** 25 degrees, with a 35-degree square when hot. */
	private static File scene(boolean hot) {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.png");
		// When not hot, both levels are 8400, so the whole scene is the uniform 25-degree
		// background.
		return UsbCamera.writeScene(file, 8400, hot ? 8800 : 8400, 160, 100, 40);
	}

	@After
	public void tearDown() {
		// host is null if its constructor threw, and then there is nothing to close.
		if (host != null) host.close();
	}

	private int background(String id) {
		// The cast assumes the button's background is a plain ColorDrawable.
		return ((ColorDrawable) host.view(id).getBackground()).getColor();
	}

	@Test
	public void framesReachThePictureRotatedTheLabelsAndTheStatusLineUntilBack() throws Exception {
		host = new AppHost(scene(true));
		host.waitFrames(3);
		// Celsius comes first by default, with the Fahrenheit value in brackets: 25.0 C is 77 F
		// and 35.0 C is 95 F.
		assertEquals("25.0 C (77 F)", host.text("TextView_min"));
		assertEquals("35.0 C (95 F)", host.text("TextView_max"));
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) host.view("imageView1")).getDrawable();
		// A 384x288 frame shown 288 wide and 384 high has been turned a quarter turn.
		assertEquals(288, picture.getBitmap().getWidth());
		assertEquals(384, picture.getBitmap().getHeight());
		// The picture ends exactly where the button bar begins.
		assertEquals(host.view("RelativeLayout_bar").getTop(), host.view("imageView1").getBottom());
		// the download's last message holds the line for 5 s, then the clock and battery show
		for (int i = 0; i < 100 && !host.text("TextView_status").endsWith(" (battery 80%)"); i++) host.waitFrames(1);
		// The line must show a 12-hour clock followed by the battery level.
		assertTrue(host.text("TextView_status"), host.text("TextView_status").matches("\\d\\d:\\d\\d [AP]M \\(battery 80%\\)"));
		host.press(KeyEvent.KEYCODE_BACK, false);
		// A short Back press reaches the Activity's own handling and finishes it.
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void thePictureButtonAndAHeldVolumeKeySavePictures() throws Exception {
		// The rotation preference is set to 0 here, so the saved JPEG stays landscape, 384 wide.
		host = new AppHost(scene(false), "rotation=0");
		host.waitFrames(2);
		host.click("btn_pic");
		host.waitFrames(3);
		// true makes this a held press; the held volume key saves a second picture.
		host.press(KeyEvent.KEYCODE_VOLUME_UP, true);
		host.waitFrames(3);
		// Each save writes tw<n>.jpg together with a tw<n>.t.png temperature file, and the number
		// goes up by one each time.
		assertEquals("[tw1.jpg, tw1.t.png, tw2.jpg, tw2.t.png]", Arrays.toString(host.savedFiles()));
		assertEquals(384, BitmapFactory.decodeFile(new File(host.mediaFolder(), "tw1.jpg").getPath()).getWidth());
	}

	@Test
	public void aBackgroundIsTakenMergedAndToggled() throws Exception {
		host = new AppHost(scene(false));
		host.waitFrames(2);
		// A long click starts a 7-frame background capture. Ten frames later bg.t.png must exist
		// and the button must show its active colour.
		host.longClick("btn_bg");
		assertEquals("Taking 7 BG", host.text("TextView_status"));
		host.waitFrames(10);
		assertTrue(new File(host.mediaFolder(), "bg.t.png").exists());
		assertEquals(0xFF8888FF, background("btn_bg"));
		// Once the background is subtracted, the minimum may be negative, so the pattern allows a
		// minus sign.
		assertTrue(host.text("TextView_min"), host.text("TextView_min").matches("-?\\d+\\.\\d C \\(-?\\d+ F\\)"));
		host.click("btn_bg");
		// A short click turns the background off again, and the button goes back to grey.
		assertEquals(0xFFCCCCCC, background("btn_bg"));
	}

	@Test
	public void theHotspotAlarmDingsAndShowsTheInset() throws Exception {
		host = new AppHost(scene(true));
		host.waitFrames(2);
		host.click("btn_hot");
		// The button is red while armed, and grey after the alarm has fired with the inset
		// showing.
		assertEquals(0xFFFF8888, background("btn_hot"));
		host.waitFrames(5);
		assertEquals(View.VISIBLE, host.view("imageView_inset1").getVisibility());
		assertEquals(0xFFCCCCCC, background("btn_hot"));
		host.longClick("btn_hot");
		assertEquals("Hot Params Reset (non-persistent)", host.text("TextView_status"));
		// a notification sound that cannot be played is told on the status line, once the first has ended
		Thread.sleep(300);
		host.waitFrames(1);
		// With no media info, the player cannot be prepared, and the status line must say so.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		host.click("btn_hot");
		host.waitFrames(5);
		assertEquals("Audio player is null", host.text("TextView_status"));
	}

	@Test
	public void aNarrowSpreadOverTheBackgroundDingsTheNotifySound() throws Exception {
		host = new AppHost(scene(false));
		host.waitFrames(2);
		host.longClick("btn_bg");
		host.waitFrames(10);
		// 2 degrees over the background: a spread below the 2.5 degrees of hot_min_temp_spread
		host.camera.setScene(UsbCamera.writeScene(new File(RuntimeEnvironment.getApplication().getCacheDir(), "warm.png"), 8400, 8480, 160, 100, 40));
		host.click("btn_hot");
		// Waits up to 20 frames for the button to turn green.
		for (int i = 0; i < 20 && background("btn_hot") != 0xFF88FF88; i++) host.waitFrames(1);
		assertTrue(host.text("TextView_status"), host.text("TextView_status").startsWith("(narrow)"));
		// A narrow spread plays the sound but does not show the inset.
		assertEquals(View.GONE, host.view("imageView_inset1").getVisibility());
		host.camera.setScene(scene(false));
		host.waitFrames(10); // the sound ends and detection goes on
		// Red again means detection is armed.
		assertEquals(0xFFFF8888, background("btn_hot"));
	}

	@Test
	public void preferencesChangeUnitsAndWhatIsSaved() throws Exception {
		// Fahrenheit first, as a whole number, and no temperature PNG beside each picture.
		host = new AppHost(scene(false), "listUnits=F", "checkSaveLLPNG=false");
		host.waitFrames(2);
		assertEquals("77 F (25.0 C)", host.text("TextView_min"));
		host.longClick("btn_bg");
		host.waitFrames(10);
		assertTrue(host.text("TextView_max"), host.text("TextView_max").matches("-?\\d+ F \\(.*C\\)"));
		host.click("btn_pic");
		host.waitFrames(3);
		// Only the JPEG is saved; the b in tw1b.jpg appears here while a background is active.
		assertEquals("[bg.t.png, tw1b.jpg]", Arrays.toString(host.savedFiles()));
	}

	@Test
	public void turningTheDeviceRelabelsTheButtonAndRotatesTheJpg() throws Exception {
		host = new AppHost(scene(false));
		host.waitFrames(2);
		host.rotate(90);
		// The device turned 90 degrees gives ":PIC", and turning back to 0 gives "PiC".
		assertEquals(":PIC", host.text("btn_pic"));
		host.click("btn_pic");
		host.waitFrames(3);
		// rotation preference 90 and the device's 90: upside down, landscape
		assertEquals(384, BitmapFactory.decodeFile(new File(host.mediaFolder(), "tw1.jpg").getPath()).getWidth());
		host.rotate(0);
		assertEquals("PiC", host.text("btn_pic"));
	}
}
