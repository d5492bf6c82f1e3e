/*
 * Models one ACM message of seven dot-separated segments and converts between the object and its
 * string form. parse checks the segment count against the configured bucket and fills each field;
 * toString writes the same layout back. New messages come from AcmBuilder, which needs AcmSdk
 * initialised, sets version and sign, and then runs the validate and tags proxies. merge and
 * mergeByDType delegate to AcmMergeProxy.
 */
package com.brivazo.algo.taichi.sdk.component.acm.domain;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brivazo.algo.taichi.sdk.component.acm.assemble.AcmMergeProxy;
import com.brivazo.algo.taichi.sdk.component.acm.assemble.AcmTagsProxy;
import com.brivazo.algo.taichi.sdk.component.acm.assemble.AcmValidateProxy;
import com.brivazo.algo.taichi.sdk.component.acm.configurable.domain.GroupCfg;
import com.brivazo.algo.taichi.sdk.component.acm.consts.AcmCons;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmBid;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmSite;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import com.brivazo.algo.taichi.sdk.component.acm.util.AcmUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Acm消息体, 七位Acm信息构成
 *
 */
public class AcmInfo implements Cloneable{

    /**
     * 版本号
     */
    private int    version;

    /**
     * 业务id
     */
    private String bid;

    /**
     * 站点
     */
    private int    source;

    /**
     * @see AcmType  ctype
     */
    private int    ctype;

    /**
     * 资源contentId
     */
    private long contentId;

    /**
     * Defaults to "0", so a built message whose resid is never set still writes a non-empty fourth
     * segment.
     */
    private String resid = "0";

    /**
     * 实验id
     */
    private List<String> expids = new ArrayList<>();

    /**
     * 唯一id， 标记同一次的
     */
    private String sign;

    /**
     * parse fills this from AcmUtil.reverseSigId of the sign segment; the builder never sets it,
     * so a built message has no "tm" in getAsMap4RealtimeFeature unless setSigId is called.
     */
    private SigId sigId;

    /**
     * 扩展字段
     */
    private Map<String, String> extra = new HashMap<>(10);

    public static AcmBuilder newBuilder() {
        return new AcmBuilder();
    }

    /**
     * Keeps the given sign, because build generates one only when the sign is blank; a blank
     * argument makes the Guava check throw IllegalArgumentException.
     */
    public static AcmBuilder newBuilder(String sign) {
        Preconditions.checkArgument(StringUtils.isNotBlank(sign));
        AcmBuilder acmBuiler = new AcmBuilder();
        acmBuiler.acmInfo.setSign(sign);
        return acmBuiler;
    }

    /**
     * acm 解码
     *
     * @param acm acm
     * @return AcmInfo
     */
    public static AcmInfo parse(String acm) {

        if(StringUtils.isBlank(acm)) {
            throw new AcmException("非法Acm信息");
        }

        // Empty tokens are preserved, so an empty field stays in its own position instead of
        // shifting the later fields forward.
        String [] segments = StringUtils.splitByWholeSeparatorPreserveAllTokens(acm, AcmCons.ACM_SEGMENT_SEPARATOR);

        // With the loaded bucket of 7, the string must have exactly seven segments; this call also
        // throws if AcmSdk was never initialised.
        if(segments.length != AcmSdk.getAcmCfg().getGlobal().getBucket()) {
            throw new AcmException("非法Acm信息, Acm必须为7段 " + acm);
        }

        AcmInfo acmInfo = new AcmInfo();
        // NumberUtils.toInt yields 0 rather than throwing for a non-numeric version, source or
        // ctype.
        acmInfo.setVersion(NumberUtils.toInt(segments[0]));
        acmInfo.setBid(segments[1]);
        // Example: "1_2_abc" gives source 1, ctype 2 and a contentId from AcmUtil.url2id("abc"),
        // while "1_2" has only two metas and is rejected.
        String[] sccArr = StringUtils.splitByWholeSeparatorPreserveAllTokens(segments[2], AcmCons.ACM_SITE_CTYPE_C_SEPRATOR);
        if(sccArr.length != 3) {
            throw new AcmException("非法Acm信息, Acm第3段必须由3位Meta组成 " + acm);
        }
        acmInfo.setSource(NumberUtils.toInt(sccArr[0]));
        acmInfo.setCtype(NumberUtils.toInt(sccArr[1]));
        acmInfo.setContentId(AcmUtil.url2id(sccArr[2]));

        acmInfo.setResid(segments[3]);

        // "e1-e2" gives [e1, e2]; an empty fifth segment gives an empty list, because splitting an
        // empty string yields no tokens.
        List<String> expids = Lists.newArrayList(StringUtils.splitByWholeSeparatorPreserveAllTokens(segments[4], "-"));
        acmInfo.setExpids(expids);

        acmInfo.setSign(segments[5]);
        acmInfo.setSigId(AcmUtil.reverseSigId(segments[5]));

        String[] eachArr = StringUtils.splitByWholeSeparatorPreserveAllTokens(segments[6], AcmCons.ACM_META_SEPARATOR);
        Map<String, String> extraMap = new HashMap<>(eachArr.length);
        for(String each : eachArr) {
            // Limit 2 splits only at the first underscore: "k_v_w" becomes k -> "v_w", a bare "f"
            // becomes f -> "", and a repeated key keeps its last value.
            String[] kv = StringUtils.splitByWholeSeparatorPreserveAllTokens(each, AcmCons.ACM_EXT_K_V_SEPARATOR, 2);
            extraMap.put(kv[0], kv.length == 2 ? kv[1] : "");
        }
        acmInfo.setExtra(extraMap);

        return acmInfo;
    }

    /**
     * resid is written under both "resid" and "dkey", and extra and expids are the object's own
     * collections, so later changes to them show in the map.
     */
    public Map<String, Object> getAsMap4RealtimeFeature() {
        Map<String, Object> obj = new HashMap<>(16);
        obj.put("v", version);
        obj.put("bid", bid);
        obj.put("resid", resid);
        obj.put("site", source);
        obj.put("dtype", ctype);
        obj.put("dkey", resid);
        obj.put("sign", sign);

        if(Objects.nonNull(sigId)) {
            // Added only when sigId is set; the time is divided by 1000, so 1500000 becomes 1500.
            obj.put("tm", sigId.getTime()/1000L);
        }

        obj.put("extra", extra);

        obj.put("expids", expids);
        return obj;
    }

    @Override
    public String toString() {
        // Writes the layout that parse reads; for example, version 3, bid a, source 1, ctype 2,
        // resid 0, expids [e1], sign s and extra {k=v} give "3.a.1_2_X.0.e1.s.k_v", where X is
        // AcmUtil.id2url(contentId).
        StringBuffer sb = new StringBuffer(256);
        sb.append(getVersion());
        sb.append(AcmCons.ACM_SEGMENT_SEPARATOR);
        sb.append(getBid());
        sb.append(AcmCons.ACM_SEGMENT_SEPARATOR);
        sb.append(getSource()).append(AcmCons.ACM_SITE_CTYPE_C_SEPRATOR).append(getCtype()).append(AcmCons.ACM_SITE_CTYPE_C_SEPRATOR).append(AcmUtil.id2url(getContentId()));
        sb.append(AcmCons.ACM_SEGMENT_SEPARATOR);
        sb.append(getResid());
        sb.append(AcmCons.ACM_SEGMENT_SEPARATOR);
        // Expids pass through a HashSet, so duplicates are written once and their order follows
        // set iteration rather than the list; extras likewise follow HashMap order.
        sb.append(Joiner.on(AcmCons.ACM_META_SEPARATOR).join(new HashSet<>(getExpids())));
        sb.append(AcmCons.ACM_SEGMENT_SEPARATOR);
        sb.append(getSign());
        sb.append(AcmCons.ACM_SEGMENT_SEPARATOR);
        getExtra().forEach((key, val) -> {
            sb.append(key).append(AcmCons.ACM_EXT_K_V_SEPARATOR).append(val);
            sb.append(AcmCons.ACM_META_SEPARATOR);
        });
        // Removes the "-" left after the last extra entry; an empty extra keeps the "." after sign.
        return getExtra().isEmpty() ? sb.toString() : sb.deleteCharAt(sb.length() -1).toString();
    }

    /**
     * 合并acmInfo
     *
     * @param other other
     * @return AcmInfo
     */
    public AcmInfo merge(AcmInfo other) {
        return AcmMergeProxy.merge(this, other);
    }

    /**
     * 按照dtype合并
     *
     * @param other other
     * @return AcmInfo
     */
    public AcmInfo mergeByDType(AcmInfo other) {
        return AcmMergeProxy.mergeByDType(this, other);
    }

    /**
     * Expids and extra are copied into new collections so the clone can change independently; a
     * null extra stays null. sigId is not copied.
     */
    @Override
    public AcmInfo clone() {
        AcmInfo newAcmInfo = new AcmInfo();
        newAcmInfo.setVersion(version);
        newAcmInfo.setBid(bid);
        newAcmInfo.setSource(source);
        newAcmInfo.setCtype(ctype);
        newAcmInfo.setContentId(contentId);
        newAcmInfo.setResid(resid);
        newAcmInfo.setExpids(new ArrayList<>(expids));
        newAcmInfo.setSign(sign);

        newAcmInfo.setExtra(extra == null ? null : new HashMap<>(extra));

        return newAcmInfo;
    }

    /**
     * Appends to the current list, first replacing it with a fresh list when it is null or empty;
     * a null or empty argument leaves the object unchanged.
     */
    public AcmInfo addExpids(List<String> expids) {
        if(CollectionUtils.isEmpty(expids)) {
            return this;
        }

        if(CollectionUtils.isEmpty(this.expids)) {
            this.expids = new ArrayList<>(4);
        }

        this.expids.addAll(expids);

        return this;
    }

    public AcmInfo addExtra(@NonNull String key, @NonNull String value) {
        extra.put(key, value);
        return this;
    }

    public int getVersion() {
        return this.version;
    }

    public String getBid() {
        return this.bid;
    }

    public int getSource() {
        return this.source;
    }

    public int getCtype() {
        return this.ctype;
    }

    public long getContentId() {
        return this.contentId;
    }

    public String getResid() {
        return this.resid;
    }

    public List<String> getExpids() {
        return this.expids;
    }

    public String getSign() {
        return this.sign;
    }

    public SigId getSigId() {
        return this.sigId;
    }

    public Map<String, String> getExtra() {
        return this.extra;
    }

    public AcmInfo setVersion(int version) {
        this.version = version;
        return this;
    }

    public AcmInfo setBid(String bid) {
        this.bid = bid;
        return this;
    }

    public AcmInfo setSource(int source) {
        this.source = source;
        return this;
    }

    public AcmInfo setCtype(int ctype) {
        this.ctype = ctype;
        return this;
    }

    public AcmInfo setContentId(long contentId) {
        this.contentId = contentId;
        return this;
    }

    public AcmInfo setResid(String resid) {
        this.resid = resid;
        return this;
    }

    public AcmInfo setExpids(List<String> expids) {
        this.expids = expids;
        return this;
    }

    public AcmInfo setSign(String sign) {
        this.sign = sign;
        return this;
    }

    public AcmInfo setSigId(SigId sigId) {
        this.sigId = sigId;
        return this;
    }

    public AcmInfo setExtra(Map<String, String> extra) {
        this.extra = extra;
        return this;
    }

    /**
     * Fills one private AcmInfo, and every call to build returns that same instance.
     */
    public static class AcmBuilder {
        private AcmInfo acmInfo = new AcmInfo();

        public AcmInfo build() {

            GroupCfg group = AcmSdk.getAcmCfg();

            acmInfo.setVersion(group.getGlobal().getVersion());
            // A sign given through newBuilder(sign) is kept; otherwise AcmSdk.newSign supplies
            // one.
            if(StringUtils.isBlank(acmInfo.getSign())) {
                acmInfo.setSign(AcmSdk.newSign());
            }
            // 校验
            AcmValidateProxy.validate(acmInfo);

            // extra与tags
            AcmTagsProxy.attachTags(acmInfo);

            return acmInfo;
        }

        public AcmBuilder bid(AcmBid bid) {
            // The enum name is lower-cased, so a constant FOO is stored and written as "foo".
            acmInfo.setBid(bid.name().toLowerCase());
            return this;
        }

        public AcmBuilder source(AcmSite source) {
            acmInfo.setSource(source.getSite());
            return this;
        }

        public AcmBuilder ctype(AcmType ctype) {
            acmInfo.setCtype(ctype.getType());
            return this;
        }

        public AcmBuilder contentId(long contentId) {
            acmInfo.setContentId(contentId);
            return this;
        }

        public AcmBuilder resid(String resid) {
            acmInfo.setResid(resid);
            return this;
        }

        /**
         * Stores the caller's list itself, so a later addExpids on a non-empty list appends to
         * that same list.
         */
        public AcmBuilder expids(List<String> expids) {
            acmInfo.setExpids(expids);
            return this;
        }

        public AcmBuilder extra(Map<String, String> extra) {
            // Copies the map, so later changes by the caller do not reach the message; a null map
            // throws NullPointerException in the HashMap constructor.
            acmInfo.setExtra(new HashMap<>(extra));
            return this;
        }

    }

}
