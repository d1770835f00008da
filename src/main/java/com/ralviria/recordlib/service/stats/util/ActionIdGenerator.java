package com.ralviria.recordlib.service.stats.util;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Ids for the stream logs: an action id names one push of a stream, a generated id one log
 * session.
 */
public class ActionIdGenerator {

    /**
     * The stream name (last path segment of the push URL) and the start time, e.g.
     * "rtmp://host/live/room1?k=v" gives "room1_1700000000000". Null for an empty or malformed URL
     * or one without a stream name.
     */
    public static String createActionId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String path;
        try {
            path = new URI(url).getPath();
        } catch (URISyntaxException e) {
            return null;
        }
        if (path == null) {
            return null;
        }
        String streamName = path.substring(path.lastIndexOf('/') + 1);
        if (streamName.isEmpty()) {
            return null;
        }
        return streamName + "_" + System.currentTimeMillis();
    }

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
