/*
 * Builds and frames metric data for sending. objectToFlatbuffer packs a metric name, tag map and
 * value list into a finished Datapoint FlatBuffer, and flatReturnToByte prefixes that payload with
 * two byte-swapped int headers. serializeKey makes a string key from metric, tags and collector
 * type, and vaildTags rejects null maps, keys or values. sendDpoint turns a Dpoint into an
 * Application Insights MetricTelemetry tagged with the host address, which is resolved once when
 * the class loads.
 */
package com.quarafen.global.orca.common.sentry.util;

import com.google.flatbuffers.FlatBufferBuilder;
import com.microsoft.applicationinsights.telemetry.MetricTelemetry;
import com.quarafen.global.orca.common.sentry.send.AzureClient;
import com.quarafen.global.orca.common.sentry.type.CollectorType;
import com.quarafen.global.orca.common.sentry.type.Dpoint;
import com.quarafen.global.orca.common.sentry.type.FlatbufferReturn;
import com.quarafen.global.orca.common.sentry.type.MetricValue;
import com.quarafen.global.orca.common.sentry.type.sentry_fbs.Datapoint;
import com.quarafen.global.orca.common.sentry.type.sentry_fbs.sentryValue;
import com.quarafen.global.orca.common.sentry.type.sentry_fbs.tag;
import com.quarafen.global.orca.common.sentry.util.info.JvmInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

    private static Logger logger = LoggerFactory.getLogger(Util.class);


    /**
     * Seconds since the epoch, narrowed from the millisecond long to int.
     */
    public static final int getNowTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Looked up once at class initialisation and shared by every sendDpoint call.
     */
    private static final String localIP = JvmInfo.getHostAddress();

    /**
     * Every string, tag table and vector is created before startDatapoint, because FlatBuffers
     * cannot create objects while a table is open; a null tag value logs and returns null rather
     * than a partial buffer.
     */
    public static FlatbufferReturn objectToFlatbuffer(String metric, Map<String, String> tags, List<MetricValue> values) {
        FlatBufferBuilder fbb = new FlatBufferBuilder();

        int metricIndex = fbb.createString(metric);
        int[] tagsIndex = new int[tags.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getValue() == null) {
                logger.error("key:" + entry.getKey() + "'s value is null");
                return null;
            }
            int key = fbb.createString(entry.getKey());
            int value = fbb.createString(entry.getValue());
            tagsIndex[index++] = tag.createtag(fbb, key, value);
        }
        int tagIndex = Datapoint.createTagsVector(fbb, tagsIndex);

        int[] valuesIndex = new int[values.size()];
        index = 0;
        for (MetricValue elem : values) {
            // Each timestamp is narrowed to int, and a null value throws NullPointerException at
            // doubleValue.
            valuesIndex[index++] = sentryValue.createsentryValue(fbb, (int) elem.getTimestamp(), elem.getValue().doubleValue());
        }
        int valueIndex = Datapoint.createValuesVector(fbb, valuesIndex);

        Datapoint.startDatapoint(fbb);
        Datapoint.addMetric(fbb, metricIndex);
        Datapoint.addTags(fbb, tagIndex);
        Datapoint.addValues(fbb, valueIndex);
        int dataPointIndex = Datapoint.endDatapoint(fbb);
        Datapoint.finishDatapointBuffer(fbb, dataPointIndex);

        // The builder writes from the end of its buffer backwards, so the finished bytes start at
        // position() and span offset() bytes; copying that slice gives exactly the serialized
        // datapoint.
        byte[] content = new byte[fbb.offset()];
        System.arraycopy(fbb.dataBuffer().array(), fbb.dataBuffer().position(), content, 0, fbb.offset());

        return new FlatbufferReturn(fbb.offset(), content);
    }

    /**
     * Reverses the byte order, e.g. 1 (0x00000001) becomes 0x01000000, so DataOutputStream's
     * big-endian writeInt puts the original value on the wire little-endian.
     */
    public static int smallToBig(int data) {
        return 0 |
                data << 24 & 0xff000000 |
                data << 8 & 0x00ff0000 |
                data >>> 8 & 0x0000ff00 |
                data >>> 24 & 0x000000ff;
    }


    /**
     * The output is a 4-byte marker 1, a 4-byte payload length, then the payload; null input
     * returns null, while a zero length or a write failure returns an empty array.
     */
    public static byte[] flatReturnToByte(FlatbufferReturn flat) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        if (flat == null) {
            return null;
        }
        if (flat.getLength() == 0) {
            return new byte[0];
        }

        try {
            // Written as bytes 01 00 00 00 after the swap.
            dataOutputStream.writeInt(smallToBig(1));
            dataOutputStream.writeInt(smallToBig(flat.getLength()));
            dataOutputStream.write(flat.getData());
        } catch (Exception e) {
            return new byte[0];
        }

        return outputStream.toByteArray();

    }

    public static void displayDatapoint(Datapoint datapoint) {
        System.out.println(datapoint.metric());
        for (int i = 0; i < datapoint.tagsLength(); ++i) {
            System.out.println(datapoint.tags(i).key() + ":" + datapoint.tags(i).value());
        }
        for (int i = 0; i < datapoint.valuesLength(); ++i) {
            System.out.println(datapoint.values(i).time() + ":" + datapoint.values(i).value());
        }
    }

    /**
     * Each key and value is preceded by its length and a colon so different tag splits cannot
     * produce the same string; String.valueOf turns a null entry into "null", giving 4:null.
     */
    private static String mapToString(Map<String, String> tags) {
        if (tags == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            sb.append(key.length()).append(':').append(key);
            sb.append(value.length()).append(':').append(value);
        }
        return sb.toString();
    }

    /**
     * Tags are joined in map iteration order, each key and value after its length, so {a=1} gives
     * "cpu@1:a1:1@" plus the type; null tags leave the middle empty.
     */
    public static String serializeKey(String metric, Map<String, String> tags, CollectorType type) {
        StringBuilder sb = new StringBuilder();
        sb.append(metric);
        sb.append("@");
        sb.append(mapToString(tags));
        sb.append("@");
        sb.append(String.valueOf(type));
        return sb.toString();
    }

    /**
     * An empty map passes, as the loop finds nothing to reject.
     */
    public static boolean vaildTags(Map<String, String> tags) {
        if (tags == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                return false;
            }
        }
        return true;
    }

    public static void sendDpoint(AzureClient client,Dpoint dpoint){

        // Missing client or datapoint is ignored silently instead of throwing.
        if (null == client || null == dpoint){
            return;
        }
        MetricTelemetry mt;
        String metric = dpoint.getMetric();
        Map<String, String> tags = dpoint.getTags();

        // tag every metric with the local server IP
        tags.put("serverIP",localIP);

        mt = new MetricTelemetry(metric, dpoint.getValue());
        // The seconds timestamp is scaled to milliseconds, and the long literal makes the product
        // long, so large values do not overflow int.
        mt.setTimestamp(new Date(dpoint.getTimestamp() * 1000L));
        mt.setName(metric);
        mt.setValue(dpoint.getValue());
        // Tags, including serverIP, become custom properties on the telemetry item.
        mt.getProperties().putAll(tags);

        client.send(mt);
    }


}
