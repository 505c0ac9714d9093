package app.input;

public interface InputChannelListener
{
	/**
	 * Called when the input channel has been initialized.
	 */
	public void onInitialized();
}
