/*
 * Plays PCM audio through a streaming AudioTrack on the music stream. The static create maps the
 * protocol's bits per sample, channel count and sample rate onto Android constants. It returns
 * null instead of throwing when the API level is too low, the format is rejected or construction
 * fails, so callers must check for null. play, write, setVolume, flush and release all act on the
 * one track held here.
 */
package com.privitra;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.io.IOException;

import rdp.model.AudioFormat;
import rdp.model.AudioOutput;

public final class AudioPlayer extends AudioOutput
{
  AudioTrack track = null;
  private boolean paused = false;

  private AudioPlayer(AudioTrack audioTrack)
  {
      this.track = audioTrack;
  }

  public static boolean isSupported()
  {
      // Parses the legacy string SDK field, so API levels 1 and 2 report as unsupported.
      return Integer.parseInt(Build.VERSION.SDK) > 2;
  }

  protected static AudioPlayer create(AudioFormat format)
  {
	  if (!isSupported())
	  {
		  return null;
	  }
	  try
	  {
		  int bitsPerSample;
          // Any depth other than 16 is treated as 8-bit, and any channel count other than 1 is
          // treated as stereo.
          if(format.bitsPerSample == 16)
        	  bitsPerSample = android.media.AudioFormat.ENCODING_PCM_16BIT;
          else
        	  bitsPerSample = android.media.AudioFormat.ENCODING_PCM_8BIT;
              
          int audioChannelConfig = 0;
          if (format.channels == 1)
          {
        	  audioChannelConfig = android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
          } 
          else
          {
        	  audioChannelConfig = android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO;
          }

          int minBufSize = AudioTrack.getMinBufferSize(format.samplesPerSec, audioChannelConfig, bitsPerSample);
          if (minBufSize <= 0)
          {
        	  return null;
          }
          else
	      {
        	// The track buffer is exactly the platform minimum for this format, in streaming mode
        	// so that data arrives through write.
        	AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, format.samplesPerSec, audioChannelConfig, bitsPerSample, minBufSize, AudioTrack.MODE_STREAM);
        	return new AudioPlayer(at);
	      }
          }
          catch (Throwable t)
          {
        	  t.printStackTrace();
        	  return null;
          }
      }

  @Override
  public final void play()
  {
      track.play();
  }

  @Override
  public final void release()
  {
	  track.release();
	  paused = false;
  }

  @Override
  public final void setVolume(int left, int right)
  {
      // Volumes arrive in the range 0 to 65535 and are scaled to 0.0 to 1.0, so 32768 gives about
      // 0.5.
      float l = (float) (left / 65535.0);
      float r = (float) (right / 65535.0);
      track.setStereoVolume(l, r);
  }

  @Override
  public final void write(byte[] data, int offset, int length) throws IOException
  {
      // A zero count or a negative error code from the track is raised to the caller as an
      // IOException.
      int r = track.write(data, offset, length);
      if (r <= 0)
    	  throw new IOException("Write audio data error.");
  }

  @Override
  public final void flush()
  {
      track.flush();
  }

  @Override
  public final void pause()
  {
      paused = true;
  }
}
