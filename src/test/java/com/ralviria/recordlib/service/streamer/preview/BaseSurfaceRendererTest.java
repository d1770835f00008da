/*
 * Checks that BaseSurfaceRenderer forwards GL callbacks to its FrameListener, and that isReady
 * follows the texture the listener returns from onDrawFrame.
 */
package com.ralviria.recordlib.service.streamer.preview;

import static org.junit.Assert.*;

import com.ralviria.recordlib.service.streamer.FrameListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSurfaceRendererTest {
    @Test
    public void glCallbacksReachListenerAndReadyFollowsItsTexture() {
        final List<String> heard = new ArrayList<>();
        final int[] shift = {0};
        // An empty anonymous subclass is enough to create the renderer.
        BaseSurfaceRenderer r = new BaseSurfaceRenderer() {};
        r.initialize(null);
        r.setListener(new FrameListener() {
            public int onDrawFrame(int tex, int w, int h) { heard.add("draw " + w + "x" + h); return tex + shift[0]; }
            public void onSizeChanged(int w, int h) { heard.add(w + "x" + h); }
            public void onSurfaceCreated() { }
            public void onRelease() { }
        });
        // Surface creation reports this preview size to onSizeChanged, as the first expected entry
        // shows.
        CameraSharedData.previewWidth = 640;
        CameraSharedData.previewHeight = 480;
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 720, 1280);
        // Echoing the input texture means "not ready".
        r.onDrawFrame(null);
        assertFalse(r.isReady());
        // Returning the input plus one makes the texture differ, which turns isReady true.
        shift[0] = 1;
        r.onDrawFrame(null);
        assertTrue(r.isReady());
        // Both draws report the surface size, 720x1280, not the preview size.
        assertEquals(Arrays.asList("640x480", "720x1280", "draw 720x1280", "draw 720x1280"), heard);
    }
}
