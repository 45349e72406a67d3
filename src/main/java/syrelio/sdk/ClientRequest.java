/*
 * A mutable set of strings describing the client and the device, plus a data payload, sent with
 * each service request. No field is checked, so any of them can be null.
 */
package syrelio.sdk;

/**
 * The fields of a request to the device-data service. data holds a JSONObject, null or "".
 */
public class ClientRequest 
{
	public Object data;
	public String sessionID;
	public String clientIP;
	public String serialNumber;
	public String androidVersion;
	public String appVersion;
	public String calibType;
	public String fWVersion;
	public String hWVersion;
	public String phoneIMEI;
	public String phoneHWVersion;
	
	/**
	 * A field-by-field copy; data is shared, not cloned.
	 */
	public static ClientRequest GetNewClientRequest(ClientRequest source)
	{
		// A null source throws NullPointerException at the first field read, before anything is
		// returned.
		ClientRequest copy = new ClientRequest();
		copy.data = source.data;
		// The strings are immutable, so sharing the references gives the copy the same values
		// without any risk of change through the source.
		copy.sessionID = source.sessionID;
		copy.clientIP = source.clientIP;
		copy.serialNumber = source.serialNumber;
		copy.androidVersion = source.androidVersion;
		copy.appVersion = source.appVersion;
		copy.calibType = source.calibType;
		copy.fWVersion = source.fWVersion;
		copy.hWVersion = source.hWVersion;
		copy.phoneIMEI = source.phoneIMEI;
		copy.phoneHWVersion = source.phoneHWVersion;
		return copy;
	}
}
