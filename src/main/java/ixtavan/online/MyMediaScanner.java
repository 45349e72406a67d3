package ixtavan.online;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Notifies Media Scanner about new image so it propagates to the Gallery App.
 */
class MyMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient  {
	
	private MediaScannerConnection m_msc;
	private String m_path;
	
	MyMediaScanner(Context ctxt, String fname) {
		m_path = fname; 
		m_msc = new MediaScannerConnection(ctxt, this);
		// connect is asynchronous. Scanning starts in onMediaScannerConnected, and the connection
		// is closed once the scan completes.
		m_msc.connect();	
	}
	  
	public void onMediaScannerConnected() {
		m_msc.scanFile(m_path, null);
	}
	public void onScanCompleted(String path, Uri uri) {
		m_msc.disconnect();
	}
};
