package com.quarafen.global.orca.common.sentry;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.stubs.alarm.AlarmStubServer;
import com.quarafen.global.orca.common.sentry.type.AlarmType;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs in a JVM of its own that resolves names through stubs/hosts (see the module's surefire
 * settings), so the alarm service's fixed address reaches the alarm stand-in on this machine.
 */
class AlarmTest {

    @Test
    void alarmsReachTheAlarmServiceAndOneWithoutAMessageIsDropped() throws Exception {
        List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = AlarmStubServer.start(AlarmStubServer.DEFAULT_PORT, received);
        try {
            SentryClient.sentryAlarm("oncall", "recall empty", "scene home returned no items", AlarmType.EMAIL);
            SentryClient.sentryAlarm("oncall", "no body", "", AlarmType.EMAIL);
            SentryClient.sentryAlarm("ops", "slow", "rt 900 ms", AlarmType.VOICE);
            // Alarm posts one queued alarm a second
            long deadline = System.currentTimeMillis() + 15000;
            while (received.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(List.of("oncall|recall empty|scene home returned no items|1", "ops|slow|rt 900 ms|5"), received.stream()
                    .map(a -> a.getString("to") + "|" + a.getString("title") + "|" + a.getString("message") + "|" + a.getIntValue("type"))
                    .collect(Collectors.toList()));
        } finally {
            server.stop(0);
        }
    }
}
