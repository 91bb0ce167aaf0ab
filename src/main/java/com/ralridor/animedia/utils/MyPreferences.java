/*
 * Stores two play lists, favourites and recent, as Gson JSON in SharedPreferences under the keys
 * "favorite" and "recent". Every read goes through getPlayListByKey, which gives null unless a
 * non-empty list is stored. Every change builds a new list from the stored one and writes it back
 * whole through updatePlayList. Channels are matched by name without regard to case.
 */
package com.ralridor.animedia.utils;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.model.PlayList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyPreferences {

    SharedPreferences sharedPreferences;

    public MyPreferences(final SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public void updatePlayList(String key, PlayList playList) {
        // commit writes synchronously and returns only once the value is stored.
        sharedPreferences.edit().putString(key, new Gson().toJson(playList)).commit();
    }

    public PlayList getFavoritePlayList() {
        return getPlayListByKey("favorite");
    }

    public PlayList getRecentPlayList() {
        return getPlayListByKey("recent");
    }

    public boolean isFavorite(final Channel inputChannel) {
        PlayList playList = getFavoritePlayList();
        if (playList != null) {
            // Iterating without a null check on channels works because getPlayListByKey only
            // returns lists whose channels are non-null and non-empty.
            for (Channel channel : playList.channels) {
                if (channel.name.equalsIgnoreCase(inputChannel.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the read-modify-write on the serial executor, one toggle at a time so that none is
     * lost, and the caller's channel flag changes later, off the calling thread.
     */
    public void toggleFavorite(final Channel channel) {

        new AsyncTask<Channel, Void, Void>() {
            @Override
            protected Void doInBackground(Channel... params) {

                PlayList newFavoritePlayList = new PlayList();
                newFavoritePlayList.channels = new ArrayList<>();

                PlayList favoritePlayList = getFavoritePlayList();
                // The stored list is copied without any entry whose name matches the toggled
                // channel. This removes the channel and also collapses any duplicates of it.
                if (favoritePlayList != null && favoritePlayList.channels != null) {
                    for (Channel favoriteChannel : favoritePlayList.channels) {
                        if (!favoriteChannel.name.equalsIgnoreCase(params[0].name)) {
                            newFavoritePlayList.channels.add(favoriteChannel);
                        }
                    }
                }

                // The flag is flipped on the caller's own Channel object, and the new value
                // decides whether the channel is added back.
                params[0].favorite = !params[0].favorite;

                // If the flag was false it becomes true, so the channel is appended and the list
                // is re-sorted by name. If it was true it becomes false, so the channel stays out
                // of the list.
                if (params[0].favorite) {
                    newFavoritePlayList.channels.add(params[0]);
                    Collections.sort(newFavoritePlayList.channels, new Comparator<Channel>() {
                        @Override
                        public int compare(Channel lhs, Channel rhs) {
                            return lhs.name.compareToIgnoreCase(rhs.name);
                        }
                    });
                }
                // When the last favourite is removed, an empty list is written, and
                // getFavoritePlayList then reads it back as null.
                updatePlayList("favorite", newFavoritePlayList);
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, channel);
    }

    public void updateRecentPlaylist(Channel inputChannel) {
        // A null channel is ignored and nothing is written.
        if (inputChannel != null) {

            PlayList recentPlayList = getRecentPlayList();
            if (recentPlayList == null) {
                recentPlayList = new PlayList();
                recentPlayList.channels = new ArrayList<>();
            }
            // The played channel goes first and older entries follow in their old order, minus any
            // with the same name. For example, [B, A, C] with A played becomes [A, B, C]. The list
            // has no length limit.
            ArrayList<Channel> newList = new ArrayList<>();
            newList.add(inputChannel);
            if (recentPlayList.channels != null) {
                for (int i = 0; i < recentPlayList.channels.size(); i++) {
                    if (!recentPlayList.channels.get(i).name.equalsIgnoreCase(inputChannel.name)) {
                        newList.add(recentPlayList.channels.get(i));
                    }
                }
            }
            recentPlayList.channels = newList;
            updatePlayList("recent", recentPlayList);
        }
    }

    private PlayList getPlayListByKey(String key) {
        // Null is returned when the key is missing, the stored JSON is null, Gson produces
        // nothing, or the channel list is null or empty.
        if (sharedPreferences.contains(key)) {
            String json = sharedPreferences.getString(key, null);
            if (json != null) {
                PlayList playList = new Gson().fromJson(
                        json, PlayList.class);
                if (playList != null && playList.channels != null
                        && !playList.channels.isEmpty()) {
                    return playList;
                }
            }
        }
        return null;
    }

}
