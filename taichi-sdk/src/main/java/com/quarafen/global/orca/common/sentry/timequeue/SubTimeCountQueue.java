/*
 * Turns a running total into per-round increments: each put adds the difference from the previous
 * put's value to the round's slot and counts the put. Consume returns and zeroes one slot's value
 * and count. The previous value lives in a single m_baseValue shared by all slots, starting at 0.
 */
package com.quarafen.global.orca.common.sentry.timequeue;

import com.quarafen.global.orca.common.sentry.util.ReturnValue;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubTimeCountQueue extends TimeCountQueue {
	private static final Logger logger = LoggerFactory
			.getLogger(SubTimeCountQueue.class);
	private AtomicLongArray m_value = new AtomicLongArray(capacity);
	private AtomicLongArray m_count = new AtomicLongArray(capacity);

	/**
	 * Since the base starts at 0, the first accepted put adds its full value; puts of 100, 130 and
	 * 170 add 100, 30 and 40.
	 */
	private AtomicLong m_baseValue = new AtomicLong(0);

	public SubTimeCountQueue(long timeslice) {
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
		// A dropped put returns before swapping the base, so the next accepted delta also covers
		// the dropped value.
		if (round <= m_lastConsumeTime)
			return;
		final int index = (int) (round & capacity - 1);
		// getAndSet swaps the base atomically, so concurrent puts each subtract a distinct
		// previous value.
		m_value.addAndGet(index, value - m_baseValue.getAndSet(value));
		m_count.addAndGet(index, 1);

	}

	
	public ReturnValue Consume(long index) {
		ReturnValue result = new ReturnValue(0, 0);
		if (index <= m_lastConsumeTime)
			return result;
		m_lastConsumeTime = index;
		final int endIdx = (int) (index & capacity - 1);
		result.addCount(m_count.get(endIdx));
		result.addValue(m_value.get(endIdx));
		m_count.set(endIdx, 0);
		m_value.set(endIdx, 0);

		return result;
	}

}
