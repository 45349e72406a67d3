package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.PngReaderInt;

import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the thermal camera (a device). It is attached as a USB device with permission
 * granted; once the SDK opens it (ShadowCameraUsbManager) it reads the register packets the SDK
 * sends and, while the stream-state register is 2, streams frames computed from a 16-bit
 * greyscale PNG of raw counts (384x288), in the frame layout of syrelio.sdk.ConfigTable.
 */
public class UsbCamera {
	public static final int WIDTH = 384, HEIGHT = 288;
	private static final int FRAME_BYTES = 221696;
	private static final int HEADER_BYTES = FRAME_BYTES - WIDTH * HEIGHT * 2;
	private static final int REGISTER_BYTES = 512;
	private static final int STREAM_STATE = 32;
	private static final String NAME = "/dev/bus/usb/001/002";
	private static UsbCamera attached;

	private final int serial, hardware, firmware;
	private volatile short[] scene;
	private volatile short[] registers = new short[REGISTER_BYTES / 2];
	public volatile short probe = 300, tecon = 400;
	public final AtomicInteger framesSent = new AtomicInteger();
	private volatile boolean running;

	private UsbCamera(int serial, int hardware, int firmware) {
		this.serial = serial;
		this.hardware = hardware;
		this.firmware = firmware;
	}

	/** Attaches a camera showing the scene of the given PNG. */
	public static UsbCamera attach(Context context, File scenePng, int serial, int hardware, int firmware) throws IOException {
		UsbCamera camera = new UsbCamera(serial, hardware, firmware);
		camera.setScene(scenePng);
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "camera", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 100);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder(NAME, 0x1772, 0x0002, 0, 0, 0, "maker", "camera", "1.0",
				new UsbConfiguration[] { configuration }, String.valueOf(serial), false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Passing true grants permission at once, whereas on a device Android waits for the user
		// to grant it after UsbManager.requestPermission before the app may open it.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		attached = camera;
		return camera;
	}

	/** Writes a scene PNG: base counts everywhere, warm counts in a size x size square at x0, y0. */
	public static File writeScene(File file, int base, int warm, int x0, int y0, int size) {
		PngWriter png = new PngWriter(file, new ImageInfo(WIDTH, HEIGHT, 16, false, true, false));
		for (int y = 0; y < HEIGHT; y++) {
			ImageLineInt line = new ImageLineInt(png.imgInfo);
			for (int x = 0; x < WIDTH; x++) {
				line.getScanline()[x] = x >= x0 && x < x0 + size && y >= y0 && y < y0 + size ? warm : base;
			}
			png.writeRow(line);
		}
		png.end();
		return file;
	}

	/** The raw counts of each pixel from now on. */
	public void setScene(File scenePng) {
		PngReaderInt reader = new PngReaderInt(scenePng);
		short[] counts = new short[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++) {
			int[] line = ((ImageLineInt) reader.readRow(y)).getScanline();
			for (int x = 0; x < WIDTH; x++) {
				counts[y * WIDTH + x] = (short) line[x];
			}
		}
		reader.end();
		scene = counts;
	}

	static void opened(UsbDevice device, UsbDeviceConnection connection) {
		if (attached != null && NAME.equals(device.getDeviceName())) {
			attached.start(shadowOf(connection));
		}
	}

	private void start(final ShadowUsbDeviceConnection connection) {
		running = true;
		new Thread(new Runnable() {
			public void run() {
				readRegisters(connection);
			}
		}, "camera-registers").start();
		new Thread(new Runnable() {
			public void run() {
				streamFrames(connection);
			}
		}, "camera-frames").start();
	}

	private void readRegisters(ShadowUsbDeviceConnection connection) {
		byte[] packet = new byte[REGISTER_BYTES];
		while (running) {
			try {
				new DataInputStream(connection.getOutgoingDataStream()).readFully(packet);
				short[] received = new short[REGISTER_BYTES / 2];
				ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(received);
				registers = received;
			} catch (NullPointerException e) {
				pause(); // the SDK has not claimed the interface yet
			} catch (IOException e) {
				// "Pipe closed": the SDK released the device; otherwise its last writer ended.
				if ("Pipe closed".equals(e.getMessage())) {
					running = false;
				} else {
					pause();
				}
			}
		}
	}

	private void streamFrames(ShadowUsbDeviceConnection connection) {
		while (running) {
			short[] regs = registers;
			if (regs[STREAM_STATE] != 2) {
				pause();
				continue;
			}
			try {
				connection.writeIncomingData(frame(regs));
				framesSent.incrementAndGet();
			} catch (IllegalStateException e) {
				running = false;
			}
		}
	}

	private byte[] frame(short[] regs) {
		ByteBuffer frame = ByteBuffer.allocate(FRAME_BYTES).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < HEADER_BYTES / 2; i++) {
			frame.putShort(i < regs.length ? regs[i] : 0);
		}
		frame.putInt(10, serial).putShort(14, (short) hardware).putShort(16, (short) firmware);
		frame.putShort(28, probe).putShort(30, tecon);
		frame.position(HEADER_BYTES);
		frame.asShortBuffer().put(scene);
		return frame.array();
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
