/*
 * Lists the statuses a publishable record can have, each with a lowercase string that of maps back
 * to its constant.
 */
package com.brivazo.algo.taichi.admin.service.common.publish.constant;

public enum  StatusEnum {
    EDIT("edit"),
    PRE("pre"),
    ONLINE("online"),
    EVALUATE("evaluate"),
    DELETE("delete"),
    UNKNOWN("unknown");

    private String value;


    public static StatusEnum of(String status){
        for(StatusEnum statusEnum : StatusEnum.values()){
            if(statusEnum.getValue().equals(status)){
                return statusEnum;
            }
        }
        // Unlike ActionEnum.of, an unmatched or null status falls back to UNKNOWN instead of null.
        return UNKNOWN;
    }

    StatusEnum(){}

    StatusEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
