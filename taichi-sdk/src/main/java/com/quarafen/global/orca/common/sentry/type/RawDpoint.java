/*
 * Collects up to 256 timestamped values for one metric and tag set, and reports whether it has
 * enough content to be sent.
 */
package com.quarafen.global.orca.common.sentry.type;

import com.quarafen.global.orca.common.sentry.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawDpoint {
    private static Logger logger = LoggerFactory.getLogger(RawDpoint.class);
    private String metric;
    private Map<String, String> tags;
    private List<MetricValue> values;
    /**
     * Values past this count are logged and dropped, not added.
     */
    private static final int listSize = 256;

    public RawDpoint(String metric, Map<String, String> tags) {
        this.metric = metric;
        this.tags = tags;
        values = new ArrayList<MetricValue>();
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }


    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public void addValue(long time, double value) {
        // Full list: the new point is discarded, so the first 256 values win.
        if (values.size() >= listSize){
            logger.error("the size of the list is " + String.valueOf(listSize) + ", now the size have max");
            return ;
        }
        values.add(new MetricValue(time, value));
    }

    public List<MetricValue> getValues() {
        return values;
    }
    public int getValuesSize() {
        return values.size();
    }

    /**
     * False on a null or empty metric, null or empty tags, no values, or tags rejected by the Util
     * check.
     */
    public boolean isValid() {
        if (metric == null || tags == null || metric.isEmpty() || tags.isEmpty() || values.isEmpty()){
            return false;
        }

        if (!Util.vaildTags(tags)){
            return false;
        }
        return true;
    }
}
