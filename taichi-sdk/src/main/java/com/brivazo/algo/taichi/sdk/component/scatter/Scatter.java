/*
 * Reorders a ranked list so that items sharing a field value are spread apart. Runs of equal
 * values are capped at groupSize, and a value is kept out of the window of the last space
 * placements. The map-list entry point extracts the field, tags each value with its original
 * index, runs the queue-based algorithm with a WindowCache that tracks recent placements, and
 * rebuilds the list by index. Items that cannot be placed without breaking the rule are parked in
 * a temporary queue and retried. Whatever is still parked when the input runs out is appended at
 * the end, in parked order.
 */
package com.brivazo.algo.taichi.sdk.component.scatter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scatter {

    private final static Logger log = LoggerFactory.getLogger(Scatter.class);

    /**
     * Scatter rule with three parts: the map key whose value is compared, the longest allowed run
     * of equal values, and the window width within which a value should not reappear. equals and
     * hashCode cover all three fields.
     */
    public static class BreakUpRule {
        private String fieldName;
        private int groupSize;
        private int space;

        public String getFieldName() {
            return this.fieldName;
        }

        public int getGroupSize() {
            return this.groupSize;
        }

        public int getSpace() {
            return this.space;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setGroupSize(int groupSize) {
            this.groupSize = groupSize;
        }

        public void setSpace(int space) {
            this.space = space;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof BreakUpRule)) {
                return false;
            }
            final BreakUpRule other = (BreakUpRule) o;
            if (!other.canEqual(this)) {
                return false;
            }
            if (this.getGroupSize() != other.getGroupSize()) {
                return false;
            }
            if (this.getSpace() != other.getSpace()) {
                return false;
            }
            final Object this$fieldName = this.getFieldName();
            final Object other$fieldName = other.getFieldName();
            if (this$fieldName == null ? other$fieldName != null : !this$fieldName.equals(other$fieldName)) {
                return false;
            }
            return true;
        }

        /**
         * Keeps equals symmetric when a subclass overrides this method to refuse equality with
         * plain rules.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof BreakUpRule;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getGroupSize();
            result = result * PRIME + this.getSpace();
            final Object $fieldName = this.getFieldName();
            result = result * PRIME + (($fieldName == null) ? 43 : $fieldName.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Scatter.BreakUpRule(fieldName=" + this.getFieldName() + ", groupSize=" + this.getGroupSize() + ", space=" + this.getSpace() + ")";
        }

        public BreakUpRule(final String fieldName, final int groupSize, final int space) {
            this.fieldName = fieldName;
            this.groupSize = groupSize;
            this.space = space;
        }

        public BreakUpRule() {
        }
    }

    /**
     * Pairs each value with its list index, so the reordered queue can be mapped back to the
     * original elements.
     */
    private static <V> Queue<Pair<Integer, V>> makePairs(List<V> features) {
        Queue<Pair<Integer, V>> qPairs = new LinkedList<Pair<Integer, V>>();
        for (int i = 0; i < features.size(); i++) {
            qPairs.offer(Pair.of(i, features.get(i)));
        }
        return qPairs;
    }


    /**
     * 队列打散算法
     *
     * @param originSequence 原始队列
     * @param breakUpRule    打散规则
     * @param <T>
     * @param <V>
     * @return
     */
    public <T, V> List<Map<String, Object>> doScatter(List<Map<String, Object>> originSequence, Scatter.BreakUpRule breakUpRule) {
        // Null or empty input, or a null rule, returns the same list instance unchanged.
        if (CollectionUtils.isEmpty(originSequence) || breakUpRule == null) {
            return originSequence;
        }
        try {
            Map<String, Object> firstEle = originSequence.get(0);
            if (firstEle == null) {
                return originSequence;
            }

            String sortField = breakUpRule.getFieldName();

            // A missing field yields a null value, and a null value makes the window checks throw.
            // The catch below turns that into returning the original order.
            List<V> featureArray = new ArrayList<V>(originSequence.size());
            for (Map<String, Object> doc : originSequence) {
                featureArray.add((V) doc.get(sortField));
            }

            Queue<Pair<Integer, V>> breakUpQueue = Scatter.makePairs(featureArray);
            breakUpQueue = doScatter(breakUpQueue, breakUpRule.getGroupSize(), breakUpRule.getSpace());

            List<Map<String, Object>> res = new ArrayList<Map<String, Object>>(originSequence.size());
            // The indices pick the original maps, so the result holds the same map objects in a
            // new order.
            for (Pair<Integer, V> pair : breakUpQueue) {
                res.add(originSequence.get(pair.getLeft()));
            }
            return res;
        } catch (Exception e) {
            // Any failure is logged together with the input and the rule, and the original list is
            // returned as it is.
            log.error("break up origin sequence fail.origin sequence:{}, breakUpRules{}", new Object[]{
                    JSON.toJSONString(originSequence), JSON.toJSONString(breakUpRule), e});
            return originSequence;
        }
    }


    /**
     * 队列打散算法
     *
     * @param qPairs
     * @param groupSize
     * @param space
     * @param <K>
     * @param <V>
     * @return
     */
    public <K, V> Queue<Pair<K, V>> doScatter(Queue<Pair<K, V>> qPairs, int groupSize, int space) {
        // A non-positive group size or space is treated as 1. A space of 1 means the window
        // remembers only the last placed value.
        int scatterGroup = groupSize > 0 ? groupSize : 1;
        int scatterSpace = space > 0 ? space : 1;

        Queue<Pair<K, V>> qTmp = new LinkedList<Pair<K, V>>(); //暂存队列
        Queue<Pair<K, V>> qFinal = new LinkedList<Pair<K, V>>();

        WindowCache<V> winCache = new WindowCache<V>(scatterSpace);

        //这里要先放入队列头，因为Split逻辑无法打散队列头
        Pair<K, V> cur = qPairs.poll();
        // The head is placed first with no checks, because nothing before it can conflict. An
        // empty queue yields an empty result.
        if (null == cur) {
            return qFinal;
        }
        qFinal.offer(cur);
        winCache.insert(cur.getRight());

        // The loop runs only while the input still has items. Once the input is empty, parked
        // items are not checked again and go to the end as they are.
        while (!qPairs.isEmpty()) {
            Pair<K, V> tmp = qTmp.peek();
            // A parked item is released first in either of two cases: its value is outside the
            // window and is not the last value, or it extends the current run while that run is
            // still below groupSize.
            if (null != tmp &&
                    (winCache.checkOut(tmp.getRight())  //为了将缓存队列中的元素继续向后移动
                            || ((winCache.getGroupSize() < scatterGroup) //当前个数小于group_size并且还是与lastKey相同则继续放进去
                            && winCache.getLastGroup().equals(tmp.getRight())))) {
                //此时表明缓存队列中的元素要重新进入正常队列，马上判断win_cache，release群体
                cur = qTmp.poll();
            } else {
                // Otherwise the input head is scanned. Conflicting items move to the temporary
                // queue until one fits or the input runs out.
                tmp = qPairs.peek();
                while (null != tmp) {
                    // checkIn false means the value is neither the last one nor inside the window,
                    // so it can be placed.
                    if (!winCache.checkIn(tmp.getRight())) //新的元素与win_cache队列互斥
                    {
                        break;
                    } else {
                        // A value equal to the current run may be placed while the run is still
                        // shorter than the group size.
                        if (winCache.getLastGroup().equals(tmp.getRight())
                                && winCache.getGroupSize() < scatterGroup) //新元素与上一个相同，并且win_cache群体可以继续增大
                        {
                            break;
                        } else {
                            //与win_cache队列中的某个元素相同，需要暂存至临时队列
                            qTmp.offer(qPairs.poll());
                            tmp = qPairs.peek();
                        }
                    }
                }
                // Takes the first fitting item. If every remaining item was parked, this is null
                // and the loop ends.
                cur = qPairs.poll();
            }

            if (null == cur) {
                break;
            } else {
                qFinal.offer(cur);
                winCache.insert(cur.getRight());
            }
        }

        // Worked example with groupSize 1 and space 2 on A,A,B: A is placed, the second A is
        // parked, B is placed and empties the input, then the parked A is appended, giving A,B,A.
        qFinal.addAll(qTmp);

        return qFinal;
    }

}
