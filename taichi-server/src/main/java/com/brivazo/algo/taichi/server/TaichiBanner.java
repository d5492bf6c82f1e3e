/*
 * Builds and logs a startup banner: ASCII-art lines followed by one tag line holding the current
 * time of day, a fixed version string and the process id, padded with spaces before the
 * parenthesised details. A separate method prints the time elapsed since the JVM started, read
 * from the runtime management bean. The pid comes from the runtime name and falls back to -1 when
 * it cannot be parsed.
 */
package com.brivazo.algo.taichi.server;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaichiBanner {

    private static final Logger log = LoggerFactory.getLogger(TaichiBanner.class);

    /**
     * The leading empty entry makes the joined banner begin with a blank line, so the art starts
     * on its own line below the log prefix.
     */
    private static final String[] BANNER_ARR = new String[]{
            "",
    " _________        __         _____      ______    ____  ____    _____ ",
    "|  _   _  |      /  \\       |_   _|   .' ___  |  |_   ||   _|  |_   _|",
    "|_/ | | \\_|     / /\\ \\        | |    / .'   \\_|    | |__| |      | |  ",
    "    | |        / ____ \\       | |    | |           |  __  |      | |  ",
    "   _| |_     _/ /    \\ \\_    _| |_   \\ `.___.'\\   _| |  | |_    _| |_ ",
    "  |_____|   |____|  |____|  |_____|   `._____.'  |____||____|  |_____|"
    };

    private static final String TAICHI_TAG = " :: Taichi Server :: ";



    public static void printBanner() {
        StringBuilder sb = new StringBuilder();
        int maxWidth = 0;
        // Each line is appended with a newline while the widest line length is tracked for the
        // padding below.
        for (String bannerLine : BANNER_ARR) {
            if (maxWidth < bannerLine.length()) {
                maxWidth = bannerLine.length();
            }
            sb.append(bannerLine).append("\n");
        }

        // 结束补齐
        maxWidth = maxWidth - 4;
        String startTime = "Time: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
        String version = "Version: 1.0";
        String pid = "PID: " + doGetSelfPid();
        StringBuilder padding = new StringBuilder();
        // Pads until tag, time, version, pid and padding reach maxWidth, already reduced by 4;
        // e.g. a widest line of 70 gives 66, and a 21-character tag, 18-character time,
        // 12-character version and 10-character pid sum to 61, so 5 spaces; a target at or below
        // zero adds none.
        while (padding.length() < (maxWidth - (startTime.length() + version.length() + pid.length() + TAICHI_TAG.length()))) {
            padding.append(" ");
        }
        sb.append(TAICHI_TAG)
                .append(padding)
                .append("(")
                .append(startTime)
                .append(", ")
                .append(version)
                .append(", ")
                .append(pid)
                .append(")")
                .append("\n");

        log.info(sb.toString());
    }

    public static void printLaunchTime() {
        long jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        long costMillis = System.currentTimeMillis() - jvmStartTime;
        // Splits elapsed milliseconds into whole seconds and a zero-padded three-digit remainder;
        // e.g. 12345 ms prints 12.345.
        String costFormat = String.format("============== 太极系统启动完成，耗时： %d.%03d ==============",
                TimeUnit.MILLISECONDS.toSeconds(costMillis), TimeUnit.MILLISECONDS.toMillis(costMillis) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(costMillis)));
        System.out.println(costFormat);
    }

    private static int doGetSelfPid() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String name = runtime.getName();  // format: "pid@hostname"
        try {
            // With no '@' indexOf gives -1 and substring throws, and a non-numeric prefix fails
            // parsing; both return -1.
            return Integer.parseInt(name.substring(0, name.indexOf('@')));
        } catch (Exception e) {
            return -1;
        }
    }

}
