/*
 * Contract for an audio capture source: start, read into a ByteBuffer, stop, release, report
 * sample rate.
 */
package com.ralviria.recordlib.service.proxy;

import java.nio.ByteBuffer;

public interface AudioRecorder {

    public int start();

    public int read(ByteBuffer byteBuffer, int size);

    public int stop();

    public int release();

    public int getSampleRate();


}
