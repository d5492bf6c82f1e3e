package com.brivazo.algo.taichi.sdk.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * The answer of one request: the code (200 success, 500 internal error), the data rows, the debug
 * map in debug mode and the time the request took.
 */
@ToString
public class TaichiResult {

    public static final int SUCCESS_CODE = 200;
    public static final int INTERN_ERROR_CODE = 500;

    @Getter private int code = SUCCESS_CODE;
    @Getter private String msg = "success";
    @Getter @Setter private List<Map<String, Object>> data;
    @Getter @Setter private Map<String, Object> debug;
    @Getter private long took;

    public static TaichiResult successResult() {
        return new TaichiResult();
    }

    public static TaichiResult internError(long startTime, Throwable throwable) {
        TaichiResult result = new TaichiResult();
        result.code = INTERN_ERROR_CODE;
        result.msg = String.valueOf(throwable);
        result.computeRequestTookMillis(startTime);
        return result;
    }

    /**
     * Records and returns the milliseconds since startTime.
     */
    public long computeRequestTookMillis(long startTime) {
        this.took = System.currentTimeMillis() - startTime;
        return took;
    }

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }
}
