/*
 * Connects the camera SDK to WildState and to the screen. onCreate builds WildState on the public
 * Pictures folder and the default preferences, registers its buttons and then connects to the
 * camera. When device data is already present it starts video at once; otherwise it starts the
 * download, and OnDownloadFinished starts video later. Each frame then reaches WildState twice,
 * once as a bitmap for m_image and once as a temperature grid. Lifecycle events and keys go to
 * WildState first, and failures are written to its status line.
 */
package ixtavan.online;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;

import syrelio.sdk.DeviceData_Callback;
import syrelio.sdk.SyreLioAPI;
import syrelio.sdk.SyreLioAPI_Callback;
import syrelio.sdk.sample.R;

/*
 * The wildlife camera's start: joins the SDK's frames to WildState
 */
public class MainActivity extends Activity implements SyreLioAPI_Callback, DeviceData_Callback {
	private WildState m_wild_state;
	private SyreLioAPI m_api;
	private ImageView m_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		m_image = (ImageView) findViewById(R.id.imageView1);
		File media_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Creates the folder before WildState receives its path; a false return from mkdirs is
		// ignored.
		media_path.mkdirs();
		m_wild_state = new WildState(this, PreferenceManager.getDefaultSharedPreferences(this), media_path.getPath());
		m_wild_state.addListenerOnButtons();
		m_api = new SyreLioAPI(this);
		// Any failure while connecting, starting video or starting the download ends up on the
		// status line instead of crashing the activity, and m_api stays set so onDestroy can still
		// close it.
		try {
			m_api.ConnectToDevice();
			m_api.AfterConnect();
			// CheckDeviceData is static, so the check does not depend on this m_api instance.
			if (SyreLioAPI.CheckDeviceData()) {
				m_api.StartVideo();
			} else {
				SyreLioAPI.DownloadDeviceData(this);
			}
		} catch (Exception e) {
			m_wild_state.statusPostMessage(e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// addListenerOnButtons has run in onCreate, as onResumeCheckPrefs requires
		m_wild_state.onResumeCheckPrefs(PreferenceManager.getDefaultSharedPreferences(this));
		m_wild_state.onResume_PaletteMode();
	}

	@Override
	protected void onPause() {
		// WildState pauses before the framework pause runs.
		m_wild_state.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		m_wild_state.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		m_api.Close();
		super.onDestroy();
	}

	/**
	 * The min_max pair is not passed on; WildState only receives the view and the bitmap.
	 */
	public void OnFrameGetSyreLioBMP(Bitmap bmp, int[] min_max) {
		m_wild_state.OnFrameGetSyreLioBMP(m_image, bmp);
	}

	public void OnFrameGetSyreLioTemperatures(int[] frame, int w, int h) {
		m_wild_state.OnFrameGetSyreLioTemperatures(frame, w, h);
	}

	public void OnDownloadFinished() {
		try {
			m_api.StartVideo();
		} catch (Exception e) {
			m_wild_state.statusPostMessage(e.getMessage());
		}
	}

	public void OnError(String error) {
		m_wild_state.statusPostMessage("Download error: " + error);
	}

	public void OnUpdateProgress(String file_name, int progress) {
		m_wild_state.statusPostMessage("Downloading " + progress + "% " + file_name);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Because of the short-circuit, the Activity's own handling, such as Back finishing it,
		// runs only when WildState returns false.
		return m_wild_state.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return m_wild_state.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return m_wild_state.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
	}
}
