/*
 * Plain data holder for an item with a title, a url and a picture string.
 */
package com.welvivel.ilvb.avsdk.home.entity;

public class AdvEntity {
	public String title;
	public String url;
	public String pic;
}
