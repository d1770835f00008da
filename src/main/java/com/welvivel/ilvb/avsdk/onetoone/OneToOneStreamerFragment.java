/*
 * Pushes the local camera and microphone through a KSYStreamer to an upload URL for a one-to-one
 * call, and shows the camera preview. onCreateView reads the startAuto argument and calls
 * initRecord, which builds the URL from the host OneToOneActivity's intent extras, configures the
 * streamer and registers status listeners. Status callbacks post to a Handler; on
 * KSYVIDEO_INIT_DONE it may start streaming, then shows the answer button to the creator or starts
 * pulling and answering through rtcHelper otherwise. Retryable errors hand off to a single-thread
 * executor that calls startStream once per second while the fragment is resumed.
 */
package com.welvivel.ilvb.avsdk.onetoone;

import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jack.utils.Trace;
import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.stats.OnLogEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.welvivel.ilvb.AULiveApplication;
import com.welvivel.ilvb.BaseFragment;
import com.welvivel.ilvb.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 录制和拉流
 */
public class OneToOneStreamerFragment extends BaseFragment {

	public GLSurfaceView mCameraPreview;
	/**
	 * Created in initRecord during onCreateView; onResume, onPause and onDestroy dereference it,
	 * so they rely on onCreateView having run first.
	 */
	public KSYStreamer mStreamer;

	public static String START_AUTO_KEY = "START_AUTO_KEY";
	private View root_view;
	/**
	 * When true, streaming starts as soon as KSYVIDEO_INIT_DONE is handled.
	 */
	public boolean startAuto = false;

	/**
	 * Kept after initRecord because doReconnect passes it to updateUrl before each retry.
	 */
	public String live_url;
	/**
	 * Timestamp in seconds, appended to the push URL as the vdoid query value.
	 */
	private long vdoid_time;
	private OneToOneActivity mOneToOneActivity;

	/** activity生命周期状态，用于在线程中判断activity是否已经resume */
	private volatile boolean mActivityResumed = false;

	/**
	 * Built with the no-arg constructor on the thread running onCreateView, so handleMessage runs
	 * on that thread whichever thread posts the status messages.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root_view = inflater.inflate(R.layout.streamer_fragment, null);
		// getArguments returns null unless arguments were set, so a fragment not built through
		// newInstance throws here.
		startAuto = getArguments().getBoolean(START_AUTO_KEY);
		// Casting fails unless the host activity is a OneToOneActivity, which supplies intent
		// extras, rtcHelper and the toggle buttons.
		mOneToOneActivity = (OneToOneActivity) getActivity();
		// Must follow the inflate, since initRecord looks up the preview view inside root_view.
		initRecord();
		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mStreamer.onResume();
		// The reconnect thread reads this volatile flag to decide whether to try startStream.
		mActivityResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mStreamer.onPause();
		// Clearing the flag does not stop a running reconnect task; it keeps sleeping and
		// rechecking until the fragment resumes.
		mActivityResumed = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Trace.d("OneToOneStreamerFragment onDestroy");
		// 连麦中则结束通话
		if (mOneToOneActivity.rtcHelper.is_linkingRtc) {
			Trace.d("OneToOneStreamerFragment stopCall");
			mStreamer.stopCall();
		}
		mStreamer.unregisterRTC();
		mStreamer.unregisterAllEventListeners();
		mStreamer.stopStream();
		// Listeners are removed from the shared handler instance before mStreamer.onDestroy, so
		// later status events no longer reach this fragment.
		StreamStatusEventHandler.getInstance().removeStatusErrorListener(mOnStatusErrorListener_stream);
		StreamStatusEventHandler.getInstance().removeStatusInfoListener(mOnStatusInfoListener_stream);
		mStreamer.onDestroy();
		// shutdownNow interrupts a running reconnect task, whose InterruptedException catch leaves
		// its loop, and makes doReconnect skip new submissions.
		executorService.shutdownNow();
	}

	/**
	 * 初始化录制和拉流
	 */
	public void initRecord() {
		// Falls back to the current time in seconds, e.g. 1234567890123 ms becomes 1234567890.
		vdoid_time = mOneToOneActivity.getIntent().getLongExtra("GET_VDOID_KEY", System.currentTimeMillis() / 1000L);

		Trace.d("vdoid_time:" + vdoid_time);
		// With an upload root "base", uid "42" and vdoid 1234567890 the URL is
		// base/42?vdoid=1234567890; the fallback branch adds no '/', so live_root_url must end
		// with one.
		if (AULiveApplication.getUserInfo().getUpLiveUrl() != null) {
			// 推流地址: 推流根地址/uid?vdoid=时间戳
			live_url = AULiveApplication.getUserInfo().getUpLiveUrl() + "/" + mOneToOneActivity.getIntent().getStringExtra("GET_UID_KEY") + "?vdoid=" + vdoid_time;

		} else {
			live_url = OneToOneActivity.live_root_url + mOneToOneActivity.getIntent().getStringExtra("GET_UID_KEY") + "?vdoid=" + vdoid_time;
		}

		mCameraPreview = root_view.findViewById(R.id.camera_preview);
		mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				// Messages with a null obj are dropped, including error posts whose SDK msg string
				// is null.
				if (msg == null || msg.obj == null) {
					return;
				}
				switch (msg.what) {
				// Only this code is acted on; every other posted code reaches the default branch
				// and does nothing.
				case KSYStreamer.KSYVIDEO_INIT_DONE:
					// 初始化完成；以startAuto的方式进入时开始推流
					if (startAuto) {
						// The recording flag on rtcHelper is set only when startStream reports
						// success.
						if (mStreamer.startStream()) {
							Trace.d("if (startAuto && mStreamer.startStream()) ");
							mOneToOneActivity.rtcHelper.recording = true;
						}
					}
					// The creator waits to answer; the other side, configured in callee mode
					// below, pulls the creator's stream at once.
					if (mOneToOneActivity.is_creater) {
						mOneToOneActivity.call_root_views.findViewById(R.id.anser_call).setVisibility(View.VISIBLE);
					} else {
						// 拉流和接听
						mOneToOneActivity.rtcHelper.playerRTCInfo(AULiveApplication.oneToOneUid, AULiveApplication.getUserInfo().getUid());
					}
					// The loading cover is hidden whether or not streaming started.
					mOneToOneActivity.findViewById(R.id.loading_bg).setVisibility(View.GONE);

					break;
				default:
					break;
				}
			}
		};
		KSYStreamerConfig.Builder builder = new KSYStreamerConfig.Builder();
		Bundle bundle = mOneToOneActivity.getIntent().getExtras();
		// Without intent extras none of these settings are applied and the builder keeps its
		// defaults, including having no URL.
		if (bundle != null) {
			if (!TextUtils.isEmpty(live_url)) {
				builder.setmUrl(live_url);
			}
			// 基础属性
			builder.setAutoAdjustBitrate(true);
			builder.setFrameRate(15);
			builder.setMinAverageVideoBitrate(600);
			builder.setInitAverageVideoBitrate(800);
			builder.setMaxAverageVideoBitrate(1200);
			builder.setVideoResolution(1);
			builder.setAudioBitrate(32);
			Trace.d("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
			// H264硬件编码
			builder.setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.HARDWARE);
			// 本地声音采样
			builder.setSampleAudioRateInHz(44100);
			// 性能分析
			builder.setEnableStreamStatModule(true);
			// 默认竖屏
			builder.setDefaultLandscape(false);

			// 默认前置摄像头
			builder.setDefaultFront(true);
			// 非创建者为被叫模式
			builder.setCalleeMode(!mOneToOneActivity.is_creater);

		}
		// 初始化推流引擎，设置Context、 GLSurfaceView、 Config
		// Fragment销毁时调用mStreamer.onDestroy(),释放资源
		mStreamer = new KSYStreamer(getContext());
		// Config is applied before the preview view and listeners are attached.
		mStreamer.setConfig(builder.build());
		// 设置预览View, 默认摄像头为前置
		mStreamer.setDisplayPreview(mCameraPreview);
		// 设置状态和错误信息反馈
		// 注册sdk事件回调函数
		StreamStatusEventHandler.getInstance().addOnStatusErrorListener(mOnStatusErrorListener_stream);
		StreamStatusEventHandler.getInstance().addOnStatusInfoListener(mOnStatusInfoListener_stream);

		// 日志信息
		mStreamer.setOnLogListener(mOnLogListener_stream);
		// 关闭debug输出
		mStreamer.enableDebugLog(false);
		mStreamer.setBeautyFilter(19);
		// 设置是否静音
		if (mOneToOneActivity.cb_mute != null && mOneToOneActivity.cb_mute.isChecked()) {
			onMikeFengClick();
		}
		// 设置是否声音
		if (mOneToOneActivity.cb_no_sound != null && mOneToOneActivity.cb_no_sound.isChecked()) {
			onSoundClick();

		}
		if (mOneToOneActivity.cb_front_camera != null && !mOneToOneActivity.cb_front_camera.isChecked()) {
			onSwitchCamClick();
		}

	}

	/*******************************录制消息监听******************************/
	/** 录制失败自动重连线程池 */
	ExecutorService executorService = Executors.newSingleThreadExecutor();

	/**
	 * Every listed error is posted to the handler when it exists; camera open, camera params,
	 * audio start, audio init, encoded frames and AV sync errors set needRetry to false, while the
	 * others and any unlisted code trigger doReconnect.
	 */
	public StreamStatusEventHandler.OnStatusErrorListener mOnStatusErrorListener_stream = new StreamStatusEventHandler.OnStatusErrorListener() {
		@Override
		public void onError(final int error, int arg1, int arg2, String msg) {

			// Defaults to retrying so that unknown error codes also reconnect.
			boolean needRetry = true;
			switch (error) {
			case KSYStreamer.KSYVIDEO_OPEN_CAMERA_FAIL:
				Trace.d("the streaming stopped because KSYVIDEO_OPEN_CAMERA_FAIL");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				needRetry = false;
				break;
			case KSYStreamer.KSYVIDEO_CAMERA_PARAMS_ERROR:
				Trace.d("the streaming stopped because KSYVIDEO_CAMERA_PARAMS_ERROR");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				needRetry = false;
				break;
			case KSYStreamer.KSYVIDEO_AUDIO_START_FAILED:
				Trace.d("the streaming stopped because KSYVIDEO_AUDIO_START_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				needRetry = false;
				break;
			case KSYStreamer.KSYVIDEO_AUDIO_INIT_FAILED:
				Trace.d("the streaming stopped because KSYVIDEO_AUDIO_INIT_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				needRetry = false;
				break;
			case KSYStreamer.KSYVIDEO_CODEC_OPEN_FAILED:
				Trace.d("the streaming stopped because KSYVIDEO_CODEC_OPEN_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_ENCODED_FRAMES_FAILED:
				Trace.d("the streaming stopped because KSYVIDEO_ENCODED_FRAMES_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				needRetry = false;
				break;
			case KSYStreamer.KSYVIDEO_RTMP_PUBLISH_FAILED:
				Trace.d("the streaming stopped because KSYVIDEO_RTMP_PUBLISH_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_CONNECT_FAILED:
				Trace.d("the streaming stopped because KSYVIDEO_CONNECT_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_CONNECT_BREAK:
				Trace.d("the streaming stopped because KSYVIDEO_CONNECT_BREAK");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_AV_SYNC_ERROR:
				Trace.d("the streaming stopped because KSYVIDEO_AV_SYNC_ERROR, pts diff:" + String.valueOf(arg1));
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				needRetry = false;
				break;

			case KSYStreamer.KSYVIDEO_AUDIO_COVERT_FAILED:
				Trace.d("the streaming stopped because KSYVIDEO_AUDIO_COVERT_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_DNS_PARSE_FAILED:
				Trace.d("the streaming stopped because KSYVIDEO_DNS_PARSE_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(error, msg).sendToTarget();
				}
				break;
			default:
				break;
			}
			if (needRetry) {
				doReconnect();
			}
		}
	};

	/**
	 * Forwards info events to the handler; unlike the error listener, most cases post without
	 * checking mHandler for null.
	 */
	public StreamStatusEventHandler.OnStatusInfoListener mOnStatusInfoListener_stream = new StreamStatusEventHandler.OnStatusInfoListener() {
		@Override
		public void onInfo(int event, int arg1, int arg2, String msg) {
			switch (event) {
			case KSYStreamer.KSYVIDEO_OPEN_STREAM_SUCC:
				Trace.d("KSYVIDEO_OPEN_STREAM_SUCC");

				// 通知推流成功
				mHandler.obtainMessage(event, "start stream succ").sendToTarget();
				break;
			case KSYStreamer.KSYVIDEO_INIT_DONE:
				Trace.d("f");
				// 通知初始化完成
				mHandler.obtainMessage(event, "init done").sendToTarget();
				break;
			case KSYStreamer.KSYVIDEO_PIP_EXCEPTION:
				// 画中画异常信息
				Trace.d("KSYVIDEO_PIP_EXCEPTION");
				mHandler.obtainMessage(event, "pip exception").sendToTarget();

				break;
			case KSYStreamer.KSYVIDEO_RENDER_EXCEPTION:
				// 渲染异常
				Trace.d("KSYVIDEO_RENDER_EXCEPTION");
				mHandler.obtainMessage(event, "renderer exception").sendToTarget();
				break;
			case KSYStreamer.KSYVIDEO_NETWORK_NOT_GOOD:
				// 网络状态不佳
				if (mHandler != null) {
					mHandler.obtainMessage(event, "network not good").sendToTarget();
				}
				break;
			default:
				break;
			}
		}
	};

	private OnLogEventListener mOnLogListener_stream = new OnLogEventListener() {
		@Override
		public void onLogEvent(StringBuffer singleLogContent) {

		}
	};

	/**************************************************************/

	/**
	 * 录制断开后, 自动重连
	 */
	private void doReconnect() {
		Trace.d("mStreamer doReconnect()");
		// Resets the URL first so the retried startStream pushes to live_url.
		mStreamer.updateUrl(live_url);
		// After onDestroy has shut the executor down no new retry is queued; because it has one
		// thread, further submissions wait behind a running task.
		if (!executorService.isShutdown()) {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					boolean needReconnect = true;
					// Stops only on a successful startStream or an interrupt; while paused it
					// loops every second without trying.
					while (needReconnect) {
						try {
							// Waits one second before the first attempt, and between every later
							// one.
							Thread.sleep(1000);
							if (mActivityResumed) {
								if (mStreamer.startStream()) {
									mOneToOneActivity.rtcHelper.recording = true;
									needReconnect = false;
								}
							}
						} catch (InterruptedException e) {
							// if exception, then stop this thread
							e.printStackTrace();
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * 前后摄像头切换
	 */
	private boolean isfrontOpened = true;

	/**
	 * isfrontOpened starts true to match setDefaultFront(true), so the first call switches to the
	 * back camera.
	 */
	public void onSwitchCamClick() {
		if (isfrontOpened) {
			mStreamer.switchCamera();
			mOneToOneActivity.change_camara.setBackgroundResource(R.drawable.onetoone_camera_change);
			isfrontOpened = false;
		} else {
			mOneToOneActivity.change_camara.setBackgroundResource(R.drawable.onetoone_camera_change);
			mStreamer.switchCamera();
			isfrontOpened = true;

		}
	}

	/**
	 * 麦克风开关
	 */
	private boolean isMikeFengOpened = true;

	/**
	 * Mutes or unmutes the pushed audio only; local playback is untouched.
	 */
	public void onMikeFengClick() {
		if (isMikeFengOpened) {
			mStreamer.setMuteAudio(true);
			mOneToOneActivity.no_mikefeng.setBackgroundResource(R.drawable.onetoone_no_mike_2);
			isMikeFengOpened = false;
		} else {
			mOneToOneActivity.no_mikefeng.setBackgroundResource(R.drawable.onetoone_no_mike_1);
			mStreamer.setMuteAudio(false);
			isMikeFengOpened = true;
		}

	}

	/**
	 * 声音开关
	 */
	private boolean isSoundOpened = true;

	/**
	 * Mutes the device's music stream through AudioManager, which affects local playback and not
	 * the pushed audio.
	 */
	public void onSoundClick() {
		if (isSoundOpened) {
			AudioManager audioManager = (AudioManager) mOneToOneActivity.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			mOneToOneActivity.no_sound.setBackgroundResource(R.drawable.onetoone_no_sound);
			isSoundOpened = false;
		} else {
			AudioManager audioManager = (AudioManager) mOneToOneActivity.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			mOneToOneActivity.no_sound.setBackgroundResource(R.drawable.onetoone_no_sound_1);
			isSoundOpened = true;
		}
	}

	/**
	 * 闪光灯
	 */
	private boolean isFlashOpened = false;

	/**
	 * Torch state is tracked only in isFlashOpened, starting off.
	 */
	public void onFlashClick() {
		if (isFlashOpened) {
			mStreamer.toggleTorch(false);
			isFlashOpened = false;
		} else {
			mStreamer.toggleTorch(true);
			isFlashOpened = true;
		}
	}

	/**
	 * Hex-encodes the MD5 of the string's bytes in the platform default charset into 32 lowercase
	 * characters.
	 */
	private String md5(String string) {
		byte[] hash;

		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);

		for (byte b : hash) {
			// Pads single-digit bytes: 0x0A gives "0a"; masking with 0xFF turns byte -1 into 255,
			// giving "ff".
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();

	}

	public void openRTCFragment(OneToOneActivity context) {
		// commitAllowingStateLoss lets the replace go through even after the activity's state is
		// saved, where commit would throw.
		context.getSupportFragmentManager().beginTransaction().replace(R.id.camera_preview_ly, this).commitAllowingStateLoss();
		context.findViewById(R.id.camera_preview_ly).setVisibility(View.VISIBLE);
	}

	public void closeRTCFragment(OneToOneActivity context) {
		// Only hides the container; the fragment stays attached, so the streamer is not destroyed
		// here.
		context.findViewById(R.id.camera_preview_ly).setVisibility(View.GONE);

	}

	public static final OneToOneStreamerFragment newInstance(boolean startAuto) {
		OneToOneStreamerFragment f = new OneToOneStreamerFragment();
		// Capacity hint only; the bundle holds the single START_AUTO_KEY entry.
		Bundle bdl = new Bundle(2);
		bdl.putBoolean(START_AUTO_KEY, startAuto);
		f.setArguments(bdl);
		return f;
	}
}
