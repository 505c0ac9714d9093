package rdp.client.protocol;

/** Thrown by the connection when the server redirects the session. */
public class RdpException extends Exception
{
	public RdpException(String message) { super(message); }
}
