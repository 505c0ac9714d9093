/*
 * Filters the audio formats a server offers to the sound channel, accepting PCM and, when enabled,
 * mono GSM, in both cases only at 22050 samples per second or more.
 */
package com.privitra;

import remote.client.channel.SoundChannel;

import rdp.model.AudioFormat;
import rdp.model.AudioOutputFactory;

public final class InputFilter extends SoundChannel
{

        /**
         * Gates GSM only; PCM acceptance does not read it.
         */
        public boolean enabled;

        public InputFilter( AudioOutputFactory channelFactory, int index )
        {
                super( channelFactory, index );
        }

        @Override
        public final boolean accept( AudioFormat format )
        {
                boolean ret = false;

                // E.g. PCM at 11025 samples per second fails here and returns false; any tag other
                // than 1 or 49 also returns false.
                if (format.samplesPerSec >= 22050)
                {
                switch( format.formatTag )
                {
                    case 1: // PCM
                        ret = true;
                        break;
                    case 49: // GSM
                        ret = format.channels == 1 && enabled;
                        break;
                }
                }
                return ret;
        }
}
