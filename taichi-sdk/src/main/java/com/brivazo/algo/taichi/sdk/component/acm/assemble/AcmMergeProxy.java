/*
 * Static helpers that combine two AcmInfo values into a clone of the first. Both variants stamp
 * the copy with AcmSdk's configured version and throw if the inputs' versions differ. They fill
 * bid, source, ctype, content id and resid from other only where self's value is blank or zero.
 * Sign comes from other, and other's extras overwrite the copy's, except sd, which is appended
 * with an underscore. mergeByDType also handles experiment ids differently: ids join the list only
 * when both ctypes match, otherwise they go into the aeid extra, which additionally unions both
 * sides' existing aeid values.
 */
package com.brivazo.algo.taichi.sdk.component.acm.assemble;

import com.google.common.base.Preconditions;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmException;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmInfo;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class AcmMergeProxy {
    /**
     * Extra key under which mergeByDType stores associated experiment ids as one
     * underscore-joined, sorted string.
     */
    static final String ASSOCIATED_EXPERIMENT_ID = "aeid";

    /**
     * 合并两个数据，self属性将在other属性基础上被覆盖
     *
     * @param self
     * @param other
     * @return
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public static AcmInfo merge(AcmInfo self, AcmInfo other) {
        // A null for either argument throws NullPointerException before any copy is made.
        Preconditions.checkNotNull(self);
        Preconditions.checkNotNull(other);

        // to be final
        AcmInfo mergeAcmInfo = self.clone();
        // The copy takes the configured version, not self's, while the check below still compares
        // the two inputs' own versions.
        mergeAcmInfo.setVersion(AcmSdk.getAcmCfg().getGlobal().getVersion());

        // Differing versions throw AcmException, so both acms must carry the same version number.
        if (self.getVersion() != other.getVersion()) {
            throw new AcmException("依赖系统Acm版本不一致, self " + self.getVersion() + ", other " + other.getVersion());
        }

        // Blank means unset for bid and resid, and zero means unset for source, ctype and content
        // id. For example, self ctype 0 with other ctype 3 gives 3, while self ctype 2 keeps 2.
        if (StringUtils.isBlank(self.getBid())) {
            mergeAcmInfo.setBid(other.getBid());
        }
        if (self.getSource() == 0) {
            mergeAcmInfo.setSource(other.getSource());
        }
        if (self.getCtype() == 0) {
            mergeAcmInfo.setCtype(other.getCtype());
        }
        if (self.getContentId() == 0) {
            mergeAcmInfo.setContentId(other.getContentId());
        }
        if (StringUtils.isBlank(self.getResid())) {
            mergeAcmInfo.setResid(other.getResid());
        }
        // Other's ids are appended after the copy's own ids, and ids already present are skipped,
        // so self's ids keep their order at the front.
        if (CollectionUtils.isNotEmpty(other.getExpids())) {
            mergeExperimentId(mergeAcmInfo, other.getExpids());
        }

        // Sign is taken from other in every case, even when other's sign is blank.
        mergeAcmInfo.setSign(other.getSign());
        if (MapUtils.isEmpty(other.getExtra())) {
            return mergeAcmInfo;
        }
        // The copy has no extras map when self had none, so one is created before other's entries
        // are written.
        if (mergeAcmInfo.getExtra() == null) {
            mergeAcmInfo.setExtra(new HashMap<>(16));
        }
        other.getExtra().forEach((key, val) -> {
            if ("sd".equals(key)) {
                // The merged copy still holds self's sd here. Self "a" and other "b" give "a_b", and
                // a missing self value gives "_b".
                String selfVal = mergeAcmInfo.getExtra().get(key);
                mergeAcmInfo.getExtra().put(key, Objects.toString(selfVal, "") + "_" + val);
            } else {
                // Every key other than sd takes other's value, so on a clash other wins.
                mergeAcmInfo.getExtra().put(key, val);
            }

        });

        return mergeAcmInfo;
    }


    /**
     * 合并两个数据，other属性将在self属性基础上被覆盖
     *
     * @param self
     * @param other
     * @return newMergeAcmInfo
     */
    @SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S1192", "squid:S3776"})
    public static AcmInfo mergeByDType(AcmInfo self, AcmInfo other) {
        Preconditions.checkNotNull(self);
        Preconditions.checkNotNull(other);

        // to be final
        AcmInfo mergeAcmInfo = self.clone();

        // Unlike merge, the extras map is ensured first, because the aeid step below may write
        // into it even when other has no extras.
        if (mergeAcmInfo.getExtra() == null) {
            mergeAcmInfo.setExtra(new HashMap<>(16));
        }

        mergeAcmInfo.setVersion(AcmSdk.getAcmCfg().getGlobal().getVersion());

        if (self.getVersion() != other.getVersion()) {
            throw new AcmException("依赖系统Acm版本不一致, self " + self.getVersion() + ", other " + other.getVersion());
        }

        if (StringUtils.isBlank(self.getBid())) {
            mergeAcmInfo.setBid(other.getBid());
        }
        if (self.getSource() == 0) {
            mergeAcmInfo.setSource(other.getSource());
        }
        if (self.getCtype() == 0) {
            mergeAcmInfo.setCtype(other.getCtype());
        }
        if (self.getContentId() == 0) {
            mergeAcmInfo.setContentId(other.getContentId());
        }
        if (StringUtils.isBlank(self.getResid())) {
            mergeAcmInfo.setResid(other.getResid());
        }
        // aeidList receives other's ids only when the ctypes differ. For example, self ctype 1 and
        // other ctype 2 with ids [7, 9] leave the copy's id list unchanged and send 7 and 9 to
        // aeid.
        List<String> aeidList = new ArrayList<>(other.getExpids().size());
        if (CollectionUtils.isNotEmpty(other.getExpids())) {
            if (self.getCtype() == other.getCtype()) {
                mergeExperimentId(mergeAcmInfo, other.getExpids());
            } else {
                aeidList.addAll(other.getExpids());
            }
        }

        //aeid的merge
        String selfAeid = MapUtils.getString(self.getExtra(), ASSOCIATED_EXPERIMENT_ID);
        // Both sides' aeid values are read from the original inputs, before other's extras are
        // copied into the merged result.
        String otherAeid = MapUtils.getString(other.getExtra(), ASSOCIATED_EXPERIMENT_ID);
        String aeidNow = mergeAssociatedExperimentId(selfAeid, otherAeid, aeidList);
        if (StringUtils.isNotBlank(aeidNow)) {
            mergeAcmInfo.getExtra().put(ASSOCIATED_EXPERIMENT_ID, aeidNow);
        }

        mergeAcmInfo.setSign(other.getSign());
        if (MapUtils.isEmpty(other.getExtra())) {
            return mergeAcmInfo;
        }
        // Other's aeid is filtered out because the union above already includes it, and copying it
        // would overwrite the merged value. The remaining keys follow merge's rules.
        other.getExtra().entrySet().stream().filter(entry -> !entry.getKey().equals(ASSOCIATED_EXPERIMENT_ID)).forEach(entry -> {
            if ("sd".equals(entry.getKey())) {
                String selfVal = mergeAcmInfo.getExtra().get(entry.getKey());
                mergeAcmInfo.getExtra().put(entry.getKey(), Objects.toString(selfVal, "") + "_" + entry.getValue());
            } else {
                mergeAcmInfo.getExtra().put(entry.getKey(), entry.getValue());
            }
        });
        return mergeAcmInfo;
    }

    /**
     * Repeated ids inside otherExpids are also added only once, since each add is checked against
     * the list as it grows.
     */
    private static void mergeExperimentId(AcmInfo mergeAcmInfo, List<String> otherExpids) {
        if (CollectionUtils.isEmpty(otherExpids)) {
            return;
        }
        if (CollectionUtils.isEmpty(mergeAcmInfo.getExpids())) {
            mergeAcmInfo.setExpids(new ArrayList<>(4));
        }
        for (String expid : otherExpids) {
            if (!mergeAcmInfo.getExpids().contains(expid)) {
                mergeAcmInfo.getExpids().add(expid);
            }
        }
    }

    /**
     * 合并aeid
     *
     * @param selfAeid
     * @param otherAeid
     * @param expids
     * @return 合并后的aeid字符串
     */
    private static String mergeAssociatedExperimentId(String selfAeid, String otherAeid, List<String> expids) {
        // The TreeSet removes repeats and sorts ids as strings, so "10" comes before "2". For
        // example, self "3_1", other "1_5" and expids [0, 2] give "1_2_3_5". Blank pieces are
        // dropped, "0" is dropped only from the expids list, and no ids at all returns null.
        Set<String> expidsSet = new TreeSet<>();
        String[] aeids = new String[]{selfAeid, otherAeid};
        for (String aeidBefore : aeids) {
            if (StringUtils.isNotBlank(aeidBefore)) {
                String[] split = StringUtils.splitByWholeSeparator(aeidBefore, "_");
                if (split != null && split.length > 0) {
                    for (String expid : split) {
                        if (StringUtils.isNotBlank(expid)) {
                            expidsSet.add(expid);
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(expids)) {
            for (String expid : expids) {
                if (StringUtils.isNotBlank(expid) && !"0".equals(expid)) {
                    expidsSet.add(expid);
                }
            }
        }
        if (expidsSet.isEmpty()) {
            return null;
        }

        return String.join("_", expidsSet);
    }

    /**
     * The constructor throws, so even a reflective call cannot create an instance.
     */
    private AcmMergeProxy() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
