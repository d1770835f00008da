package com.welvivel.ilvb.avsdk.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.welvivel.ilvb.R;
import com.welvivel.ilvb.avsdk.activity.rtchelper.RTCHelper;
import com.welvivel.ilvb.avsdk.activity.rtchelper.StreamerFragment;

/**
 * The live room: pushes the camera through StreamerFragment to the push URL built from the
 * extras GET_UID_KEY (String) and GET_VDOID_KEY (long), and takes RTC calls through rtcHelper.
 */
public class AvActivity extends FragmentActivity {
	/** Push root for a user without upLiveUrl; ends with the path separator. */
	public static String live_root_url = "rtmp://live.liveserver.example/live/";

	public RTCHelper rtcHelper;
	/** Covers the room until the camera preview is ready. */
	public View mVideoSurfaceView;
	public StreamerFragment streamerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.av_activity);
		mVideoSurfaceView = findViewById(R.id.video_surface_view);
		rtcHelper = new RTCHelper(this);
		streamerFragment = StreamerFragment.newInstance();
		streamerFragment.openRTCFragment(this);
	}

	@Override
	protected void onDestroy() {
		rtcHelper.closeFubo();
		super.onDestroy();
	}
}
