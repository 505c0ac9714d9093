package rdp.model;

/**
 * Subclasses build an AudioOutput for the given audio format.
 */
public abstract class AudioOutputFactory {
   public abstract AudioOutput createOutput(AudioFormat format);
}
