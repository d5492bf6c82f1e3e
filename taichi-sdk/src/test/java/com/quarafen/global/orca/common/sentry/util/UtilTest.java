/*
 * Checks the encoding side of Util: a metric, its tags and values go into a flatbuffer that the
 * generated Datapoint reader decodes back; flatReturnToByte wraps that buffer in a framed byte
 * array; a tag with a null value yields no buffer; sendDpoint turns a Dpoint into a
 * MetricTelemetry handed to the AzureClient.
 */
package com.quarafen.global.orca.common.sentry.util;

import com.microsoft.applicationinsights.telemetry.MetricTelemetry;
import com.quarafen.global.orca.common.sentry.collector.impl.BaseCollectorImpl;
import com.quarafen.global.orca.common.sentry.send.AzureClient;
import com.quarafen.global.orca.common.sentry.type.CollectorType;
import com.quarafen.global.orca.common.sentry.type.Dpoint;
import com.quarafen.global.orca.common.sentry.type.FlatbufferReturn;
import com.quarafen.global.orca.common.sentry.type.MetricValue;
import com.quarafen.global.orca.common.sentry.type.sentry_fbs.Datapoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UtilTest {

    @Test
    void datapointRoundTripsThroughFlatbuffersAndItsFrame() {
        // Insertion order matters here, since tags(1) is expected to be "scene", the second key
        // put.
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("app", "taichi");
        tags.put("scene", "home");
        FlatbufferReturn flat = Util.objectToFlatbuffer("taichi.scene.rt", tags,
                List.of(new MetricValue(1700000000L, 12.5), new MetricValue(1700000010L, 2.125)));

        Datapoint datapoint = Datapoint.getRootAsDatapoint(ByteBuffer.wrap(flat.getData()));
        assertEquals("taichi.scene.rt", datapoint.metric());
        assertEquals(2, datapoint.tagsLength());
        assertEquals("scene", datapoint.tags(1).key());
        assertEquals("home", datapoint.tags(1).value());
        assertEquals(2, datapoint.valuesLength());
        assertEquals(1700000010, datapoint.values(1).time());
        assertEquals(2.12, datapoint.values(1).value());
        assertEquals(12.5, datapoint.values(0).value());

        // The frame is read as an 8-byte little-endian header, an int 1 and then the flatbuffer
        // length, followed by the flatbuffer bytes, so a 200-byte buffer gives a 208-byte frame
        // whose body starts at offset 8.
        ByteBuffer frame = ByteBuffer.wrap(Util.flatReturnToByte(flat)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, frame.getInt());
        assertEquals(flat.getLength(), frame.getInt());
        byte[] body = Arrays.copyOfRange(frame.array(), 8, frame.capacity());
        assertArrayEquals(flat.getData(), body);

        // A HashMap is used because Map.of rejects null values; objectToFlatbuffer answers such a
        // tag with null rather than a buffer.
        Map<String, String> nullValue = new HashMap<>();
        nullValue.put("k", null);
        assertNull(Util.objectToFlatbuffer("m", nullValue, List.of()));
    }

    @Test
    void sentPointKeepsItsFractionalValue() {
        List<MetricTelemetry> sent = new ArrayList<>();
        // Overriding send keeps each MetricTelemetry in the list instead of sending it, so the
        // test can read what sendDpoint built.
        AzureClient client = new AzureClient() {
            @Override
            public void send(MetricTelemetry mt) {
                sent.add(mt);
            }
        };
        BaseCollectorImpl collector = new BaseCollectorImpl("taichi.scene.rt", Map.of("scene", "home"), 10, CollectorType.AVG, null, null);
        Util.sendDpoint(client, new Dpoint(collector, 17.5, 1700000000L));

        assertEquals("taichi.scene.rt", sent.get(0).getName());
        // A value that went through an integer type on its way would come back as 17.0 or 18.0,
        // not 17.5.
        assertEquals(17.5, sent.get(0).getValue());
    }
}
