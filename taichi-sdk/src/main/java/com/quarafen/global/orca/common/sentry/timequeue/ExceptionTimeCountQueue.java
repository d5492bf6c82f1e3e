/*
 * Adds values into an 8-slot ring keyed by time round, and hands back and clears one round's sum
 * on Consume. Unlike the sibling queues, it keeps no per-round count, so the returned count stays
 * 0.
 */
package com.quarafen.global.orca.common.sentry.timequeue;

import com.quarafen.global.orca.common.sentry.util.ReturnValue;

import java.util.concurrent.atomic.AtomicLongArray;

public class ExceptionTimeCountQueue extends TimeCountQueue {
	final static int specialSize=8;
	protected AtomicLongArray m_value = new AtomicLongArray(specialSize);

	public ExceptionTimeCountQueue(long timeslice) {
		super(timeslice);
		for (int i = 0; i < ExceptionTimeCountQueue.specialSize; i++) {
			m_value.set(i, 0);
		}
	}

	@Override
	public void Put(long value) {
		long now = System.currentTimeMillis() / 1000;
		Put(now, value);

	}

	@Override
	public void Put(long timestamp, long value) {
		final long round = timestamp / m_timeslice;
		// Values for a round that has already been consumed are dropped.
		if (round <= m_lastConsumeTime)
			return;
		// The subtraction binds before the mask, so this is round & 7; round 19 goes to slot 3,
		// and rounds 8 apart share a slot.
		final int index = (int) (round & specialSize -1);

		m_value.addAndGet(index, value);

	}

	@Override
	public ReturnValue Consume(long index) {
		ReturnValue result = new ReturnValue(0, 0);
		if (index <= m_lastConsumeTime)
			return result;
		m_lastConsumeTime = index;
		final int endIdx = (int) (index & specialSize -1);

		// Only the value is filled in; the result's count stays at 0.
		result.addValue(m_value.get(endIdx));
		m_value.set(endIdx, 0);
		return result;
	}

}
