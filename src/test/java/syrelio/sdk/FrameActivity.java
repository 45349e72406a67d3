/*
 * Keeps what the SDK hands its callback: cloned temperature arrays queue up for nextFrame, while
 * copies of the latest bitmap and min/max pair sit in volatile fields that tests read once a frame
 * has come.
 */
package syrelio.sdk;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test host: an activity that takes the SDK's frames, as the app's does. */
public class FrameActivity extends Activity implements SyreLioAPI_Callback {
	final LinkedBlockingQueue<int[]> temperatures = new LinkedBlockingQueue<int[]>();
	volatile Bitmap bitmap;
	volatile int[] minMax;

	@Override
	public void OnFrameGetSyreLioBMP(Bitmap bitmap, int[] minMax) {
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		this.minMax = minMax.clone();
	}

	@Override
	public void OnFrameGetSyreLioTemperatures(int[] centiCelsius, int width, int height) {
		temperatures.add(centiCelsius.clone());
	}

	/** The temperatures of the frame after the next one, so that earlier settings are in it. */
	int[] nextFrame() throws InterruptedException {
		temperatures.clear();
		// Drops one frame, which may predate the setting just changed; each poll waits up to 10 s,
		// so a missing frame fails after at most 20.
		temperatures.poll(10, TimeUnit.SECONDS);
		int[] frame = temperatures.poll(10, TimeUnit.SECONDS);
		if (frame == null) throw new AssertionError("no frame");
		return frame;
	}
}
