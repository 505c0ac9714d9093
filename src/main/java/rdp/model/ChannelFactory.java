package rdp.model;

/**
 * Subclasses build a ChannelHandle for the given audio format.
 */
public abstract class ChannelFactory {
   public abstract ChannelHandle createChannel(AudioFormat format);
}
