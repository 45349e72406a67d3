/*
 * A plain holder for one service reply: an error flag and message, a session id, rule actions and
 * the file list.
 */
package syrelio.sdk;

/**
 * The parsed answer of the device-data service.
 */
public class ApiResponse 
{
	public boolean hasError;
	public String errorMessage;
	public String sessionId;
	public ResponseInfo[] ruleActions;
	public File[] files;
}
