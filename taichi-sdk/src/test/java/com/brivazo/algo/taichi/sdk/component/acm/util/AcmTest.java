/*
 * Exercises the ACM SDK. AcmComponent makes sign ids and builds ACM strings, AcmUtil and AcmInfo
 * read them back, mergeAcm combines two, and AcmTool writes an acm value into each doc from a
 * TaichiContext. The tests compare parsed fields with the inputs, which pins the string format by
 * round trip.
 */
package com.brivazo.algo.taichi.sdk.component.acm.util;

import com.brivazo.algo.taichi.sdk.component.acm.AcmComponent;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmException;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmInfo;
import com.brivazo.algo.taichi.sdk.component.acm.domain.SigId;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.util.AcmTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AcmTest {

    private final AcmComponent acm = new AcmComponent();

    @Test
    void newSignReadsBackHostTimeAndSequence() {
        long before = System.currentTimeMillis();
        String sign = acm.newSign();
        String next = acm.newSign();
        long after = System.currentTimeMillis();

        // A sign is 13 characters, and its recovered time lies between the two clock reads.
        assertEquals(13, sign.length());
        SigId sigId = AcmUtil.reverseSigId(sign);
        assertTrue(before <= sigId.getTime() && sigId.getTime() <= after, sign);
        // Only the low two bytes of SysUtil.HOSTMARK appear in the ip, with the first two written
        // as "xx". For example, low bits 0x0A0B give "xx.xx.10.11".
        assertEquals("xx.xx." + ((SysUtil.HOSTMARK >> 8) & 0xFF) + "." + (SysUtil.HOSTMARK & 0xFF), sigId.getIp());
        // The sequence wraps modulo MAX_ARY_2 (124), so 123 is followed by 0.
        assertEquals((sigId.getMsgId() + 1) % CompressUtil.MAX_ARY_2, AcmUtil.reverseSigId(next).getMsgId());
        // A group id does not read back as a sign, so the result is null.
        assertNull(AcmUtil.reverseSigId(AcmUtil.getGroupId()));
    }

    @Test
    void builtAcmParsesBackAndMerges() {
        String sign = acm.newSign();
        Map<String, String> extra = new HashMap<>();
        extra.put("pm", "x");
        String built = acm.commonBuildAcmWithExtra(sign, 10L, AcmType.ITEM, 55L, extra, null, List.of("e1"));

        // Besides the given pm, the parsed extra also holds sd=2, added when the ACM is built.
        AcmInfo info = AcmInfo.parse(built);
        assertEquals(3, info.getVersion());
        assertEquals("taichi", info.getBid());
        assertEquals(101, info.getSource());
        assertEquals(AcmType.ITEM.getType(), info.getCtype());
        assertEquals(10L, info.getContentId());
        assertEquals("55", info.getResid());
        assertEquals(List.of("e1"), info.getExpids());
        assertEquals(sign, info.getSign());
        assertEquals(Map.of("pm", "x", "sd", "2"), info.getExtra());
        assertTrue(AcmUtil.isAcm(built));

        String other = acm.commonBuildAcmWithExtra(acm.newSign(), 20L, AcmType.ITEM, 0L, Map.of("il", "3"), null, List.of("e2"));
        // The merge keeps the first ACM's content id and resid and takes the second one's sign. It
        // unions the exp ids and the extras and joins the two sd values as "2_2".
        AcmInfo merged = AcmInfo.parse(acm.mergeAcm(built, other));
        assertEquals(10L, merged.getContentId());
        assertEquals("55", merged.getResid());
        assertEquals(AcmInfo.parse(other).getSign(), merged.getSign());
        assertEquals(Set.of("e1", "e2"), Set.copyOf(merged.getExpids()));
        assertEquals(Map.of("pm", "x", "il", "3", "sd", "2_2"), merged.getExtra());

        // An ACM without an extra part is rebuilt unchanged by parse followed by toString.
        String noExtra = "3.taichi.101_4_" + AcmUtil.id2url(10L) + ".55.e1." + sign + ".";
        assertEquals(noExtra, AcmInfo.parse(noExtra).toString());

        // A second argument that is not an ACM leaves the first unchanged.
        assertEquals(built, acm.mergeAcm(built, "not.an.acm"));
        // parse throws AcmException for this string, and isAcm rejects a cut-short string and one
        // holding a space.
        assertThrows(AcmException.class, () -> AcmInfo.parse("3.taichi.1_2.0.e.s.x"));
        assertFalse(AcmUtil.isAcm("3.taichi.101_4_124.0"));
        assertFalse(AcmUtil.isAcm("3.taichi.101_4_124.0..sign.a b"));
    }

    @Test
    void acmToolGivesEveryDocItsAcmWithExtras() {
        TaichiParam param = new TaichiParam();
        param.appendParam("pid", 7);
        TaichiContext context = new TaichiContext();
        context.initParam(param);
        context.initSignId(acm.newSign());
        context.initMainExpId("m1");
        context.addStratifiedExpId("s1");
        List<Map<String, Object>> docs = new ArrayList<>();
        docs.add(new HashMap<>(Map.of("tradeItemId", 10L)));
        docs.add(new HashMap<>(Map.of("tradeItemId", "11")));

        // subList views write through to docs, so only the first doc gets extras. The pm tag "b"
        // replaces the earlier "a", as checked below.
        AcmTool.addAcmExtra(docs.subList(0, 1), "pm", "a");
        AcmTool.addAcmPmTag(docs.subList(0, 1), "b");
        // A blank extra key is rejected.
        assertThrows(IllegalArgumentException.class, () -> AcmTool.addAcmExtra(docs, " ", "v"));
        AcmTool.generateAcm(context, docs, "tradeItemId", AcmType.ITEM);

        AcmInfo first = AcmInfo.parse((String) docs.get(0).get("acm"));
        AcmInfo second = AcmInfo.parse((String) docs.get(1).get("acm"));
        // generateAcm leaves no _exArgs_ key in the doc.
        assertFalse(docs.get(0).containsKey("_exArgs_"));
        assertEquals(10L, first.getContentId());
        // The content id is read from a Long field and from a String field alike.
        assertEquals(11L, second.getContentId());
        // resid comes from the request's pid param, 7.
        assertEquals("7", first.getResid());
        assertEquals(Set.of("m1", "s1"), Set.copyOf(first.getExpids()));
        assertEquals(context.getSignId(), second.getSign());
        assertEquals(Map.of("pm", "b", "sd", "2"), first.getExtra());
        assertEquals(Map.of("sd", "2"), second.getExtra());
    }
}
