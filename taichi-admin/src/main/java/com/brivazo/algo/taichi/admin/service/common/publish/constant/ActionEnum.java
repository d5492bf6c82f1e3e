/*
 * Lists the publish actions a request can name, each tied to a lowercase string that of maps back
 * to its constant.
 */
package com.brivazo.algo.taichi.admin.service.common.publish.constant;

public enum  ActionEnum {
    EDIT("edit"),
    PRE("pre"),
    EVALUATE("evaluate"),
    ONLINE("online"),
    CANCEL("cancel");

    private String value;


    public static ActionEnum of(String name){
        for(ActionEnum actionEnum : ActionEnum.values()){
            if(actionEnum.getValue().equals(name)){
                return actionEnum;
            }
        }
        // An unmatched or null name returns null, so callers must check before using the result.
        return null;
    }

    ActionEnum(){}

    ActionEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
