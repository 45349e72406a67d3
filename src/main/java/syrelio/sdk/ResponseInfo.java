package syrelio.sdk;

/**
 * Message properties passed to the client.
 */
public class ResponseInfo 
{
	/**
	 * One entry of an ApiResponse ruleActions array.
	 */
	public MessageType type; 
	public String name; 
	public String value;
	public String description;
}
