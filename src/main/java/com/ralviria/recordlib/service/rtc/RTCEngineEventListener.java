/*
 * Receiver for engine events dispatched by NativeRTC: registration, incoming calls, call start and
 * stop, auth failure, data channel status, service errors.
 */
package com.ralviria.recordlib.service.rtc;

public interface RTCEngineEventListener {
    public void onRegister(int code);

    public void onIncomingCall(String peer);

    public void onCallStart(int code);

    public void onCallStop(int code);

    public void onAuthFailed();

    public void onUnregister(int code);

    public void onDataChannelConnectChange(int status);

    public void onServiceError();
}
