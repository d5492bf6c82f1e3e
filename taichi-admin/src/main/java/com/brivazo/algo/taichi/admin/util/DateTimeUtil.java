/*
 * Static helpers for Unix timestamps, formatting and relative time. Epoch conversions use the
 * fixed UTC+08:00 offset in zhZone rather than the JVM default zone. parsePeriodOrDuration feeds
 * addPeriodOrDuration, and formatMillis backs formatUnixTime and standardFormat.
 */
package com.brivazo.algo.taichi.admin.util;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAmount;
import java.util.Date;
import java.util.Objects;

public class DateTimeUtil {
    public static final ZoneOffset zhZone = ZoneOffset.of("+8");

    public static long curUnixTimeLong() {
        return System.currentTimeMillis() / 1000;
    }

    public static int curUnixTimeInt() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String dateTimeWithFormat(String format){
        return dateTimeWithFormat(format, 0);
    }

    /**
     * Uses LocalDateTime.now(), which reads the JVM default zone rather than zhZone; daysOffSet
     * may be negative, so -1 gives yesterday's date.
     */
    public static String dateTimeWithFormat(String format,int daysOffSet){
        return DateTimeFormatter.ofPattern(format).format(LocalDateTime.now().plusDays(daysOffSet));
    }

    public static boolean checkTimeRangeIsValid(Date[] time){
        // True only for a non-null array of exactly two non-null dates where the first is strictly
        // earlier; equal dates return false.
        return !Objects.isNull(time) && time.length == 2 && !Objects.isNull(time[0]) && !Objects.isNull(time[1]) && time[0].compareTo(time[1]) < 0;
    }

    // 末位为大写字母时按 Period 解析，否则按 Duration 解析
    public static TemporalAmount parsePeriodOrDuration(String periodOrDuration){
        // An empty string throws here from charAt(-1). Both parsers accept lower-case letters, so
        // the case of the last character picks the unit: "1M" becomes P1M, one month, while "1m"
        // becomes PT1m, one minute.
        if (Character.isUpperCase(periodOrDuration.charAt(periodOrDuration.length()-1))){
            return Period.parse("P" + periodOrDuration);
        }

        return Duration.parse("PT" + periodOrDuration);
    }

    // 根据 periodOrDuration 计算下一个时间
    // periodOrDuration: 10m, 1h, -5m, 1h3m
    public static LocalDateTime addPeriodOrDuration(LocalDateTime base, String periodOrDuration){
        return base.plus(parsePeriodOrDuration(periodOrDuration));
    }

    public static long toMills(LocalDateTime localDateTime){
        // Treats the local time as wall-clock time at UTC+08:00, so 1970-01-01T08:00 gives 0.
        return localDateTime.toInstant(zhZone).toEpochMilli();
    }

    public static long toUnixTime(LocalDateTime localDateTime){
        return toMills(localDateTime) / 1000;
    }

    public static String formatUnixTime(long unixTime, String format) {
        return formatMillis(unixTime * 1000, format);
    }

    public static String formatMillis(long millis, String format) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        Instant instant = Instant.ofEpochMilli(millis);
        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zhZone);
        return formatter.format(zdt);
    }

    public static String standardFormat(int seconds){
        // Widening to long before multiplying avoids int overflow; 0 seconds formats as
        // "1970-01-01 08:00:00".
        long tseconds=seconds;
        return formatMillis(tseconds*1000,"yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Manual demo that prints the results of the helpers.
     */
    public static void main(String[] args) {
        System.out.println(curUnixTimeInt() == (int) curUnixTimeLong());
        System.out.println(dateTimeWithFormat("yyyyMMdd"));


        LocalDateTime now = LocalDateTime.now();
        System.out.println(now);
        System.out.println(toMills(now));
        System.out.println(formatMillis(toMills(now), "yyyy-MM-dd HH:mm:ss"));
        System.out.println(toUnixTime(now));
        System.out.println(addPeriodOrDuration(now, "1h"));
        System.out.println(addPeriodOrDuration(now, "1h1m1s"));
    }
}
