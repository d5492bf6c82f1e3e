/*
 * Builds acm strings for documents through the shared AcmComponent. Callers may first attach extra
 * arguments to each document with addAcmExtra or addAcmPmTag. generateAcm later removes that map
 * from each document and passes it to the component together with the sign, pid, experiment ids,
 * document id and acm type. It then stores the returned string under acm.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.acm.AcmComponent;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * acm工具
 */
public class AcmTool {

    /**
     * Document key under which extra acm arguments wait until generateAcm consumes and removes
     * them.
     */
    private static final String acmExtraArgs = "_exArgs_";
    private static final String pm = "pm";

    private static AcmComponent acmComponent = TaichiComponents.getAcmComponent();

    /**
     * 往文档中添加acm附加参数
     * @param docs 文档list
     * @param field 附加参数字段
     * @param value 字段取值
     */
    public static void addAcmExtra(List<Map<String, Object>> docs, String field, String value) {
        if (CollectionUtils.isEmpty(docs)) {
            return;
        }
        // This check runs only when docs is non-empty, so bad arguments paired with an empty list
        // return without error.
        if (field == null || value == null || field.trim().isEmpty()) {
            throw new IllegalArgumentException();
        }
        for (Map<String, Object> doc : docs) {
            // An existing map on the document is updated in place; otherwise a new one is created.
            // Either way it is put back under the same key.
            Map<String, String> acmExtraMap = (Map<String, String>) doc.getOrDefault(acmExtraArgs, new HashMap<>(4));
            acmExtraMap.put(field, value);
            doc.put(acmExtraArgs, acmExtraMap);
        }
    }

    public static void addAcmPmTag(List<Map<String, Object>> docs, String value) {
        addAcmExtra(docs, pm, value);
    }

    /**
     * 为每个doc生成acm
     * @param taichiContext 上下文
     * @param docs 文档
     * @param idField 文档的id字段
     * @param acmType acm的类型
     */
    public static void generateAcm(TaichiContext taichiContext, List<Map<String, Object>> docs, String idField, AcmType acmType) {
        if(CollectionUtils.isEmpty(docs)) {
            return;
        }
        // pid falls back to -1 when the params lack it.
        Long pid = MapUtils.getLong(taichiContext.getTaichiParam().getParams(), "pid", -1L);
        List<String> expIds = new ArrayList<>(6);
        // The main experiment id, when not blank, goes first, followed by all stratified ids in
        // their order.
        if(StringUtils.isNotBlank(taichiContext.getMainExpId())) {
            expIds.add(taichiContext.getMainExpId());
        }
        expIds.addAll(taichiContext.getStratifiedExpIdList());
        String sign = taichiContext.getSignId();
        // One sign is used for every document in this call. It is taken from the context, or newly
        // made when the context has none.
        if (StringUtils.isBlank(sign)) {
            sign = acmComponent.newSign();
        }
        for (Map<String, Object> doc : docs) {
            Map<String, String> acmExtraMap = null;
            // Removing the extra-args map keeps it out of the returned document, while its
            // contents still go into the acm.
            Object acmExtraMapRemoved = doc.remove(acmExtraArgs);
            if (acmExtraMapRemoved != null) {
                acmExtraMap = (Map<String, String>) acmExtraMapRemoved;
            }
            // A missing or non-numeric id becomes -1.
            long docId = MapUtils.getLongValue(doc, idField, -1);
            String acm = acmComponent.commonBuildAcmWithExtra(sign, docId, acmType, pid, acmExtraMap, null, expIds);
            doc.put("acm", acm);
        }
    }

}
