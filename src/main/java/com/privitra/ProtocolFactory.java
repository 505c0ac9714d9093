package com.privitra;

import rdp.model.AudioFormat;
import rdp.model.ChannelFactory;
import rdp.model.ChannelHandle;

/**
 * Every channel requested is created from the audio format alone.
 */
public final class ProtocolFactory extends ChannelFactory
{
    @Override
    public final ChannelHandle createChannel( AudioFormat audioFormat )
    {
        return AudioPlayer.create( audioFormat );
    }
}
