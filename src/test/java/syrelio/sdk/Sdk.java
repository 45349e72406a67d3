package syrelio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppHost;
import stubs.DeviceDataGenerator;
import stubs.DeviceService;
import stubs.UsbCamera;

/** Test helper: the SDK joined to the camera, service and device-data stand-ins. */
class Sdk implements DeviceData_Callback {
	static final int SERIAL = 51234;
	final FrameActivity activity = Robolectric.setupActivity(FrameActivity.class);
	final File root = new File(activity.getCacheDir(), "service");
	/** 25 degrees (count 8400), with a 35-degree (8800) square of 20 pixels at 100, 100. */
	final File scene = UsbCamera.writeScene(new File(activity.getCacheDir(), "scene.png"), 8400, 8800, 100, 100, 20);
	final DeviceService service;
	UsbCamera camera;
	SyreLioAPI api;
	final List<String> events = new ArrayList<String>();

	Sdk() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Clears PixelCorrector's static instance so nothing set by an earlier test in the same
		// JVM carries over.
		ReflectionHelpers.setStaticField(PixelCorrector.class, "instance", null);
		AppHost.emptyStorage();
		service = new DeviceService(root).start();
	}

	/** Connects a camera showing the scene, with the device data of the given kind on the service. */
	Sdk connect(File scene, int calibType, int kind, int... zeroPixels) throws Exception {
		return connect(scene, new DeviceDataGenerator(calibType, kind), zeroPixels);
	}

	Sdk connect(File scene, DeviceDataGenerator data, int... zeroPixels) throws Exception {
		// The folder is named by SERIAL, the same number the camera is attached with below.
		data.write(new File(root, String.valueOf(SERIAL)), zeroPixels);
		camera = UsbCamera.attach(activity, scene, SERIAL, 2, 0x0100);
		api = new SyreLioAPI(activity);
		api.ConnectToDevice();
		api.AfterConnect();
		return this;
	}

	Sdk download() throws Exception {
		SyreLioAPI.DownloadDeviceData(this);
		// Waits at most 3000 rounds of 10 ms for a finished or error event and returns either way,
		// so a stalled download shows only in later asserts.
		for (int i = 0; i < 3000 && !events.contains("finished") && !events.toString().contains("error"); i++) {
			// Robolectric runs tasks posted to the main looper only when the test idles it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return this;
	}

	Sdk video() throws Exception {
		// StartVideo fails without downloaded device data, so the download comes first.
		download();
		api.StartVideo();
		return this;
	}

	File deviceFolder() {
		return new File(Environment.getExternalStorageDirectory(), "SyreLio/" + SERIAL);
	}

	void close() {
		if (api != null) api.Close();
		service.stop();
	}

	public void OnDownloadFinished() {
		events.add("finished");
	}

	public void OnError(String error) {
		events.add("error " + error);
	}

	public void OnUpdateProgress(String fileName, int progress) {
		events.add("progress " + progress);
	}
}
