/*
 * Plain holder of public fields: two URLs, nickname, uid, a type string and an int upmike_type.
 */
package com.welvivel.ilvb.avsdk.activity.rtchelper;

public class RTCMsgEntity {

	public String domain_url;
	
	public String url;
	
	public String nickname;
	
	public String uid;
	
	public String type;
	
	public int upmike_type;
	
}
