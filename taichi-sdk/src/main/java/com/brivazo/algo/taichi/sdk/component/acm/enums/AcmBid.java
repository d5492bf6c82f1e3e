/*
 * Enumerates bid codes, each paired with a number; both from() and bid() work by constant name,
 * not by that number.
 */
package com.brivazo.algo.taichi.sdk.component.acm.enums;

public enum AcmBid {


    NONE(0),
    MS(1),
    MCE(2),
    MF(3),
    SC(4),
    KQ(5),
    LB(6),
    SG(7),
    PA(8),
    TR(9),
    IS(10),
    GS(11),
    SK(12),
    MSD(13),
    WS(14),
    XD(15),
    DG(16),
    XCX(17),
    WEB(18),
    FAV(19),
    XPM(20),
    AD(21),
    ORD(22),

	//orca
	ORCA(101),
	TAICHI(102);

    private int bid;

    AcmBid(int bid) {
        this.bid = bid;
    }

    /**
     * Upper-cases first, so "ms" gives MS; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public static AcmBid from(String bid) {
        return AcmBid.valueOf(bid.toUpperCase());
    }

    public String bid() {
        return this.name();
    }
}
