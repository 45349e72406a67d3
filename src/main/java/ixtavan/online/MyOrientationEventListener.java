/*
 * Tracks device orientation in 90° steps, relabels the picture button at each step, and rotates
 * captured bitmaps to match the last step seen.
 */
package ixtavan.online;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.OrientationEventListener;
import android.widget.Button;

/**
 * Manages Taking picture in landscape vs. portrait modes
 */
class MyOrientationEventListener extends OrientationEventListener  {
	private int m_last_orient = -1;
	private Button m_btn_pic;
	
	public MyOrientationEventListener(Context context, Button btn) {
		super(context);
		m_btn_pic = btn;
	}
	
	public void onOrientationChanged (int orientation) {
		if(orientation == ORIENTATION_UNKNOWN) return;
		
		// Rounds degrees to the nearest quarter turn: 0–44 give 0, 100 gives 145/90 = 1, and
		// 315–359 wrap to 4 % 4 = 0.
		int orient = ((orientation+45)/90) % 4;
		if(m_last_orient == orient) return;
		m_last_orient = orient;
		
		String picdir = "PIC";
		switch(orient) {
		case 0:
			picdir = "PiC";
			break;
		case 1:
			picdir = ":PIC";
			break;
		case 2:
			picdir = "P!C";
			break;
		case 3:
			picdir = "PIC:";
			break;
		}
		
		final String btnlabel = picdir;
		// The text change is posted to the button so that it runs on the UI thread.
		m_btn_pic.post(new Runnable() {
			public void run() {
				m_btn_pic.setText(btnlabel);
			}
		});
	}
	
	public Bitmap rotate(Bitmap bmp, int base_rotation) {
		int deg = base_rotation;
		// Before any reading m_last_orient is -1, so only base_rotation applies; e.g. base 90 with
		// step 3 sums to 360, which becomes 0 and returns the input bitmap.
		switch(m_last_orient) {
		case 0:
			deg += 0;
			break;
		case 1:
			deg += 90;
			break;
		case 2:
			deg += 180;
			break;
		case 3:
			deg += 270;
			break;
		}
		deg %= 360;
		if(deg != 0) {
			Matrix m = new Matrix();
			m.postRotate(deg);			
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);			
		}
		return bmp;
	}
}
