/*
 * One list entry: either a playable station with logo URL, stream URL and details, or, through
 * either constructor, a section header that can carry an Intent to open.
 */
package com.ralridor.animedia.model;

import android.content.Intent;

import java.io.Serializable;

public class Channel implements Serializable {
    public String logo;
    public String name;
    public String header;
    public String stream;
    public String site;
    public String bitrate;
    public boolean favorite;
    public Intent intent;

    public Channel(String header) {
        this.header = header;
    }

    public Channel(String header, Intent intent) {
        this.header = header;
        this.intent = intent;
    }
}
