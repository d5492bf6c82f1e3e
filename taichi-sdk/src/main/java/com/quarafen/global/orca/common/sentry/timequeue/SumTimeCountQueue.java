/*
 * Accumulates a sum and a put count for each time round in a 64-slot ring. Consume reads both
 * totals for one round into a ReturnValue and zeroes that slot for reuse 64 rounds later.
 */
package com.quarafen.global.orca.common.sentry.timequeue;

import com.quarafen.global.orca.common.sentry.util.ReturnValue;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SumTimeCountQueue extends TimeCountQueue {
	private static final Logger logger = LoggerFactory
			.getLogger(SumTimeCountQueue.class);
	protected AtomicLongArray m_value = new AtomicLongArray(capacity);
	/**
	 * Counts are held as ints, while sums are held as longs.
	 */
	protected AtomicIntegerArray m_count = new AtomicIntegerArray(capacity);

	public SumTimeCountQueue(long timeslice) {
		super(timeslice);
		for (int i = 0; i < capacity; i++) {
			m_value.set(i, 0);
			m_count.set(i, 0);
		}
	}

	public void Put(long value) {
		long now = System.currentTimeMillis() / 1000;
		Put(now, value);

	}

	@Override
	public void Put(long timestamp, long value) {
		final long round = timestamp / m_timeslice;
		if (round <= m_lastConsumeTime)
			return;
		// For example, round 130 masks to 130 & 63 = 2.
		final int index = (int) (round & capacity - 1);
		m_value.addAndGet(index, value);
		m_count.addAndGet(index, 1);

	}

	
	public ReturnValue Consume(long index) {
		ReturnValue result = new ReturnValue(0, 0);
		if (index <= m_lastConsumeTime)
			return result;
		// Recording the consumed round makes later puts and consumes for this round or earlier
		// ones no-ops.
		m_lastConsumeTime = index;
		final int endIdx = (int) (index & capacity - 1);
		result.addValue(m_value.get(endIdx));
		result.addCount(m_count.get(endIdx));
		m_value.set(endIdx, 0);
		m_count.set(endIdx, 0);
		return result;
	}

}
