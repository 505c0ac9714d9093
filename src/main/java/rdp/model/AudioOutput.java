package rdp.model;

/**
 * An audio output made by AudioOutputFactory for one format. PCM goes in through write, so a codec
 * can decode straight into it.
 */
public abstract class AudioOutput extends ByteSink {
   public abstract void play();

   public abstract void pause();

   public abstract void flush();

   public abstract void release();

   public abstract void setVolume(int left, int right);
}
