package com.brivazo.algo.taichi.beans.api.schema;

/**
 * One configurable field of an operator: its name, its label and its default value.
 */
public class OperatorSchema {

    private String name;
    private String label;
    private String value;

    public String getName() {
        return name;
    }

    public OperatorSchema setName(String name) {
        this.name = name;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public OperatorSchema setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getValue() {
        return value;
    }

    public OperatorSchema setValue(String value) {
        this.value = value;
        return this;
    }
}
