/*
 * Covers the device-data download and the service client against a local service whose folders are
 * named by serial. A full download must fetch every listed file at its listed length and must give
 * each file the MD5 that createChecksum computes. An unknown serial, an unreadable file, a file
 * missing from the list and a stopped service must each report their own error, and
 * CheckDeviceData must then stay false. getDeviceMessages must turn a message list into typed rule
 * actions.
 */
package syrelio.sdk;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UsbCamera;

/** Device data, service messages and checksums. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
	private Sdk sdk;

	@Before
	public void setUp() throws Exception {
		sdk = new Sdk();
	}

	@After
	public void tearDown() {
		sdk.close();
	}

	@Test
	public void downloadFetchesEveryListedFile() throws Exception {
		sdk.connect(sdk.scene, 0, 0);
		// Connecting alone does not fetch the device data.
		assertFalse(SyreLioAPI.CheckDeviceData());
		sdk.download();
		assertEquals("finished", sdk.events.get(sdk.events.size() - 1));
		// The last event must be "finished", with a 50% progress report somewhere before it.
		assertTrue(sdk.events.contains("progress 50"));
		assertTrue(SyreLioAPI.CheckDeviceData());
		JSONArray files = new JSONObject(new String(Files.readAllBytes(new File(sdk.deviceFolder(), "FilesList.json").toPath()))).getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			File f = new File(sdk.deviceFolder(), files.getJSONObject(i).getString("name"));
			assertEquals(f.getName(), files.getJSONObject(i).getLong("length"), f.length());
		}
		File map = new File(sdk.deviceFolder(), "1.bin");
		// createChecksum must give the same bytes as an MD5 digest of the whole file.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(map.toPath())), new DeviceData(null).createChecksum(map));
	}

	@Test
	public void anUnknownSerialAnUnservedFileOrNoServiceFails() throws Exception {
		sdk.connect(sdk.scene, 0, 0);
		File served = new File(sdk.root, String.valueOf(Sdk.SERIAL));
		File other = new File(sdk.root, "other");
		// Renaming the served folder makes the serial unknown to the service.
		served.renameTo(other);
		sdk.download();
		assertEquals("error DownloadFailedBadSN", sdk.events.get(sdk.events.size() - 1));
		// a listed file that the service cannot read: its error is not saved, and the download fails
		other.renameTo(served);
		// A directory in the file's place is listed but cannot be read as a file.
		new File(served, "9.bin").delete();
		new File(served, "9.bin").mkdir();
		sdk.events.clear();
		sdk.download();
		assertEquals("error DownloadFailed", sdk.events.get(sdk.events.size() - 1));
		// A failed file is not saved locally.
		assertFalse(new File(sdk.deviceFolder(), "9.bin").exists());
		// the missing file is no longer on the service's list
		new File(served, "9.bin").delete();
		assertFalse(SyreLioAPI.CheckDeviceData());
		sdk.events.clear();
		sdk.download();
		// This time the whole event list is exactly one error.
		assertEquals("[error Download failed, Please try again.]", sdk.events.toString());
		// With the service stopped, the download ends with DownloadFailed, and the data is still
		// not present.
		sdk.service.stop();
		sdk.events.clear();
		sdk.download();
		assertEquals("[error DownloadFailed]", sdk.events.toString());
		assertFalse(SyreLioAPI.CheckDeviceData());
	}

	@Test
	public void deviceMessagesComeWithTheirType() throws Exception {
		File folder = new File(sdk.root, "42");
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "messages.json"))) {
			// typeID 1 must map to FWUpgrade; text, description and attachment must land in name,
			// value and description.
			out.write("[{\"typeID\":1,\"text\":\"Upgrade\",\"description\":\"2.0\",\"attachment\":\"fw.bin\"}]".getBytes());
		}
		ClientRequest request = new ClientRequest();
		request.serialNumber = "42";
		ServiceClient client = new ServiceClient();
		client.setRequest(request);
		ApiResponse response = client.getDeviceMessages();
		assertFalse(response.hasError);
		assertEquals(MessageType.FWUpgrade, response.ruleActions[0].type);
		assertEquals("Upgrade", response.ruleActions[0].name);
		assertEquals("2.0", response.ruleActions[0].value);
		assertEquals("fw.bin", response.ruleActions[0].description);
		request.serialNumber = "43";
		// A serial with no folder on the service gives an error response.
		assertTrue(client.getDeviceMessages().hasError);
	}
}
