/*
 * Body of the sign response read by OneToOneHelper: live_url is the host's auth string, user_url
 * the player's, and domain_url becomes the RTC auth URI.
 */
package com.welvivel.ilvb.avsdk.onetoone;

import com.welvivel.ilvb.BaseEntity;

public class MikeEntity extends BaseEntity{
	/**
	 * 连麦的个人信息,主播
	 * **/
	public String live_url;
	/**
	 * 连麦的个人信息,用户
	 * **/
	public String user_url;
	/**
	 * 连麦的鉴权地址
	 * **/
	public String domain_url;

}
