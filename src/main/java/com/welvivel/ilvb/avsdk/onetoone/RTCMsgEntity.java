package com.welvivel.ilvb.avsdk.onetoone;

/**
 * Plain message holder with public fields; unset fields stay null, or 0 for upmike_type.
 */
public class RTCMsgEntity {
	/**
	 * 消息类型
	 */
	public String type;
	
	/**
	 * 拉流url
	 */
	public String url;
	
	/**
	 * 推流 domain
	 */
	public String domain_url;
	/**
	 * 推流uid
	 */
	public String uid;
	
	/**
	 * 推流用户昵称
	 */
	public String nickname;
	
	/**
	 * 连麦断开类型
	 */
	public int upmike_type;
}
