/*
 * Runs one side of a one-to-one video call with the user named in TARGET_UID_KEY, in the role
 * chosen by IS_CREATER_KEY. onCreate wires the buttons, creates OneToOneHelper, starts the
 * streamer fragment and registers a chat listener that hands the target's text messages to the
 * helper according to the role. A 60-second timer hangs up with the no-response type unless the
 * activity is already being destroyed. Hanging up, by button or by timer, messages the other side,
 * closes the session, then either stops the running call or lets the helper close. onDestroy
 * cancels the timer and removes the listener.
 */
package com.welvivel.ilvb.avsdk.onetoone;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Chronometer;

import com.welvivel.ilvb.AULiveApplication;
import com.welvivel.ilvb.R;
import com.welvivel.ilvb.entity.LoginUserEntity;

import java.util.Timer;
import java.util.TimerTask;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

/**
 * 一对一视频通话。创建者收到邀请后点接听并呼叫对方；非创建者注册后发出邀请，等待对方呼入后接听。
 */
public class OneToOneActivity extends FragmentActivity implements View.OnClickListener {
	public static final String IS_CREATER_KEY = "IS_CREATER_KEY";
	/** 对方uid，也是AULiveApplication.oneToOneUid */
	public static final String TARGET_UID_KEY = "TARGET_UID_KEY";
	/** 等待对方应答的时间，超时发送1v1:noresponse */
	private static final long WAITING_TIME = 60 * 1000;
	/** 没有upLiveUrl时的推流根地址，以分隔符结尾 */
	public static String live_root_url = "rtmp://live.liveserver.example/live/";

	public OneToOneHelper rtcHelper;
	public OneToOneStreamerFragment streamerFragment;
	public Chronometer chronometer;
	public Timer waiting_Timer;
	public View call_root_views;
	public boolean is_in_destroy = false;
	public boolean is_creater;
	public String target_uid;
	public CheckBox cb_mute;
	public CheckBox cb_no_sound;
	public CheckBox cb_front_camera;
	public View change_camara;
	public View no_mikefeng;
	public View no_sound;
	private ProgressDialog progressDialog;

	/** 对方发来的文本消息交给连麦帮助类 */
	private RongIMClient.OnReceiveMessageListener mReceiveListener = new RongIMClient.OnReceiveMessageListener() {
		@Override
		public void onReceived(final Message message) {
			// Only text messages whose sender is target_uid pass; anything else, including
			// messages from other users, is dropped.
			if (!target_uid.equals(message.getSenderUserId()) || !(message.getContent() instanceof TextMessage)) {
				return;
			}
			// The hand-off to the helper runs on the UI thread, whatever thread delivers the
			// message.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (is_creater) {
						rtcHelper.handleHostTCTMsg(message.getContent());
					} else {
						rtcHelper.handlePlayerTCTMsg(message.getContent());
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onetoone_activity);
		is_creater = getIntent().getBooleanExtra(IS_CREATER_KEY, false);
		target_uid = getIntent().getStringExtra(TARGET_UID_KEY);
		// The target is also stored in AULiveApplication.oneToOneUid, which is reachable from
		// outside this activity.
		AULiveApplication.oneToOneUid = target_uid;

		chronometer = findViewById(R.id.chronometer);
		call_root_views = findViewById(R.id.call_root_views);
		cb_mute = findViewById(R.id.cb_mute);
		cb_no_sound = findViewById(R.id.cb_no_sound);
		cb_front_camera = findViewById(R.id.cb_front_camera);
		change_camara = findViewById(R.id.change_camara);
		no_mikefeng = findViewById(R.id.no_mikefeng);
		no_sound = findViewById(R.id.no_sound);
		findViewById(R.id.anser_call).setOnClickListener(this);
		findViewById(R.id.hang_up).setOnClickListener(this);
		change_camara.setOnClickListener(this);
		no_mikefeng.setOnClickListener(this);
		no_sound.setOnClickListener(this);

		rtcHelper = new OneToOneHelper(this);
		RongIMClient.getInstance().setOnReceiveMessageListener(mReceiveListener);
		// 创建者进入即推流，非创建者在对方呼入接听时推流
		streamerFragment = OneToOneStreamerFragment.newInstance(is_creater);
		streamerFragment.openRTCFragment(this);

		waiting_Timer = new Timer();
		// The TimerTask runs on the Timer's own thread, so the hang-up is posted to the UI thread.
		waiting_Timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!is_in_destroy) {
							hangUp(OneToOneHelper.onetoone_noresponse);
						}
					}
				});
			}
		}, WAITING_TIME);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.anser_call:
			// Hiding the button prevents a second tap from starting another connect; the dialog
			// stays up until stopProgressDialog dismisses it.
			v.setVisibility(View.GONE);
			progressDialog = ProgressDialog.show(this, null, "连接中...");
			// The caller's own uid goes first, then the target's.
			rtcHelper.hostRTCInfo(AULiveApplication.getUserInfo().getUid(), target_uid);
			break;
		case R.id.hang_up:
			hangUp(OneToOneHelper.onetoone_hangup);
			break;
		case R.id.change_camara:
			streamerFragment.onSwitchCamClick();
			break;
		case R.id.no_mikefeng:
			streamerFragment.onMikeFengClick();
			break;
		case R.id.no_sound:
			streamerFragment.onSoundClick();
			break;
		default:
			break;
		}
	}

	/**
	 * 通知对方，关闭一对一，通话中则结束通话（结束后关闭），否则直接关闭
	 */
	private void hangUp(String type) {
		LoginUserEntity user = AULiveApplication.getUserInfo();
		TextMessage msg = TextMessage.obtain("视频挂断");
		// The notice carries the sender's uid, nickname and face, and its extra holds the type,
		// for example onetoone_hangup or onetoone_noresponse.
		msg.setUserInfo(new UserInfo(user.getUid(), user.getNickname(), Uri.parse(user.getFace())));
		msg.setExtra(type);
		OneToOneHelper.doSendRTCMsg(msg, target_uid);
		// The session pair always puts the creator first: creator A with target B closes (A, B),
		// and B, whose target is A, also closes (A, B).
		if (is_creater) {
			rtcHelper.closeOneToOne(user.getUid(), target_uid);
		} else {
			rtcHelper.closeOneToOne(target_uid, user.getUid());
		}
		// With a live link the call is stopped through the streamer; with none, the helper's
		// beforClose runs directly.
		if (rtcHelper.is_linkingRtc) {
			streamerFragment.mStreamer.stopCall();
		} else {
			rtcHelper.beforClose();
		}
	}

	public void stopProgressDialog() {
		// The field is set to null after dismissing, so a second call does nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is raised before the timer is cancelled because cancel does not remove a
		// runnable already posted to the UI thread; the check in that runnable then skips hangUp.
		is_in_destroy = true;
		if (waiting_Timer != null) {
			waiting_Timer.cancel();
			waiting_Timer = null;
		}
		stopProgressDialog();
		chronometer.stop();
		// The client-wide listener is cleared so that messages stop reaching this destroyed
		// activity.
		RongIMClient.getInstance().setOnReceiveMessageListener(null);
		super.onDestroy();
	}
}
