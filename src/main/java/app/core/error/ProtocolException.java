/*
 * A checked exception whose only state is its message, handed to Exception.
 */
package app.core.error;

public class ProtocolException extends Exception
{
	public ProtocolException(String message) { super(message); }
}
