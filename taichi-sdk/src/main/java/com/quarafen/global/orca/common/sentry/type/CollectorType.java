/*
 * Lists the ways a collector can combine its points (maximum, minimum, sum, subtraction, average,
 * exceptions), each with a fixed integer code from 0 to 5.
 */
package com.quarafen.global.orca.common.sentry.type;

public enum CollectorType {
    MAX(0),
    MIN(1),
    SUM(2),
    SUB(3),
    AVG(4),
    EXCEPTION(5);

    /**
     * Codes follow declaration order, so getType() equals ordinal() as long as entries are only
     * appended with the next number.
     */
    private int type;

    CollectorType(int type){
        this.type = type;
    }

    public int getType(){
        return type;
    }
}
