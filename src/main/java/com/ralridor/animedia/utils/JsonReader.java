/*
 * Reads a raw resource into a string as soon as the object is built, and later parses that text
 * with Gson into a PlayList whose channels are sorted by name, ignoring case. The text is kept, so
 * constructUsingGson can be called more than once on the same content.
 */
package com.ralridor.animedia.utils;

import android.content.res.Resources;
import android.util.Log;

import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.model.PlayList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;

public class JsonReader {

    private static final String LOGTAG = JsonReader.class.getSimpleName();
    private String jsonString;

    public JsonReader(Resources res, int resourceId) {

        InputStream inputStream = res.openRawResource(resourceId);
        Writer writer = new StringWriter();

        try {
            // Bytes are decoded as UTF-8. readLine strips the line breaks and the lines are joined
            // with nothing between them, which is harmless for JSON because newlines there are
            // only whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            // When reading fails, the error is logged and whatever text was read up to that point
            // is still kept.
            Log.e(LOGTAG, "Unhandled exception while using JsonReader", e);
        } finally {
            try {
                // The stream is closed in the finally block so that it is released whether or not
                // reading succeeded.
                inputStream.close();
            } catch (Exception e) {
                Log.e(LOGTAG, "Unhandled exception while using JsonReader", e);
            }
        }

        jsonString = writer.toString();

    }

    public PlayList constructUsingGson() {
        Gson gson = new GsonBuilder()
                .create();
        PlayList playList = gson.fromJson(jsonString, PlayList.class);
        // The sort ignores case, so for example "alpha" comes before "Beta" even though 'B' sorts
        // below 'a' by character code.
        Collections.sort(playList.channels, new Comparator<Channel>() {
            @Override
            public int compare(Channel lhs, Channel rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
        return playList;
    }
}
