/*
 * Enumerates type codes with numbers; from() scans them in order and returns null for an unlisted
 * code such as 5.
 */
package com.brivazo.algo.taichi.sdk.component.acm.enums;

public enum AcmType {

	ITEM(4), USER(9), ITEM_LIST(38),REC_TAG(39), PROMOTION(40), MATERIAL(41);

	private int type;

	AcmType(int type) {
		this.type = type;
	}

	public static AcmType from(int type) {
		for (AcmType each : AcmType.values()) {
			if (each.type == type) {
				return each;
			}
		}
		return null;
	}

	public int getType() {
		return type;
	}
}
