/*
 * Game source backed by a bundled JSON array of puzzle objects, each identified by its "p" params
 * string. The constructor reads the stream once to index the known ids, and accepts checks that
 * index. create reopens and rescans the stream and parses the matching object as a GameState. A
 * read or parse failure during construction leaves the index empty, so nothing is accepted.
 */
package com.renteto.slitherlink.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticGameCreator extends GameCreator {
    /**
     * Only the keys matter; each stored value is true.
     */
    private final HashMap<String, Boolean> knownIds = new HashMap<String, Boolean>();
    private final StreamOpener source;

    public StaticGameCreator(StreamOpener openable) {
        this.source = openable;

        try {
            JSONArray arr = new JSONArray(readContent());
            int size = arr.length();
            for (int i = 0; i < size; ++i) {
                JSONObject obj = arr.getJSONObject(i);
                if (!obj.has("p")) {
                    continue;
                }
                // Objects without "p" are skipped; duplicate ids collapse to one key.
                knownIds.put(obj.getString("p"), true);
            }
        } catch (Exception e) {
            Log.e("GameCreatorStatic", "Exception: " + e);
            e.printStackTrace();
            knownIds.clear();
        }
    }

    /**
     * Reads every line not starting with "#" and joins them without separators, so comments in the
     * source must fill whole lines. Each call opens a fresh stream through the opener.
     */
    private String readContent() throws IOException {
        InputStream input = source.open();
        BufferedReader rd = new BufferedReader(new InputStreamReader(input), 8 * 1024);
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            if (line.startsWith("#")) {
                continue;
            }
            content.append(line);
        }
        input.close();
        return content.toString();
    }

    @Override
    public boolean accepts(GameParams p) {
        return knownIds.containsKey(p.toString());
    }

    /**
     * Returns null instead of throwing when reading fails or no object matches; the first matching
     * object wins.
     */
    @Override
    public GameState create(GameParams params) throws GameCreationException {
        String paramsString = params.toString();
        String line = null;
        try {
            JSONArray arr = new JSONArray(readContent());
            int size = arr.length();
            for (int i = 0; i < size; ++i) {
                JSONObject obj = arr.getJSONObject(i);
                if (!obj.has("p")) {
                    continue;
                }
                if (obj.getString("p").equals(paramsString)) {
                    line = obj.toString();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("GameCreatorStatic", "Exception: " + e);
            e.printStackTrace();
            return null;
        }
        if (line == null) {
            Log.e("GameCreatorStatic", "Strange -- no game available for '" + params + "'");
            return null;
        }
        return GameState.parse(line);
    }

    /**
     * Must return a new stream on each call, since readContent closes it after reading.
     */
    public interface StreamOpener {
        InputStream open();
    }
}
