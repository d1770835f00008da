package com.ralviria.recordlib.service.core;

import android.content.Context;

/**
 * Placeholder for the software encode path (issue 7 writes it): until then every encode method
 * pushes through the hardware path.
 */
public class RecordClient extends KSYHardwareStreamer {
    public RecordClient(Context context) {
        super(context);
    }
}
