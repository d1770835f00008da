/*
 * Connects the live room to the RTC service as the answering side of a mic-link call.
 * doFuboRegister asks the sign endpoint for credentials, writes them into the streamer config of
 * AvActivity's StreamerFragment and registers. The streamer then reports through the
 * RTCEngineEventListener methods, most of which just post a message to mHandler. The handler turns
 * those messages into is_linkingRtc and toasts, and answers an incoming call after starting the
 * push. closeFubo reuses the anchor and user saved in signed, so it has an effect only after a 200
 * sign reply.
 */
package com.welvivel.ilvb.avsdk.activity.rtchelper;

import android.os.Handler;
import android.os.Message;

import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.JsonCallback;
import com.jack.utils.Trace;
import com.jack.utils.Utils;
import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.welvivel.ilvb.AULiveApplication;
import com.welvivel.ilvb.R;
import com.welvivel.ilvb.avsdk.activity.AvActivity;

/**
 * 连麦帮助类 of the live room: registers the room's streamer for RTC as the callee and answers
 * the call that comes in. Built on the main thread; RTC callbacks are handled there.
 */
public class RTCHelper implements RTCEngineEventListener {
	/**
	 * Message codes passed from the listener methods to mHandler; the two negative codes are
	 * failure events, and each of them ends a link.
	 */
	private static final int MSG_MAIN_REGISTER = 8001;
	private static final int MSG_MAIN_START_CALL = 8002;
	private static final int MSG_MAIN_STOP_CALL = 8003;
	private static final int MSG_MAIN_INCOMMING_CALL = 8004;
	private static final int MSG_MAIN_AUTH_FAILED = -8001;
	private static final int MSG_MAIN_RTC_BREAK = -8002;

	private AvActivity mActivity;
	private Handler mHandler;
	/** True from answering until the call stops, breaks or fails. */
	public boolean is_linkingRtc = false;
	/** "anchor=...&user=..." of the one-to-one session that doFuboRegister signed; null when none. */
	private String signed;

	public RTCHelper(AvActivity activity) {
		mActivity = activity;
		// Handler() with no looper binds to the looper of the constructing thread, so messages
		// from the listener methods are handled there, whatever thread the streamer calls back on.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The streamer is looked up each time a message is handled rather than cached, so
				// it is whichever one the fragment holds at that moment.
				KSYStreamer streamer = mActivity.streamerFragment.mStreamer;
				switch (msg.what) {
				case MSG_MAIN_REGISTER:
					// arg1 carries the status that onRegister received; any value other than 200
					// counts as failure.
					if (msg.arg1 != 200) {
						Utils.showCroutonText(mActivity, "连麦注册失败");
					}
					break;
				case MSG_MAIN_INCOMMING_CALL:// 收到连麦请求，推流并接听
					// The flag is raised before answering and lowered again if answerCall returns
					// a negative code; startStream runs before answerCall.
					is_linkingRtc = true;
					streamer.startStream();
					if (streamer.answerCall() < 0) {
						is_linkingRtc = false;
						Utils.showCroutonText(mActivity, "接麦出错");
					}
					break;
				case MSG_MAIN_START_CALL:
					// Example: status 200 sets is_linkingRtc to true; any other status, such as
					// 408, sets it false and shows the failure toast.
					is_linkingRtc = msg.arg1 == 200;
					if (!is_linkingRtc) {
						Utils.showCroutonText(mActivity, "连麦失败");
					}
					break;
				case MSG_MAIN_STOP_CALL:
				// A stopped call and a service error both just end the link, with no toast.
				case MSG_MAIN_RTC_BREAK:
					is_linkingRtc = false;
					break;
				case MSG_MAIN_AUTH_FAILED:
					is_linkingRtc = false;
					Utils.showCroutonText(mActivity, "鉴权失败");
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Signs this user in the room of GET_UID_KEY, sets the RTC part of the streamer's config from
	 * the reply (callee, as the signed-in user) and registers for RTC.
	 */
	public void doFuboRegister() {
		// anchor is the room owner's uid from the intent and user is the signed-in uid; both go
		// into the URL as they are.
		final String anchor = mActivity.getIntent().getStringExtra("GET_UID_KEY");
		final String user = AULiveApplication.getUserInfo().getUid();
		RequestInformation request = new RequestInformation(
				"https://rtc.example/onetone/sign?anchor=" + anchor + "&user=" + user, "POST");
		request.setCallback(new JsonCallback<MikeEntity>() {
			@Override
			public void onCallback(MikeEntity callback) {
				if (null == callback) {
					Utils.showCroutonText(mActivity, Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					// signed is set only on a 200 reply, so closeFubo sends nothing when signing
					// failed or never happened.
					signed = "anchor=" + anchor + "&user=" + user;
					String authString = callback.user_url;
					KSYStreamer streamer = mActivity.streamerFragment.mStreamer;
					KSYStreamerConfig config = streamer.getConfig();
					// The auth string is user_url from "accesskey=" onward: for
					// "...?id=1&accesskey=k" it is "accesskey=k". The picture-in-picture box is
					// given in fractions of the frame: left 0.7 plus width 0.3 reaches the right
					// edge.
					config.setRTCAuthURI(callback.domain_url)
							.setRTCAuthString(authString.substring(authString.indexOf("accesskey=")))
							.setRTCUID(user)
							.setRTCUniqueName("aulive")
							.setRTCPipLeft(0.7f)
							.setRTCPipTop(0.05f)
							.setRTCPipWidth(0.3f)
							.setRTCPipHeight(0.3f)
							.setRTCFps(15)
							.setRTCVideoBitrate(256)
							.setEnableTLS(true)
							.setCalleeMode(true);
					// The edited config is written back before registerRTC, and the listener is
					// set before registering, so registration results reach this class.
					streamer.updateConfig(config);
					streamer.registerRTCEventListener(RTCHelper.this);
					int ret = streamer.registerRTC();
					// Only the codes -1 and -2 produce a toast here; the register status itself
					// arrives through onRegister.
					if (ret == -1) {
						Utils.showCroutonText(mActivity, "RTC鉴权注册失败");
					} else if (ret == -2) {
						Utils.showCroutonText(mActivity, "无效的鉴权配置");
					}
				} else {
					// A reply other than 200 shows the server's msg.
					Utils.showCroutonText(mActivity, callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException error) {
				Utils.showCroutonText(mActivity, Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(MikeEntity.class));
		request.execute();
	}

	/** Closes the session that doFuboRegister signed, as OneToOneHelper.closeOneToOne does. */
	public void closeFubo() {
		// Nothing was signed, so there is no session to close.
		if (signed == null) {
			return;
		}
		RequestInformation request = new RequestInformation(
				"https://rtc.example/onetone/close?" + signed, "POST");
		// The close reply and any failure are ignored.
		request.setCallback(new JsonCallback<MikeEntity>() {
			@Override
			public void onCallback(MikeEntity callback) {
			}

			@Override
			public void onFailure(AppException error) {
			}
		}.setReturnType(MikeEntity.class));
		request.execute();
	}

	@Override
	public void onRegister(int status) {
		Trace.d("onRegister status:" + status);
		// The status travels as arg1; arg2 is unused.
		mHandler.obtainMessage(MSG_MAIN_REGISTER, status, 0).sendToTarget();
	}

	@Override
	public void onIncomingCall(String remoteURI) {
		Trace.d("onIncomingCall remoteURI:" + remoteURI);
		// The remote URI is passed as obj, but the handler does not read it.
		mHandler.obtainMessage(MSG_MAIN_INCOMMING_CALL, remoteURI).sendToTarget();
	}

	@Override
	public void onCallStart(int status) {
		Trace.d("onCallStart status:" + status);
		mHandler.obtainMessage(MSG_MAIN_START_CALL, status, 0).sendToTarget();
	}

	@Override
	public void onCallStop(int status) {
		Trace.d("onCallStop status:" + status);
		mHandler.obtainMessage(MSG_MAIN_STOP_CALL, status, 0).sendToTarget();
	}

	@Override
	public void onAuthFailed() {
		Trace.d("onAuthFailed()");
		mHandler.obtainMessage(MSG_MAIN_AUTH_FAILED).sendToTarget();
	}

	@Override
	public void onUnregister(int status) {
		// Unregister and data-channel changes are only logged and leave is_linkingRtc as it is.
		Trace.d("onUnregister status:" + status);
	}

	@Override
	public void onDataChannelConnectChange(int status) {
		Trace.d("onDataChannelConnectChange status:" + status);
	}

	@Override
	public void onServiceError() {
		Trace.d("onServiceError()");
		// A service error is posted as MSG_MAIN_RTC_BREAK, which ends the link the same way a
		// stopped call does.
		mHandler.obtainMessage(MSG_MAIN_RTC_BREAK).sendToTarget();
	}
}
