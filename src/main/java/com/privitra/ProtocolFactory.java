/*
 * Hands the sound channel one AudioOutput per negotiated format, each built by AudioPlayer.create.
 */
package com.privitra;

import rdp.model.AudioFormat;
import rdp.model.AudioOutputFactory;
import rdp.model.AudioOutput;

public final class ProtocolFactory extends AudioOutputFactory
{
    @Override
    public final AudioOutput createOutput( AudioFormat audioFormat )
    {
        return AudioPlayer.create( audioFormat );
    }
}
