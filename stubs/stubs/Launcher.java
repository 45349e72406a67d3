package stubs;

import android.view.KeyEvent;

import java.io.File;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Launcher (the host's part, no more): runs the app under Robolectric with the stand-ins.
 * mvn -B -q test -Dtest=Launcher -Dscene=FILE.png -Dprefs="rotation=0 listUnits=F"
 *     -Dactions="wait:3 click:btn_pic longclick:btn_bg volup voldown holdup holddown rotate:90 wait:10"
 *     -Dscreenshot=target/launcher.png
 * Without a scene it makes one: 25 degrees with a 35-degree square. At the end it writes the
 * screenshot and prints the status line, the labels and the files the app saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void run() throws Exception {
		File scene = new File(System.getProperty("scene", "target/launcher-scene.png"));
		if (System.getProperty("scene") == null) {
			UsbCamera.writeScene(scene, 8400, 8800, 150, 100, 50);
		}
		String prefs = System.getProperty("prefs", "").trim();
		AppHost host = new AppHost(scene, prefs.isEmpty() ? new String[0] : prefs.split("\\s+"));
		for (String action : System.getProperty("actions", "wait:5").trim().split("\\s+")) {
			String[] a = action.split(":", 2);
			switch (a[0]) {
				case "wait": host.waitFrames(Integer.parseInt(a[1])); break;
				case "click": host.click(a[1]); break;
				case "longclick": host.longClick(a[1]); break;
				case "volup": host.press(KeyEvent.KEYCODE_VOLUME_UP, false); break;
				case "voldown": host.press(KeyEvent.KEYCODE_VOLUME_DOWN, false); break;
				case "holdup": host.press(KeyEvent.KEYCODE_VOLUME_UP, true); break;
				case "holddown": host.press(KeyEvent.KEYCODE_VOLUME_DOWN, true); break;
				case "rotate": host.rotate(Integer.parseInt(a[1])); break;
				default: throw new IllegalArgumentException("unknown action " + action);
			}
		}
		File shot = new File(System.getProperty("screenshot", "target/launcher.png"));
		host.screenshot(shot);
		System.out.println("status: " + host.text("TextView_status"));
		System.out.println("min: " + host.text("TextView_min") + "  max: " + host.text("TextView_max"));
		System.out.println("saved in " + host.mediaFolder() + ": " + String.join(" ", host.savedFiles()));
		System.out.println("screenshot: " + shot.getAbsolutePath());
		host.close();
	}
}
