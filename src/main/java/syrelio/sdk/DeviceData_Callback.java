/*
 * Reports how a device-data download ends: finished, or an error message, with progress given per
 * file on the way.
 */
package syrelio.sdk;

public interface DeviceData_Callback 
{
	void OnDownloadFinished();
	void OnError(String errorMessage);
	void OnUpdateProgress(String fileName, int progress);
}
