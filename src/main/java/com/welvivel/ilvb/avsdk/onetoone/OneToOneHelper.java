/*
 * Runs one one-to-one video link through the streamer held by OneToOneActivity. hostRTCInfo or
 * playerRTCInfo fetches signed auth strings, configures the streamer and registers RTC. Each
 * streamer listener callback is posted as a message to a Handler. The handler's switch invites the
 * peer or starts the call after registration, starts the timer when the call begins, answers
 * incoming calls and closes the activity on stop, break or answer failure. Text messages tagged
 * with the 1v1 extras go out through RongIMClient, and the two handle*TCTMsg methods react to the
 * tags that arrive. The shared flags is_linkingRtc and recording decide whether ending goes
 * through stopCall or straight to beforClose.
 */
package com.welvivel.ilvb.avsdk.onetoone;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.JsonCallback;
import com.jack.utils.Trace;
import com.jack.utils.Utils;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.welvivel.ilvb.AULiveApplication;
import com.welvivel.ilvb.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

/**
 * 连麦帮助类
 */
public class OneToOneHelper implements RTCEngineEventListener {
	/**
	 * Built in init with the no-argument Handler constructor, so it is bound to the looper of the
	 * thread that builds this helper; every RTC callback runs its UI work through it.
	 */
	private Handler mHandler;
	private OneToOneActivity mActivity;
	/**
	 * Set on the first successful registration, so a repeated status-200 onRegister does not send
	 * a second invite or start a second call.
	 */
	public boolean is_register = false;
	private static final int MSG_MAIN_REGISTER = 8001;
	private static final int MSG_MAIN_START_CALL = 8002;
	private static final int MSG_MAIN_STOP_CALL = 8003;
	private static final int MSG_MAIN_INCOMMING_CALL = 8004;
    private static final int MSG_MAIN_UNREGISTER = 8005;
	/**
	 * Negative codes mark failure events; they and the two public RTC_GET_AUTH_INFO codes share
	 * the handler's switch, so all values must stay distinct.
	 */
	private static final int MSG_MAIN_AUTH_FAILED = -8001;
    private static final int MSG_MAIN_RTC_BREAK = -8002;
    private static final int MSG_MAIN_RTC_AGREE = 8006;

	public static final int RTC_GET_AUTH_INFO_SUCC = 6000;
    public static final int RTC_GET_AUTH_INFO_FAILED = -6000;


	/**
	 * Values placed in a TextMessage's extra: invite is sent by doHandleRegister, and the others
	 * are matched in handleHostTCTMsg and handlePlayerTCTMsg.
	 */
	public static String onetoone_invite = "1v1:invite";
	public static String onetoone_reject = "1v1:reject";
	public static String onetoone_hangup = "1v1:hangup";
	public static String onetoone_award = "1v1:award";
	public static String onetoone_noresponse = "1v1:noresponse";
	public OneToOneHelper(OneToOneActivity activity) {
		mActivity = activity;
		init();
	}
	/**
	 * Set to the user argument when a sign request succeeds; the creator side passes it to
	 * startCall.
	 */
	public String linking_uid = null;
	/**
	 * True once a call has started or an incoming call is being answered; while true, a hangup
	 * goes through stopCall, whose onCallStop later closes the activity, instead of closing at
	 * once.
	 */
	public boolean is_linkingRtc = false;
	/**
	 * Set only when an incoming call starts the stream, so beforClose stops the stream only on
	 * that path.
	 */
	public boolean recording = false;
	private void init() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (null == msg) {
					return;
				}
				// The text of the message object is used only by the default branch.
				String description = null;
				if (null != msg.obj) {
					description = msg.obj.toString();
				}

				switch (msg.what) {
				case MSG_MAIN_REGISTER:
					/**
					 * 注册成功，呼叫对方
					 */
					int status = msg.arg1;
					// Only status 200 counts as success; any other status reaches doHandleRegister
					// as -1, which shows the registration-failure toast.
					if(status == 200){
						if(!is_register){
							is_register = true;
							doHandleRegister(status);
						}
					}else{
						doHandleRegister(-1);
					}
					break;
				case MSG_MAIN_START_CALL:
					/**
					 * 双方建立连接成功
					 */
					status = msg.arg1;
					if (status == 200) {
						// The chronometer's base is reset to the current elapsed time, so it
						// counts from zero from the moment the link is up.
						mActivity.chronometer.setBase(SystemClock.elapsedRealtime());
						mActivity.chronometer.start();
						/**
						 * 修改连麦状态
						 */
						is_linkingRtc = true;
						/**
						 * 取消计时提示窗口
						 */
						if(mActivity.waiting_Timer!=null){
							mActivity.waiting_Timer.cancel();
							mActivity.waiting_Timer.purge();
							mActivity.waiting_Timer = null;
						}
						mActivity.call_root_views.setVisibility(View.GONE);
					} else{
						// A status below 200 only hides the call views; a status above 200 shows a
						// failure toast and leaves the views as they are.
						if(status < 200){
							mActivity.call_root_views.setVisibility(View.GONE);
						}else{
							Utils.setCustomViewToast((ViewGroup)mActivity.getLayoutInflater().inflate(R.layout.my_toast, null), true, "一对一连麦失败");
						}
					}

					break;
				case MSG_MAIN_STOP_CALL:
					status = msg.arg1;
					is_linkingRtc = false;
					mActivity.chronometer.stop();
                    Trace.d("MSG_MAIN_STOP_CALL");
                    // beforClose stops the stream if one is recording and then finishes the
                    // activity.
                    beforClose();
					break;
				case MSG_MAIN_INCOMMING_CALL://收到一对一连麦请求，直接接听
					is_linkingRtc = true;
					// The stream is started before answering, and recording is set so beforClose
					// will stop it later.
					mActivity.streamerFragment.mStreamer.startStream();
                    recording = true;
                    // A negative answerCall result unregisters RTC and closes the activity; the
                    // flags set just above stay true until beforClose clears recording.
                    if(mActivity.streamerFragment.mStreamer.answerCall() < 0){
						Utils.setCustomViewToast((ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.my_toast, null), true, "接麦出错");
						Trace.d("answerCall() < 0");
						mActivity.streamerFragment.mStreamer.unregisterRTC();
						beforClose();
					}else{
						Trace.d("answerCall() startStream");
                    }
					break;
                case MSG_MAIN_RTC_AGREE:
                    break;
                // Posted by onServiceError; the peer is reported as offline and the activity
                // closes.
                case MSG_MAIN_RTC_BREAK:
                    is_linkingRtc = false;//修改连线状态
					Utils.setCustomViewToast((ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.my_toast, null), true, "对方用户已断网");
                    beforClose();
                    break;
				case MSG_MAIN_AUTH_FAILED:
				case RTC_GET_AUTH_INFO_FAILED:
                    // An auth failure only clears the link flag and shows a toast; the activity
                    // stays open.
                    is_linkingRtc = false;//修改连线状态
					Utils.setCustomViewToast((ViewGroup)mActivity.getLayoutInflater().inflate(R.layout.my_toast, null), true, "鉴权失败");
					break;
				case RTC_GET_AUTH_INFO_SUCC:
                    break;
                case MSG_MAIN_UNREGISTER:
                    // The unregister status is read but triggers no further action.
                    status = msg.arg1;
					break;
				default:
					// Unknown codes show their object's text as a toast, and do nothing when there
					// is no object.
					if (null != msg.obj) {
						Toast.makeText(mActivity, description,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}
	/**
	 * Can be called from several paths; the is_in_destroy flag makes sure finish runs at most
	 * once, and the stream is stopped only when the streamer exists and recording is set.
	 */
	public void beforClose() {
        if (mActivity.streamerFragment.mStreamer != null&&recording) {
            mActivity.streamerFragment.mStreamer.stopStream();
            recording = false;
        }
        if (!mActivity.is_in_destroy) {
            mActivity.is_in_destroy = true;
            mActivity.finish();
        }
    }
	private void doHandleRegister(int reason) {

		// The side that is not the creator sends an invite to target_uid, tagged with
		// onetoone_invite and carrying the current user's id, nickname and face URI; the creator
		// instead places the call to linking_uid.
		if(reason == 200){
			if(!mActivity.is_creater){
                TextMessage invite_msg = TextMessage.obtain("视频邀请");
                UserInfo userInfo = new UserInfo(AULiveApplication.getUserInfo().getUid(), AULiveApplication.getUserInfo().getNickname(), Uri.parse(AULiveApplication.getUserInfo().getFace()));
                invite_msg.setUserInfo(userInfo);
                invite_msg.setExtra(onetoone_invite);

				doSendRTCMsg(invite_msg,mActivity.target_uid);
				
			}else{
				/**
				 * 呼叫对方
				 */
				Trace.d("mStreamer.startCall:" + linking_uid);
                if(mActivity.streamerFragment.mStreamer.startCall(linking_uid) < 0) {
					Utils.setCustomViewToast((ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.my_toast, null), true, "呼叫视频连麦失败");
				}
                // The call views are hidden even when startCall returned a negative value.
                mActivity.call_root_views.setVisibility(View.GONE);
			}

		}else{
			Utils.setCustomViewToast((ViewGroup)mActivity.getLayoutInflater().inflate(R.layout.my_toast, null), true, "一对一邀请失败:注册失败");
		}
		
	}

	/**
	 * Holds the last sign response that came back with status 200.
	 */
	public MikeEntity rtc_callback = null;

	@Override
    public void onRegister(int status) {
        Trace.d("onRegister status:" + status);
        mHandler.obtainMessage(MSG_MAIN_REGISTER, status, 0).sendToTarget();
    }

    @Override
    public void onUnregister(int status) {
        Trace.d("onUnregister status:" + status);
        mHandler.obtainMessage(MSG_MAIN_UNREGISTER, status, 0).sendToTarget();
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
	public void onIncomingCall(String remoteURI) {
		
		Trace.d("onIncomingCall remoteURI:" + remoteURI);
		// The remote URI travels as the message object; its case does not read it.
		mHandler.obtainMessage(MSG_MAIN_INCOMMING_CALL,remoteURI).sendToTarget();

	}

    @Override
    public void onServiceError() {
		Trace.d("onServiceError()");
        // This two-argument form makes 0 the message object rather than arg1.
        mHandler.obtainMessage(MSG_MAIN_RTC_BREAK, 0).sendToTarget();
    }

    @Override
    public void onDataChannelConnectChange(int status) {
		// Data channel changes are only logged.
		Trace.d("--------onDataChannelConnectChange status = " + status);
    }

    @Override
	public void onAuthFailed() {

		Trace.d("onAuthFailed()");
		if (null != mHandler) {
			mHandler.obtainMessage(MSG_MAIN_AUTH_FAILED).sendToTarget();
		}

	}
	/**
	 * host
	 * ***/
	public void hostRTCInfo(final String anchor, final String user) {
		Trace.d("hostRTCInfo String anchor:"+anchor +" String user:"+user);
       RequestInformation request = null;
		try {

			request = new RequestInformation("https://rtc.example/onetone/sign?anchor=" + anchor + "&user=" + user, "POST");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		request.setCallback(new JsonCallback<MikeEntity>() {
			@Override
			public void onCallback(MikeEntity callback) {
				if(null==callback){
					Utils.showCroutonText(mActivity, Utils.trans(R.string.get_info_fail));
					
				}else if(callback.getStat()==200){
					rtc_callback=callback;
					linking_uid = user;
					/**
					 * 鉴权
					 * ***/
					String authString = callback.live_url;
					Trace.d("hostRTCInfo auth info received");
					KSYStreamerConfig mStreamerBuilder =  mActivity.streamerFragment.mStreamer.getConfig();
					mStreamerBuilder.setRTCAuthURI(callback.domain_url)
							.setRTCAuthString(authString.substring(authString.indexOf("accesskey=")))
							.setRTCUID(anchor)
							.setRTCUniqueName("aulive")
							.setRTCPipLeft(0.7f)
							.setRTCPipTop(0.05f)
							.setRTCPipWidth(0.3f)
							.setRTCPipHeight(0.3f)
							.setRTCFps(15)
	                        .setRTCVideoBitrate(256)
	                        .setEnableTLS(true)
							.setCalleeMode(false);
					mActivity.streamerFragment.mStreamer.updateConfig(mStreamerBuilder);
					mActivity.streamerFragment.mStreamer.registerRTCEventListener(OneToOneHelper.this);
					// Return codes -1 and -2 close the activity at once; any other value waits for
					// onRegister to report the result.
					int ret = mActivity.streamerFragment.mStreamer.registerRTC();
	                if (ret == -1) {
	                    Utils.showCroutonText(mActivity, "RTC鉴权注册失败");
	                    beforClose();
	                } else if (ret == -2) {
	                    Utils.showCroutonText(mActivity, "无效的鉴权配置");
	                    beforClose();
	                }
	                // On the host side the progress dialog is dismissed after registration has
	                // been attempted, whatever its return code.
	                mActivity.stopProgressDialog();
				}else{
					ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.my_toast, null);
					// Status 520 stops the call or closes, and because it is not 503 it then also
					// falls into the else branch's toast. Status 503 shows the toast and then
					// stops or closes. Any other status only shows the server message.
					if(callback.getStat()==520){
						if(is_linkingRtc){
							mActivity.streamerFragment.mStreamer.stopCall();
						}else{
							beforClose();
						}
					}
					if(callback.getStat()==503){
                    	Utils.setCustomViewToast(root, true,callback.getMsg());
                    	if(is_linkingRtc){
							mActivity.streamerFragment.mStreamer.stopCall();
						}else{
							beforClose();
						}
                    }else{
                    	Utils.setCustomViewToast(root, true,callback.getMsg());
                    }
				}
			}

			@Override
			public void onFailure(AppException error) {
				// A network failure only shows a message; nothing is closed or reset.
				Utils.showCroutonText(mActivity, Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(MikeEntity.class));
        request.execute();
	}
	/**
	 * player
	 * ***/
	public void playerRTCInfo(final String anchor, final String user) {
		Trace.d("hostRTCInfo String anchor:"+anchor +" String user:"+user);
       RequestInformation request = null;
		try {

			request = new RequestInformation("https://rtc.example/onetone/sign?anchor=" + anchor + "&user=" + user, "POST");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		request.setCallback(new JsonCallback<MikeEntity>() {
			@Override
			public void onCallback(MikeEntity callback) {
				if(null==callback){
					Utils.showCroutonText(mActivity, Utils.trans(R.string.get_info_fail));
					
				}else if(callback.getStat()==200){
					rtc_callback=callback;
					linking_uid = user;
					/**
					 * 鉴权
					 * ***/
					String authString = callback.user_url;
					Trace.d("playerRTCInfo auth info received");
					KSYStreamerConfig mStreamerBuilder =  mActivity.streamerFragment.mStreamer.getConfig();
					mStreamerBuilder.setRTCAuthURI(callback.domain_url)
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
					mActivity.streamerFragment.mStreamer.updateConfig(mStreamerBuilder);
					mActivity.streamerFragment.mStreamer.registerRTCEventListener(OneToOneHelper.this);
					int ret = mActivity.streamerFragment.mStreamer.registerRTC();
	                if (ret == -1) {
	                    Utils.showCroutonText(mActivity, "RTC鉴权注册失败");
	                    beforClose();
	                } else if (ret == -2) {
	                    Utils.showCroutonText(mActivity, "无效的鉴权配置");
	                    beforClose();
	                }
				}else{
					ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.my_toast, null);
					if(callback.getStat()==520){
						if(is_linkingRtc){
							mActivity.streamerFragment.mStreamer.stopCall();
						}else{
							beforClose();
						}
					}
					if(callback.getStat()==503){
                    	Utils.setCustomViewToast(root, true,callback.getMsg());
                    	if(is_linkingRtc){
							mActivity.streamerFragment.mStreamer.stopCall();
						}else{
							beforClose();
						}
                    }else{
                    	Utils.setCustomViewToast(root, true,callback.getMsg());
                    }
				}
			}

			@Override
			public void onFailure(AppException error) {
				Utils.showCroutonText(mActivity, Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(MikeEntity.class));
        request.execute();
	}
	/**
	 * Sends the close request for the anchor and user pair; a null response or a failure shows a
	 * message, and a 200 response triggers nothing.
	 */
	public void closeOneToOne(final String anchor, final String user) {

        RequestInformation request = null;
        try {

            request = new RequestInformation("https://rtc.example/onetone/close?anchor=" + anchor + "&user=" + user, "POST");
        } catch (Exception e) {
            e.printStackTrace();
        }

        request.setCallback(new JsonCallback<MikeEntity>() {
            @Override
            public void onCallback(MikeEntity callback) {
                if (null == callback) {
                    Utils.showCroutonText(mActivity, Utils.trans(R.string.get_info_fail));

                } else if (callback.getStat() == 200) {
                }
            }
            @Override
            public void onFailure(AppException error) {
                Utils.showCroutonText(mActivity, Utils.trans(R.string.get_info_fail));
            }
        }.setReturnType(MikeEntity.class));
        request.execute();
        }

       /**
        * Sends the message into a private conversation with targetId, using empty push content and
        * push data. Both callbacks are empty, so a send error is never reported back to the
        * caller.
        */
       public  static void doSendRTCMsg(TextMessage rtc_msg , String targetId){

            if(io.rong.imlib.RongIMClient.getInstance() != null){
                RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, targetId, rtc_msg, "", "", new RongIMClient.SendMessageCallback() {
                    @Override
                    public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {

                    }

                    @Override
                    public void onSuccess(Integer integer) {
                    }}, new io.rong.imlib.RongIMClient.ResultCallback<io.rong.imlib.model.Message>() {

                    @Override
                    public void onError(io.rong.imlib.RongIMClient.ErrorCode errorCode) {
                    }

                    @Override
                    public void onSuccess(io.rong.imlib.model.Message message) {
                    }
                });
        }
	}

    /**
     * Each tag is checked on its own. A hangup also stops the chronometer, and both hangup and
     * no-response end the call: through stopCall while linked, otherwise by closing at once.
     * Reject is not handled on this side.
     */
    public void handleHostTCTMsg(TextMessage message) {
        String type = message.getExtra();
        if(type!=null){
            ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.my_toast, null);
            if(type.equals(onetoone_hangup)){
                Utils.setCustomViewToast(root, true, "视频已挂断");
                mActivity.chronometer.stop();
                if(is_linkingRtc){
                    mActivity.streamerFragment.mStreamer.stopCall();
                }else{
                    beforClose();
                }
            }
            if(type.equals(onetoone_noresponse)){
                Utils.setCustomViewToast(root, true, "邀请未响应");
                if(is_linkingRtc){
                    mActivity.streamerFragment.mStreamer.stopCall();
                }else{
                    beforClose();
                }
            }


        }
    }

    /**
     * Same as the host handler, with the reject tag added; each of the three tags either stops a
     * live call or closes the activity directly.
     */
    public void handlePlayerTCTMsg(TextMessage message) {
        String type = message.getExtra();
        if(type!=null){
            ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.my_toast, null);
            if(type.equals(onetoone_hangup)){
                Utils.setCustomViewToast(root, true, "视频已挂断");
                mActivity.chronometer.stop();
                if(is_linkingRtc){
                    mActivity.streamerFragment.mStreamer.stopCall();
                }else{
                    beforClose();
                }
            }
            if(type.equals(onetoone_reject)){
                Utils.setCustomViewToast(root, true, "邀请被拒绝");
                if(is_linkingRtc){
                    mActivity.streamerFragment.mStreamer.stopCall();
                }else{
                    beforClose();
                }
            }
            if(type.equals(onetoone_noresponse)){
                Utils.setCustomViewToast(root, true, "邀请未响应");
                if(is_linkingRtc){
                    mActivity.streamerFragment.mStreamer.stopCall();
                }else{
                    beforClose();
                }
            }
        }
    }
}
