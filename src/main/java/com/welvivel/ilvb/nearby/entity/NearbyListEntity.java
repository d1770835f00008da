/*
 * Serializable entity that extends BaseEntity and carries one list of NearbyEntity items through a
 * plain getter and setter.
 */
package com.welvivel.ilvb.nearby.entity;

import com.welvivel.ilvb.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;

public class NearbyListEntity extends BaseEntity implements Serializable{
	/**
	 * Stays null until setList is called, and the setter keeps the caller's list reference.
	 */
	private ArrayList<NearbyEntity> list;

	public ArrayList<NearbyEntity> getList() {
		return list;
	}

	public void setList(ArrayList<NearbyEntity> list) {
		this.list = list;
	}
	
	
}
