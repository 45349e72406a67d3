package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import ixtavan.online.MainActivity;
import syrelio.sdk.SyreLioAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Launcher (the host's part, no more): starts MainActivity as an install and the system would,
 * with the camera, service, device-data and RenderScript stand-ins, and performs the user's
 * actions on it.
 */
public class AppHost {
	public static final int SERIAL = 60123;
	public final UsbCamera camera;
	public final MainActivity activity;
	private final DeviceService service;
	private final ActivityController<MainActivity> controller;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private long lastIdle = System.currentTimeMillis();

	/** prefs: "key=value" pairs set before the start; true and false are booleans. */
	public AppHost(File scene, String... prefs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		// the notify sound and the notification sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		emptyStorage();
		delete(mediaFolder());
		File root = new File(app.getCacheDir(), "service");
		new DeviceDataGenerator(0, 0).write(new File(root, String.valueOf(SERIAL)));
		service = new DeviceService(root).start();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String pref : prefs) {
			String[] kv = pref.split("=", 2);
			if (kv[1].equals("true") || kv[1].equals("false")) editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			else editor.putString(kv[0], kv[1]);
		}
		editor.commit();
		camera = UsbCamera.attach(app, scene, SERIAL, 2, 0x0100);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// the first picture: the device data is there and the video runs
		ImageView picture = (ImageView) view("imageView1");
		for (int i = 0; i < 6000 && picture.getDrawable() == null; i++) {
			idle();
			Thread.sleep(10);
		}
	}

	/** SyreLioAPI keeps the storage folder of the first run in this JVM: every run uses it, empty. */
	public static void emptyStorage() {
		File folder = new File(SyreLioAPI.mSyrelioPath);
		ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
		delete(folder);
		folder.mkdirs();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
		file.delete();
	}

	/** Runs the main looper until the camera has sent n more frames. */
	public void waitFrames(int n) throws InterruptedException {
		int target = camera.framesSent.get() + n;
		for (int i = 0; i < 6000 && camera.framesSent.get() < target; i++) {
			idle();
			Thread.sleep(10);
		}
		Thread.sleep(100);
		idle();
	}

	/** Runs the main looper, its clock kept in step with the real time the frames take. */
	private void idle() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastIdle)));
		lastIdle = now;
	}

	public View view(String idName) {
		return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
	}

	public String text(String idName) {
		return ((TextView) view(idName)).getText().toString();
	}

	public void click(String idName) {
		view(idName).performClick();
		idle();
	}

	public void longClick(String idName) {
		view(idName).performLongClick();
		idle();
	}

	/** A press of a key, held long enough for a long press when hold is set. */
	public void press(int keyCode, boolean hold) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
		if (hold) {
			activity.dispatchKeyEvent(new KeyEvent(down, down + 600, KeyEvent.ACTION_DOWN, keyCode, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		}
		activity.dispatchKeyEvent(new KeyEvent(down, down + 700, KeyEvent.ACTION_UP, keyCode, 0));
		idle();
	}

	/** Turns the device to 0, 90, 180 or 270 degrees, as its accelerometer reports it. */
	public void rotate(int degrees) {
		float g = SensorManager.GRAVITY_EARTH;
		float[][] values = { { 0, g, 0 }, { -g, 0, 0 }, { 0, -g, 0 }, { g, 0, 0 } };
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, values[degrees / 90 % 4]).build());
		idle();
	}

	public File mediaFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	public String[] savedFiles() {
		String[] names = mediaFolder().list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return names;
	}

	public void screenshot(File png) {
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		PngWriter writer = new PngWriter(png, new ImageInfo(shot.getWidth(), shot.getHeight(), 8, true));
		int[] argb = new int[shot.getWidth()];
		for (int y = 0; y < shot.getHeight(); y++) {
			shot.getPixels(argb, 0, shot.getWidth(), 0, y, shot.getWidth(), 1);
			ImageLineInt line = new ImageLineInt(writer.imgInfo);
			for (int x = 0; x < argb.length; x++) {
				for (int c = 0; c < 4; c++) line.getScanline()[4 * x + c] = argb[x] >> (c == 3 ? 24 : 16 - 8 * c) & 0xFF;
			}
			writer.writeRow(line);
		}
		writer.end();
	}

	public void close() {
		controller.pause().stop().destroy();
		service.stop();
	}
}
