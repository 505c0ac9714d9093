/*
 * Reads and writes one audio format record: seven little-endian fields totalling 18 bytes (tag,
 * channels, rate, average byte rate, block align, bits per sample, extra size). When that size is
 * positive, extraDataSize bytes of extra data follow. read builds a new instance from the buffer,
 * and write emits the fields in the same order.
 */
package rdp.model;

import app.io.LittleEndianBuffer;

public final class AudioFormat {
   public int formatTag;
   public int channels;
   public int samplesPerSec;
   public int avgBytesPerSec;
   public int blockAlign;
   public int bitsPerSample;
   public byte[] extraData;
   public boolean extraDataPresent = false;
   public int extraDataSize = 0;

   public static AudioFormat read(LittleEndianBuffer buffer) {
      AudioFormat format = new AudioFormat();
      format.formatTag = buffer.readShort();
      format.channels = buffer.readShort();
      format.samplesPerSec = buffer.readInt();
      format.avgBytesPerSec = buffer.readInt();
      format.blockAlign = buffer.readShort();
      format.bitsPerSample = buffer.readShort();
      format.extraDataSize = buffer.readShort();
      if (format.extraDataSize > 0) {
         format.extraData = new byte[format.extraDataSize];
         // The bytes are copied from the current position and the skip advances past them. A size
         // of 0 or less leaves extraData null.
         buffer.getBytes(format.extraData, buffer.getPosition(), format.extraDataSize);
         buffer.skip(format.extraDataSize);
      }

      return format;
   }

   public final void write(LittleEndianBuffer buffer) {
      buffer.writeShort(this.formatTag);
      buffer.writeShort(this.channels);
      buffer.writeInt(this.samplesPerSec);
      buffer.writeInt(this.avgBytesPerSec);
      buffer.writeShort(this.blockAlign);
      buffer.writeShort(this.bitsPerSample);
      buffer.writeShort(this.extraDataSize);
      // The count comes from extraDataSize, not from the array, so extraData must hold at least
      // that many bytes.
      if (this.extraDataSize > 0) {
         buffer.putBytes(this.extraData, 0, buffer.getPosition(), this.extraDataSize);
         buffer.skip(this.extraDataSize);
      }

   }

   @Override
   public final String toString() {
      return "Audio Format, tag=" + this.formatTag + " nChannels=" + this.channels + " nSamplesPerSec=" + this.samplesPerSec + " nAvgBytesPerSec" + this.avgBytesPerSec + " nBlockAlign" + this.blockAlign + " bitsPerSample" + this.bitsPerSample + " cbSize=" + this.extraDataSize;
   }
}
