/*
 * Checks that StreamStatusEventHandler delivers an emitted event to the status listener and then
 * to the error or the info listener, and that unInitInstance drops the listeners along with the
 * old instance. Every listener appends a tag to one builder, so the expected string also fixes
 * their order.
 */
package com.ralviria.recordlib.service.stats;

import static org.junit.Assert.assertEquals;

import com.ralviria.recordlib.service.streamer.OnStatusListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamStatusEventHandlerTest {
    @Test
    public void eventsReachStatusAndOneOfErrorOrInfo() {
        final StringBuilder heard = new StringBuilder();
        StreamStatusEventHandler h = StreamStatusEventHandler.getInstance();
        h.addOnStatusListener(new OnStatusListener() {
            @Override
            public void onStatus(int what, int arg1, int arg2, String extra) {
                heard.append(" s").append(what);
            }
        });
        h.addOnStatusErrorListener(new StreamStatusEventHandler.OnStatusErrorListener() {
            @Override
            public void onError(int what, int arg1, int arg2, String msg) {
                heard.append(" e").append(what);
            }
        });
        h.addOnStatusInfoListener(new StreamStatusEventHandler.OnStatusInfoListener() {
            @Override
            public void onInfo(int what, int arg1, int arg2, String msg) {
                heard.append(" i").append(what);
            }
        });
        // -1009 reaches the error listener and 1000 the info listener, each after the status
        // listener.
        h.emitEvent(-1009, 0, 0, null);
        h.emitEvent(1000, 0, 0, null);
        StreamStatusEventHandler.unInitInstance();
        // The instance made after unInitInstance has no listeners, so this event adds nothing to
        // heard.
        StreamStatusEventHandler.getInstance().emitEvent(0, 0, 0, null);
        assertEquals(" s-1009 e-1009 s1000 i1000", heard.toString());
    }
}
