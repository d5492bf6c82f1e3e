/*
 * Names six alarm channels, each carrying a fixed integer code that is sent as the channel type of
 * an alarm message.
 */
package com.quarafen.global.orca.common.sentry.type;

public enum AlarmType {
    MOBILE(0),
    EMAIL(1),
    TT(2),
    SMART(3),
    SMART2(4),
    VOICE(5);

    /**
     * Wire code passed to the alarm message: 0 for MOBILE up to 5 for VOICE, in declaration order.
     */
    private int type;

    AlarmType(int type){
        this.type = type;
    }

    public int getType(){
        return type;
    }
}
