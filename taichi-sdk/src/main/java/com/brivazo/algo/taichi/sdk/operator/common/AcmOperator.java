/*
 * Operator that takes the document list stored in the context under the name in input and has
 * AcmTool write an acm string into each document. It reads each document's id through idField and
 * uses acmType as the kind of acm.
 */
package com.brivazo.algo.taichi.sdk.operator.common;

import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.algo.taichi.sdk.util.AcmTool;

import java.util.List;
import java.util.Map;

public class AcmOperator extends CommonOperatorSync {

    public String input;
    public String idField;
    public AcmType acmType;

    public AcmOperator(String input, String idField, AcmType acmType) {
        this.input = input;
        this.idField = idField;
        this.acmType = acmType;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> docs = taichiContext.getOperatorParam(input);
        AcmTool.generateAcm(taichiContext, docs, idField, acmType);
    }
}
