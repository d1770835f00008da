package com.welvivel.ilvb.msg.listener;

/**
 * Hears the drawable id of the emoticon tapped in the emoticon menu.
 */
public interface EmotionMenuListener {
	public void onEmotionDrawableId(int drawableId);
}
