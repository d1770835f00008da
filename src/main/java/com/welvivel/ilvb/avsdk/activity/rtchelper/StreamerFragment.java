/*
 * Camera fragment that publishes a KSYStreamer stream to a URL built from the user's upload URL
 * (or the activity's root URL), the uid passed in the intent and a vdoid timestamp. onCreateView
 * runs initRecord, which builds the streamer and registers the status listeners, so the lifecycle
 * methods that touch mStreamer depend on it having run first. Info events go to a main-thread
 * Handler; on init-done it calls the activity's RTC helper and swaps the visible surfaces. Error
 * events that allow a retry start doReconnect, which loops on a single background thread until
 * startStream succeeds while the fragment is resumed. onDestroy undoes the registrations and shuts
 * the executor down.
 */
package com.welvivel.ilvb.avsdk.activity.rtchelper;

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
import com.welvivel.ilvb.avsdk.activity.AvActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamerFragment extends BaseFragment{

	private boolean recording = false;
	
	public boolean startAuto = false;
	
	/**
	 * Written on the main thread in onResume/onPause and read by the reconnect loop on the
	 * executor thread, so volatile makes each change visible there without locking.
	 */
	private volatile boolean mActivityResumed = false;

	private AvActivity avActivity;

	private View root_view;

	/**
	 * Having one thread means reconnect tasks submitted by several errors wait in a queue and run
	 * one after another, never at the same time.
	 */
	ExecutorService executorService = Executors.newSingleThreadExecutor();
	

	/**
	 * Seconds since the epoch unless the intent supplies GET_VDOID_KEY; it is appended to the
	 * publish URL as the vdoid query value.
	 */
	private long vdoid_time;
	
	public String live_url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root_view = inflater.inflate(R.layout.streamer_fragment, null);
		// The host activity must be an AvActivity, or this cast throws; initRecord and onDestroy
		// both read its fields.
		avActivity = (AvActivity) getActivity();
		initRecord();
		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// mStreamer is created in onCreateView, which the fragment lifecycle runs before onResume.
		mStreamer.onResume();
		mActivityResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mStreamer.onPause();
		mActivityResumed = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopCall is issued only while the helper reports an active RTC link.
		if (avActivity.rtcHelper.is_linkingRtc) {
			mStreamer.stopCall();
		}
		// 取消注册
		mStreamer.unregisterRTC();
		mStreamer.unregisterAllEventListeners();
		mStreamer.stopStream();

		// StreamStatusEventHandler is a process-wide singleton, so the listeners must be removed
		// here or they keep pointing at this destroyed fragment.
		StreamStatusEventHandler.getInstance().removeStatusErrorListener(
				mOnStatusErrorListener_stream);
		StreamStatusEventHandler.getInstance().removeStatusInfoListener(
				mOnStatusInfoListener_stream);
		mStreamer.onDestroy();

		// shutdownNow interrupts a running reconnect loop; its sleep then throws
		// InterruptedException and the loop exits.
		executorService.shutdownNow();
	}

	public GLSurfaceView mCameraPreview;

	public void initRecord() {
		
		vdoid_time = avActivity.getIntent().getLongExtra("GET_VDOID_KEY",System.currentTimeMillis()/1000);
		Trace.d("vdoid_time:"+vdoid_time);
		
		if (AULiveApplication.getUserInfo().getUpLiveUrl() != null) {
			live_url = AULiveApplication.getUserInfo().getUpLiveUrl() + "/"
					+ avActivity.getIntent().getStringExtra("GET_UID_KEY") + "?"+"vdoid="+vdoid_time;
		} else {
			// Unlike the branch above, no "/" is inserted, so live_root_url is joined straight
			// onto the uid.
			live_url = AvActivity.live_root_url + avActivity.getIntent().getStringExtra("GET_UID_KEY") + "?"+"vdoid="+vdoid_time;
		}

		mCameraPreview = root_view
				.findViewById(R.id.camera_preview);

		// Created with no Looper argument, it binds to the thread running onCreateView, so
		// handleMessage runs on the UI thread where the view changes below are allowed.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Error events send their String argument as obj, so a null message string is
				// dropped here; every code except KSYVIDEO_INIT_DONE is ignored as well.
				if (msg == null || msg.obj == null) {
					return;
				}
				switch (msg.what) {
				case KSYStreamer.KSYVIDEO_INIT_DONE:
					// Only after the streamer reports init-done does the activity's RTC
					// registration run and the camera preview replace the activity's video
					// surface.
					avActivity.rtcHelper.doFuboRegister();

					avActivity.mVideoSurfaceView.setVisibility(View.GONE);
					mCameraPreview.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			};
		};

		KSYStreamerConfig.Builder builder = new KSYStreamerConfig.Builder();

		Bundle bundle = avActivity
				.getIntent().getExtras();
		// With no intent extras, none of these settings are applied and the builder keeps its own
		// defaults, including no URL.
		if (bundle != null) {

			if (!TextUtils.isEmpty(live_url)) {
				builder.setmUrl(live_url);
			}

			// Auto adjustment moves the video bitrate within the min/max bounds below, starting
			// from the initial value of 800, which sits between 600 and 1200.
			builder.setAutoAdjustBitrate(true);
			builder.setFrameRate(15);
			builder.setMinAverageVideoBitrate(600);
			builder.setInitAverageVideoBitrate(800);
			builder.setMaxAverageVideoBitrate(1200);
			builder.setVideoResolution(1);
			builder.setAudioBitrate(32);

			Trace.d("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
			builder.setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.HARDWARE);

			builder.setSampleAudioRateInHz(44100);
			builder.setEnableStreamStatModule(true);
			builder.setDefaultLandscape(false);
			builder.setDefaultFront(true);
		}

		// The config must be set before the preview view is attached, and both before the
		// listeners start receiving events.
		mStreamer = new KSYStreamer(getContext());
		mStreamer.setConfig(builder.build());
		// 设置预览View
		mStreamer.setDisplayPreview(mCameraPreview);

		// The same listener objects are removed in onDestroy; registering new instances here would
		// leave those removals without effect.
		StreamStatusEventHandler.getInstance().addOnStatusErrorListener(
				mOnStatusErrorListener_stream);
		StreamStatusEventHandler.getInstance().addOnStatusInfoListener(
				mOnStatusInfoListener_stream);
		mStreamer.setOnLogListener(mOnLogListener_stream);
		mStreamer.enableDebugLog(false);
		mStreamer.setBeautyFilter(0);
	}

	public KSYStreamer mStreamer;
	private Handler mHandler;

	/**
	 * Points the streamer at live_url again, then retries startStream in the background rather
	 * than blocking the caller.
	 */
	private void doReconnect() {
		Trace.d("mStreamer doReconnect()");
		mStreamer.updateUrl(live_url);

		// After onDestroy has shut the executor down, submit would throw
		// RejectedExecutionException, so the retry is skipped instead.
		if (!executorService.isShutdown()) {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					boolean needReconnect = true;
					// Each pass waits one second; while the fragment is paused it only waits, so
					// the first start attempt comes about a second after resume.
					while (needReconnect) {
						try {
							Thread.sleep(1000);
							if (mActivityResumed) {
								if (mStreamer.startStream()) {
									recording = true;
									needReconnect = false;
								}
							}
						} catch (InterruptedException e) {
							// An interrupt, such as from shutdownNow, ends the loop rather than
							// retrying.
							e.printStackTrace();
							break;
						}
					}
				}
			});
		}
	}

	private long lastClickTime = 0;
	private boolean isFlashOpened = false;
	
	private void onSwitchCamClick() {
		long curTime = System.currentTimeMillis();
		if (curTime - lastClickTime >= 1000) {
			lastClickTime = curTime;
			mStreamer.switchCamera();
		}
	}

	private void onFlashClick() {
		if (isFlashOpened) {
			mStreamer.toggleTorch(false);
			isFlashOpened = false;
		} else {
			mStreamer.toggleTorch(true);
			isFlashOpened = true;
		}
	}

	private String md5(String string) {
		byte[] hash;

		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	// 错误消息
	public StreamStatusEventHandler.OnStatusErrorListener mOnStatusErrorListener_stream = new StreamStatusEventHandler.OnStatusErrorListener() {
		@Override
		public void onError(int what, int msg1, int msg2, String msg) {

			// Defaults to retrying, so codes not listed below, as well as the listed connection,
			// DNS, codec, audio-convert and RTMP publish failures, all trigger doReconnect;
			// camera, audio init/start, encoded-frame, camera-params and AV sync errors do not.
			boolean needRetry = true;
			switch (what) {

			case KSYStreamer.KSYVIDEO_OPEN_CAMERA_FAIL:
				Trace.d("the streaming stopped because KSYVIDEO_OPEN_CAMERA_FAIL");
				needRetry = false;
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_DNS_PARSE_FAILED:
				Trace
						.d("the streaming stopped because KSYVIDEO_DNS_PARSE_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_CONNECT_FAILED:
				Trace
						.d("the streaming stopped because KSYVIDEO_CONNECT_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_CONNECT_BREAK:
				Trace
						.d("the streaming stopped because KSYVIDEO_CONNECT_BREAK");
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_AUDIO_INIT_FAILED:
				Trace
						.d("the streaming stopped because KSYVIDEO_AUDIO_INIT_FAILED");
				needRetry = false;
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_AUDIO_START_FAILED:
				Trace
						.d("the streaming stopped because KSYVIDEO_AUDIO_START_FAILED");
				needRetry = false;
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_CODEC_OPEN_FAILED:
				Trace
						.d("the streaming stopped because KSYVIDEO_CODEC_OPEN_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_ENCODED_FRAMES_FAILED:
				Trace
						.d("the streaming stopped because KSYVIDEO_ENCODED_FRAMES_FAILED");
				needRetry = false;
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_CAMERA_PARAMS_ERROR:
				Trace
						.d("the streaming stopped because KSYVIDEO_CAMERA_PARAMS_ERROR");
				needRetry = false;
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_AUDIO_COVERT_FAILED:
				Trace
						.d("the streaming stopped because KSYVIDEO_AUDIO_COVERT_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_RTMP_PUBLISH_FAILED:
				Trace
						.d("the streaming stopped because KSYVIDEO_RTMP_PUBLISH_FAILED");
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			case KSYStreamer.KSYVIDEO_AV_SYNC_ERROR:
				Trace
						.d("the streaming stopped because KSYVIDEO_AV_SYNC_ERROR, pts diff:"
								+ String.valueOf(msg1));
				needRetry = false;
				if (mHandler != null) {
					mHandler.obtainMessage(what, msg).sendToTarget();
				}
				break;
			default:
				break;
			}
			// Runs after the Handler post, so the UI message is queued before the reconnect task
			// is submitted.
			if (needRetry) {
				doReconnect();
			}
		}

	};

	// 非错误消息
	public StreamStatusEventHandler.OnStatusInfoListener mOnStatusInfoListener_stream = new StreamStatusEventHandler.OnStatusInfoListener() {

		@Override
		public void onInfo(int what, int msg1, int msg2, String msg) {
			switch (what) {
			case KSYStreamer.KSYVIDEO_OPEN_STREAM_SUCC:
				Trace.d("KSYVIDEO_OPEN_STREAM_SUCC");
				// mHandler is set in initRecord before these listeners are registered, so it is
				// non-null whenever this runs.
				mHandler.obtainMessage(what, "start stream succ")
						.sendToTarget();
				break;
			case KSYStreamer.KSYVIDEO_PIP_EXCEPTION:
				Trace.d("KSYVIDEO_PIP_EXCEPTION");
				mHandler.obtainMessage(what, "pip exception").sendToTarget();
				break;
			case KSYStreamer.KSYVIDEO_INIT_DONE:
				Trace.d("KSYVIDEO_INIT_DONE");
				mHandler.obtainMessage(what, "init done").sendToTarget();
				break;
			case KSYStreamer.KSYVIDEO_RENDER_EXCEPTION:
				Trace.d("KSYVIDEO_RENDER_EXCEPTION");
				mHandler.obtainMessage(what, "renderer exception")
						.sendToTarget();
				break;
			case KSYStreamer.KSYVIDEO_NETWORK_NOT_GOOD:
				if (mHandler != null) {
					mHandler.obtainMessage(what, "network not good")
							.sendToTarget();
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

	/**
	 * Replaces whatever is in the preview container with this fragment and shows the container;
	 * commitAllowingStateLoss lets the commit proceed even after the activity has saved its state.
	 */
	public void openRTCFragment(AvActivity context) {
		context.getSupportFragmentManager().beginTransaction()
				.replace(R.id.camera_preview_ly, this).commitAllowingStateLoss();
		context.findViewById(R.id.camera_preview_ly).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Only hides the container; the fragment stays attached, so its streamer is not paused or
	 * destroyed by this call.
	 */
	public void closeRTCFragment(AvActivity context) {
		context.findViewById(R.id.camera_preview_ly).setVisibility(
				View.GONE);
	}

	/**
	 * 创建一个新实例
	 * 
	 */
	public static final StreamerFragment newInstance() {
		StreamerFragment f = new StreamerFragment();
		// The arguments bundle is empty; 2 is only its initial capacity.
		Bundle bdl = new Bundle(2);
		f.setArguments(bdl);
		return f;
	}


}
