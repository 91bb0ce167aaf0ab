/*
 * An ordered channel list; readers treat a null and an empty list alike.
 */
package com.ralridor.animedia.model;

import java.util.ArrayList;

public class PlayList {
    public ArrayList<Channel> channels;
}
