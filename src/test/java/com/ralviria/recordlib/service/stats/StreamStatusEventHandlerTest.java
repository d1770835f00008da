package com.ralviria.recordlib.service.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamStatusEventHandlerTest {
    @Test
    public void eventsReachStatusAndOneOfErrorOrInfo() {
        StringBuilder heard = new StringBuilder();
        StreamStatusEventHandler h = StreamStatusEventHandler.getInstance();
        h.addOnStatusListener((w, a, b, e) -> heard.append(" s").append(w));
        h.addOnStatusErrorListener((w, a, b, e) -> heard.append(" e").append(w));
        h.addOnStatusInfoListener((w, a, b, e) -> heard.append(" i").append(w));
        h.emitEvent(-1009, 0, 0, null);
        h.emitEvent(1000, 0, 0, null);
        StreamStatusEventHandler.unInitInstance();
        StreamStatusEventHandler.getInstance().emitEvent(0, 0, 0, null);
        assertEquals(" s-1009 e-1009 s1000 i1000", heard.toString());
    }
}
