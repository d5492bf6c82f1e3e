/*
 * Enumerates site codes with their numbers and maps a number back to its constant.
 */
package com.brivazo.algo.taichi.sdk.component.acm.enums;

public enum AcmSite {

	NONE(0),
	MGJ(1),
	MLS(2),
	TSJ(3),
	MG(4),
	WX(5),
	FQCD(6),
	WXNZ(7),
	WXBH(8),
	ITEM(9),
	MSD(10),
	XD(11),
	WS(12),
	XP(13),
	ORCA(101);

	private int site;

	AcmSite(int site) {
	this.site = site;
	}

	/**
	 * Scans every constant; an unlisted number such as 50 returns null.
	 */
	public static AcmSite from(int site) {
		for (AcmSite each : AcmSite.values()) {
			if (each.site == site) {
				return each;
			}
		}
		return null;
	}

	public int getSite() {
		return site;
	}
}
