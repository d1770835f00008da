/*
 * Static bridge to a native RTC engine. Java calls the native methods to initialize, register,
 * place or answer calls and push audio and video, and native code calls back into the
 * @CalledByNative methods. Raw audio and raw video go to at most one listener each; each is held
 * in a static field that its setter replaces. Engine events fan out to every live
 * RTCEngineEventListener in a shared static list of weak references. Several of these dispatchers
 * forward only result codes of 200 or more.
 */
package com.ralviria.recordlib.service.rtc;

import android.util.Log;
import android.view.Surface;

import com.ksyun.media.player.annotations.CalledByNative;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NativeRTC {
    private static final boolean DEBUG = true;
    private static final String TAG = "NativeRTC";

    /**
     * Holds WeakReference entries to RTCEngineEventListener; because the list is raw, each entry
     * is cast when read, and entries whose listener was collected stay until
     * unRegisterAllEventListeners.
     */
    private static List mEventListeners = new ArrayList();
    private static VideoRawDataListener mVideoRawDataListener = null;
    private static AudioRawDataListener mAudioRawDataListener = null;

    public native static int init(String context, boolean enableAec, boolean enableAgc, int audioBitrate, int videoBitrate, int width, int height, int fps, String username, String domain, String password);

    public native static int uninit();

    public native static int register(String username, String domain, String password);

    public native static int unregister();

    public native static int startCall(String number, String realm);

    public native static int answerCall();

    public native static int rejectCall();

    public native static int stopCall();

    public native static int putVoiceData(ByteBuffer data, int size, int ts);

    public native static int putVideoData(ByteBuffer data, int size, int ts);

    public native static void processAudio(short[] data, int length);

    public native static void processVideo(byte[] data, int size, int format, int width, int height, int rotation, boolean flipHorizontal);

    public native static int initializeAndroidGlobals(Object context, boolean videoDisabled, boolean videoDecAccelerated, boolean videoEncAccelerated);

    public native static int setPreviewSurface(Surface surface);

    public native static int setStreamSurface(Surface surface, int streamIndex);

    public native static void setActivityPaused(boolean paused);

    /**
     * Replaces any previous video listener; passing null stops raw video delivery, since
     * onVideoRawData checks for null.
     */
    public static void setVideoRawDataListener(VideoRawDataListener listener){
        mVideoRawDataListener = listener;
    }

    public static void setAudioRawDataListener(AudioRawDataListener listener){
        mAudioRawDataListener = listener;
    }

    public native static int setCaptureOrient(int orient);

    @CalledByNative
    public static void onAudioRawData(byte[] buff, int size, long ts){
        if(mAudioRawDataListener != null){
            mAudioRawDataListener.onRTCAudioRawData(buff, size, ts);
        }
    }
    @CalledByNative
    public static void onVideoRawData(byte[] buff, int format, int width, int height){
        if(mVideoRawDataListener != null){
            mVideoRawDataListener.onVideoRawData(buff, format, width, height);
        }
    }

    @CalledByNative
    public static void onIncommingCall(String peer){
        if (DEBUG)
            Log.d(TAG, "onIncommingCall, " + peer);
        for (Iterator i = mEventListeners.iterator(); i.hasNext();) {
            WeakReference reference = (WeakReference) i.next();
            // Entries whose listener has been collected are skipped, not removed.
            if (reference.get() != null)
                ((RTCEngineEventListener)reference.get()).onIncomingCall(peer);
        }
    }
    @CalledByNative
    public static void onNotifyVideoStreamRenderID(int renderId)
    {
        if (DEBUG)
            Log.d(TAG, "onNotifyVideoStreamRenderID, " + renderId);
    }

    @CalledByNative
    public static void onRegister(int code)
    {
        // Codes below 200 are dropped, so a code of 100 reaches no listener, while 200 and 403
        // both reach every live listener.
        if (code >= 200){
            for (Iterator i = mEventListeners.iterator(); i.hasNext(); ) {
                WeakReference reference = (WeakReference) i.next();
                if (reference.get() != null){
                    ((RTCEngineEventListener)reference.get()).onRegister(code);
                }
            }
            return;
        }
    }

    @CalledByNative
    public static void onServiceError()
    {
        // Unlike the register and call dispatchers, this one forwards with no code filter.
        for (Iterator i = mEventListeners.iterator(); i.hasNext(); ) {
            WeakReference reference = (WeakReference) i.next();
            if (reference.get() != null){
                ((RTCEngineEventListener)reference.get()).onServiceError();
            }
        }
    }

    @CalledByNative
    public static void onDataChannelConnectChange(int status){
        for (Iterator i = mEventListeners.iterator(); i.hasNext();) {
            WeakReference reference = (WeakReference) i.next();
            if (reference.get() != null){
                ((RTCEngineEventListener)reference.get()).onDataChannelConnectChange(status);
            }
        }
    }

    @CalledByNative
    public static void onStartCall(int code){
        if (DEBUG)
            Log.d(TAG, "onStartCall, " + code);
        // The same threshold applies: only codes of 200 or more reach onCallStart.
        if (code >= 200)
            for (Iterator i = mEventListeners.iterator(); i.hasNext();) {
                WeakReference reference = (WeakReference) i.next();
                if (reference.get() != null){
                    ((RTCEngineEventListener)reference.get()).onCallStart(code);
                }
            }
    }

    @CalledByNative
    public static void onStopCall(int code){
        if (DEBUG)
            Log.d(TAG, "onStopCall, " + code);
        if (code >= 200)
            for (Iterator i = mEventListeners.iterator(); i.hasNext();) {
                WeakReference reference = (WeakReference) i.next();
                if (reference.get() != null){
                    ((RTCEngineEventListener)reference.get()).onCallStop(code);
                }
            }
    }

    @CalledByNative
    public static void onUnregister(int code)
    {
        if (DEBUG)
            Log.d(TAG, "onUnregister, " + code);
        // Unregister results below 200 are ignored here too.
        if (code >= 200)
            for (Iterator i = mEventListeners.iterator(); i.hasNext();) {
                WeakReference reference = (WeakReference) i.next();
                if (reference.get() != null){
                    ((RTCEngineEventListener)reference.get()).onUnregister(code);
                }
            }
    }

    public static void registerEventListener(RTCEngineEventListener listener){
        // the list holds weak references, so compare against their referents
        for (Iterator i = mEventListeners.iterator(); i.hasNext();) {
            // The comparison is by identity, so registering the same listener twice adds it once,
            // while an equal but distinct object is added again.
            if (((WeakReference) i.next()).get() == listener) {
                return;
            }
        }
        // Only a weak reference is kept, so the caller must hold the listener strongly for it to
        // keep receiving events.
        mEventListeners.add(new WeakReference(listener));
    }

    public static void unRegisterAllEventListeners(){
        // Removes every entry, including live listeners, because no removal of a single listener
        // exists.
        mEventListeners.clear();
    }

    public static void onAuthFailed()
    {
        for (Iterator i = mEventListeners.iterator(); i.hasNext();) {
            WeakReference reference = (WeakReference) i.next();
            if (reference.get() != null)
                ((RTCEngineEventListener)reference.get()).onAuthFailed();
        }
    }
}
