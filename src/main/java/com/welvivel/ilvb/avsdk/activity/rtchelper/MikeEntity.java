/*
 * Carries three public URL strings on top of whatever BaseEntity holds.
 */
package com.welvivel.ilvb.avsdk.activity.rtchelper;

import com.welvivel.ilvb.BaseEntity;

public class MikeEntity extends BaseEntity{
	
	public String domain_url;
	
	public String user_url;
	
	public String live_url;

}
