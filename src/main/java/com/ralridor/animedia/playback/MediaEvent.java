/*
 * A bus message pairing a MediaService action with the current channel, which may be null.
 */
package com.ralridor.animedia.playback;

import com.ralridor.animedia.model.Channel;

public class MediaEvent {
    public String action;
    public Channel channel;

    public MediaEvent(String action, Channel channel) {
        this.action = action;
        this.channel = channel;
    }
}
