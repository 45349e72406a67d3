/*
 * Receives each frame twice: as a bitmap with a min/max pair, and as a width-by-height array of
 * temperatures.
 */
package syrelio.sdk;

import android.graphics.Bitmap;

public interface SyreLioAPI_Callback {
    void OnFrameGetSyreLioBMP(Bitmap bitmap, int[] minMax);
    void OnFrameGetSyreLioTemperatures(int[] centiCelsius, int width, int height);
}
