package app.input;

import app.io.LittleEndianBuffer;
import java.io.IOException;
import app.core.error.DecodeException;
import rdp.log.LogFactory;
import rdp.model.LogSink;

/**
 * Virtual class used for all VCs which belongs to audio device
 * @see app.input.AudioInput
 */
public abstract class AudioDevice {
    /**
     * The actual channelID.
     */
    private int id;

    /**
     * The dynamic channel listening me
     */
    private DynamicVirtualChannel channel;

    /**
     * The default log instance.
     */
    protected static LogSink log = LogFactory.getLogger(AudioDevice.class);

    /**
     * Returns channel name
     *
     *@return channel name.
     */
    public abstract String getName();

    /**
     * Stops the device.
     */
    public abstract void stop();

    /**
     * Sets the channel id.
     */
    final void setId(int n) {
        id = n;
    }

    /**
     * Returns the channel id.
     */
    final int getId() {
        return id;
    }

    /**
     * Sets dynamic channel that should listen to this device
     *
     *@param aChannel channel.
     */
    final void setChannel(DynamicVirtualChannel aChannel) {
        channel = aChannel;
    }

    /**
     * Receives incoming packet.
     *
     *@param buffer incoming packet.
     */
    public abstract void handlePacket(LittleEndianBuffer buffer) throws DecodeException,
            IOException;

    /**
     * Sends a packet to the server.
     *
     *@param buffer buffer that contains data.
     */
    protected final void sendPacket(LittleEndianBuffer buffer) throws DecodeException,
            IOException {
        channel.writeData(buffer, getId());
    }
}
