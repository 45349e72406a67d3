package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test data for the device-data stand-ins, made at run time: one device's folder as the maker's
 * service serves it. The tables give the main kernel's calibration T = 15 + 0.025 * (count - 8000)
 * degrees, so counts 8000..9000 read 15..40 degrees. A TH device's a, b and c tables add 1, 2 and
 * 3 degrees (srcBuffer) and the stabilisation term tempDiff (dstBuffer 1).
 */
public class DeviceDataGenerator {
	public static final int PIXELS = 384 * 288;
	public static final int REFERENCE = 144 * 384 + 144;
	public short profile = 2;
	/** Header floats from 0x14: V0, V1, W0..W5, smoothing, thresholds, stabilisation. */
	public float[] model = { 0, 0.1f, 0, 0.1f, 0, 0, 0, 0, 0, 0, 25, 35, 40, 45, 10, 20, 0.01f, 0 };
	private final int calibType;
	private final int kind;

	public DeviceDataGenerator(int calibType, int kind) {
		this.calibType = calibType;
		this.kind = kind;
	}

	/** Writes the folder of one device; the listed pixels are zero in the map 1.bin. */
	public File write(File folder, int... zeroPixels) throws IOException, JSONException {
		folder.mkdirs();
		JSONArray files = new JSONArray();
		header(folder, files);
		double[] map = filled(2.0);
		map[REFERENCE] = 1.0;
		for (int p : zeroPixels) {
			map[p] = 0;
		}
		table(folder, files, "1.bin", map);
		String[] names = { "7", "5", "6", "2", "3", "4", "8", "9", "10" };
		double[] values = { 15, 0.025, 0, 1, 0, -8000, 0, 0, 0 };
		for (int i = 0; i < names.length; i++) {
			table(folder, files, names[i] + ".bin", filled(values[i]));
		}
		writeListed(folder, files, "11.bin", ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putDouble(0, 512).array());
		if (calibType == 1 && kind == 2) {
			String[] thNames = { "7", "5", "6", "2", "3", "4", "18", "19", "20", "21", "22" };
			for (int s = 0; s < 3; s++) {
				String state = "abc".substring(s, s + 1);
				double[] thValues = { 15, 0.025, 0, 1, 0, -8000, 0, 0, 0, 1, s + 1 };
				for (int i = 0; i < thNames.length; i++) {
					table(folder, files, thNames[i] + state + ".bin", filled(thValues[i]));
				}
				ByteBuffer block = ByteBuffer.allocate(104).order(ByteOrder.LITTLE_ENDIAN);
				block.putShort(0, (short) 512).putShort(64, (short) 7000).putShort(66, (short) 10000).putFloat(68, 0.5f);
				writeListed(folder, files, "11" + state + ".bin", block.array());
			}
		}
		write(new File(folder, "FilesList.json"), new JSONObject().put("files", files).toString().getBytes(StandardCharsets.UTF_8));
		return folder;
	}

	private void header(File folder, JSONArray files) throws IOException, JSONException {
		ByteBuffer b = ByteBuffer.allocate(4 * (0x14 + model.length)).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) calibType).putShort(profile).putShort((short) kind);
		b.put(String.format("%-66s", "thermal camera 384 rev 1.0 build generated core").getBytes(StandardCharsets.US_ASCII));
		b.putFloat(0x12 * 4, 1).putFloat(0x13 * 4, 0);
		for (int i = 0; i < model.length; i++) {
			b.putFloat((0x14 + i) * 4, model[i]);
		}
		writeListed(folder, files, "0.bin", b.array());
	}

	private static double[] filled(double value) {
		double[] t = new double[PIXELS];
		java.util.Arrays.fill(t, value);
		return t;
	}

	private void table(File folder, JSONArray files, String name, double[] values) throws IOException, JSONException {
		ByteBuffer b = ByteBuffer.allocate(values.length * (calibType == 0 ? 8 : 4)).order(ByteOrder.LITTLE_ENDIAN);
		for (double v : values) {
			if (calibType == 0) {
				b.putDouble(v);
			} else {
				b.putFloat((float) v);
			}
		}
		writeListed(folder, files, name, b.array());
	}

	private static void writeListed(File folder, JSONArray files, String name, byte[] bytes) throws IOException, JSONException {
		write(new File(folder, name), bytes);
		files.put(new JSONObject().put("name", name).put("length", bytes.length));
	}

	private static void write(File file, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}
}
