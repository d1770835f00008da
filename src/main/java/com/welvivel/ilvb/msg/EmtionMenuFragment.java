/*
 * Drives a chat input panel with two areas that this code keeps from showing together: an emoticon
 * pager, and a tool menu for a gallery photo, a camera photo or the current location. The emoticon
 * view reports back through the tap callbacks. A chosen drawable id goes to the
 * EmotionMenuListener, and a page change moves the focus mark across four page indicators. Menu
 * clicks pass a fast-double-click guard and then go to the SendMsgListener. Both listeners must be
 * set before the user can tap. Several show/hide methods use the panel fields without null checks,
 * so they need onCreateView to have run.
 */
package com.welvivel.ilvb.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jack.utils.BtnClickUtils;
import com.welvivel.ilvb.AULiveApplication;
import com.welvivel.ilvb.BaseFragment;
import com.welvivel.ilvb.R;
import com.welvivel.ilvb.msg.customview.EmoticonView;
import com.welvivel.ilvb.msg.listener.EmotionMenuListener;

public class EmtionMenuFragment extends BaseFragment implements
		EmoticonView.OnEmoticonTapListener, View.OnClickListener {

	private EmoticonView mChatToolEmoticonView;

	/**
	 * emotionLayout and menuLayout are the two panels toggled below; the other three are click
	 * targets inside the menu.
	 */
	private LinearLayout emotionLayout, nativePhotoLayout, cameraLayout,
			myLocationLayout, menuLayout;
	private EmotionMenuListener listener;

	/**
	 * Four page indicators; onPageNum leaves exactly one with the focused background.
	 */
	private ImageView page0, page1, page2, page3;

	public EmotionMenuListener getListener() {
		return listener;
	}

	public void setListener(EmotionMenuListener listener) {
		this.listener = listener;
	}
	
	
	private SendMsgListener sendMsgListener;
	public void setSendMsgListener(SendMsgListener sendMsgListener) {
		this.sendMsgListener = sendMsgListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout root's params are not resolved against container; the
		// fragment framework attaches the returned view itself.
		View mRootView = inflater.inflate(R.layout.emotion_menu_layout, null);

		emotionLayout = mRootView.findViewById(R.id.emotionLayout);
		mChatToolEmoticonView = mRootView
				.findViewById(R.id.mChatToolEmoticonView);
		// Registering this fragment is what makes onEmoticonTap and onPageNum fire.
		mChatToolEmoticonView.setOnEmoticonTapListener(this);

		page0 = mRootView.findViewById(R.id.page0_select);
		page1 = mRootView.findViewById(R.id.page1_select);
		page2 = mRootView.findViewById(R.id.page2_select);
		page3 = mRootView.findViewById(R.id.page3_select);

		menuLayout = mRootView.findViewById(R.id.menuLayout);
		nativePhotoLayout = mRootView
				.findViewById(R.id.nativePicLayout);
		nativePhotoLayout.setOnClickListener(this);
		cameraLayout = mRootView.findViewById(R.id.cameraLayout);
		cameraLayout.setOnClickListener(this);

		myLocationLayout = mRootView
				.findViewById(R.id.loactionLayout);
		// Forces the location entry visible, whatever the layout file sets.
		myLocationLayout.setVisibility(View.VISIBLE);
		myLocationLayout.setOnClickListener(this);

		return mRootView;
	}

	@Override
	public void onEmoticonTap(int drawableId) {
		// There is no null check, so a tap before setListener throws a NullPointerException.
		listener.onEmotionDrawableId(drawableId);
	}

	@Override
	public void onPageNum(int pos) {
		// Checking page0 alone covers calls before onCreateView, because all four indicators are
		// bound together there.
		if (page0 != null) {
			if (pos == 0) {
				page0.setBackgroundResource(R.drawable.page_focused);
				page1.setBackgroundResource(R.drawable.page_unfocused);
				page2.setBackgroundResource(R.drawable.page_unfocused);
				page3.setBackgroundResource(R.drawable.page_unfocused);
			} else if (pos == 1) {
				page0.setBackgroundResource(R.drawable.page_unfocused);
				page1.setBackgroundResource(R.drawable.page_focused);
				page2.setBackgroundResource(R.drawable.page_unfocused);
				page3.setBackgroundResource(R.drawable.page_unfocused);
			} else if (pos == 2) {
				page0.setBackgroundResource(R.drawable.page_unfocused);
				page1.setBackgroundResource(R.drawable.page_unfocused);
				page2.setBackgroundResource(R.drawable.page_focused);
				page3.setBackgroundResource(R.drawable.page_unfocused);
			} else {
				page0.setBackgroundResource(R.drawable.page_unfocused);
				page1.setBackgroundResource(R.drawable.page_unfocused);
				page2.setBackgroundResource(R.drawable.page_unfocused);
				page3.setBackgroundResource(R.drawable.page_focused);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// When isFastDoubleClick returns true, the click is dropped entirely, so a quick double
		// tap triggers at most one action.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			// Each view id maps to one SendMsgListener call; that listener must already be set.
			case R.id.nativePicLayout:
				sendMsgListener.onUploadNativePhoto();
				break;
			case R.id.cameraLayout:
				sendMsgListener.onUploadCameraPhoto();
				break;
			case R.id.loactionLayout:
				sendMsgListener.onUploadPosition();
				break;
			default:
				break;
			}
		}
	}

	public interface SendMsgListener {
		public void onUploadNativePhoto();

		public void onUploadCameraPhoto();

		public void onUploadPosition();
	}

	/**
	 * Shows emoticons and hides the menu; showMenuView does the reverse, so a switch never leaves
	 * both visible.
	 */
	public void showEmtionView() {
		emotionLayout.setVisibility(View.VISIBLE);
		if (menuLayout.getVisibility() == View.VISIBLE) {
			menuLayout.setVisibility(View.GONE);
		}
	}
	
	public void showMenuView() {
		menuLayout.setVisibility(View.VISIBLE);
		if (emotionLayout.getVisibility() == View.VISIBLE) {
			emotionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes the panel visible before attaching the in-animation, so the animation plays on a shown
	 * view.
	 */
	public void setEmotionAnimationVisible() {
		emotionLayout.setVisibility(View.VISIBLE);
		emotionLayout.clearAnimation();
		emotionLayout.setAnimation(AnimationUtils.loadAnimation(
				AULiveApplication.mContext, R.anim.room_pop_anim_in));
		emotionLayout.startLayoutAnimation();
	}

	/**
	 * The null check lets this run before onCreateView. The panel is set to GONE straight after
	 * the out-animation is attached.
	 */
	public void setEmotionAnimationGone() {
		if (emotionLayout != null) {
			emotionLayout.clearAnimation();
			emotionLayout.setAnimation(AnimationUtils.loadAnimation(
					AULiveApplication.mContext, R.anim.room_pop_anim_out));
			emotionLayout.startLayoutAnimation();
			emotionLayout.setVisibility(View.GONE);
		}
	}

	public void setMenuGone() {
		if (menuLayout != null) {
			if (menuLayout.getVisibility() == View.VISIBLE) {
				menuLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only GONE counts as hidden, so INVISIBLE reports true. Unlike isToolMenuVisible, this has no
	 * null guard.
	 */
	public boolean isEmotionVisible() {
		if (emotionLayout.getVisibility() != View.GONE) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isToolMenuVisible() {
		if (menuLayout != null) {
			if (menuLayout.getVisibility() != View.GONE) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
