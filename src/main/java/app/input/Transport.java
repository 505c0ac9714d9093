/*
 * Capture device contract: configure rate and channels, check frames per packet, set the sink,
 * start and close.
 */
package app.input;

import rdp.model.ByteSink;

public abstract class Transport {
	abstract public void startRecording();

	abstract public void close();

	abstract public void setSink(ByteSink sink);

	abstract public boolean acceptsFrames(int framesPerPacket);

	abstract public void configure(int sampleRate, int channels);
}
