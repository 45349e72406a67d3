package syrelio.sdk;

/**
 * Message types enum
 */
public enum MessageType 
{
	Message, //Describes a basic regular message type
	FWUpgrade; //Firmware upgrade message
	
	private static MessageType[] allValues = values();
	/**
	 * Maps an ordinal back to its constant; an index outside 0..1 throws. The cached array avoids
	 * the copy values() makes on each call.
	 */
	public static MessageType fromIndex(int ind){return allValues[ind];}
}
