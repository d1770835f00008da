/*
 * Diamond, received-diamond and experience counts, with nested user and anchor entries of the same
 * type.
 */
package com.welvivel.ilvb.avsdk.onetoone;

import com.welvivel.ilvb.BaseEntity;

public class OneToOneDiamondEntity extends BaseEntity{
	int diamond;
	int recv_diamond;
	int exp_value;
	OneToOneDiamondEntity user;
	OneToOneDiamondEntity anchor;

}
