/*
 * Base for the ring-buffered per-round aggregators. A timestamp in seconds, divided by the
 * timeslice, gives a round; rounds at or before m_lastConsumeTime are closed. capacity must stay a
 * power of two because the subclasses mask rounds with capacity - 1.
 */
package com.quarafen.global.orca.common.sentry.timequeue;

import com.quarafen.global.orca.common.sentry.util.ReturnValue;

public abstract class TimeCountQueue {
	protected static final int capacity = 64;

	protected long m_lastConsumeTime;
	protected long m_timeslice;

	public TimeCountQueue(long timeslice) {
		m_timeslice = timeslice;
		// With a timeslice of 10 at second 1000, the current round is 100 and this is set to 98,
		// so rounds 99 onward are accepted.
		m_lastConsumeTime = System.currentTimeMillis() / 1000 / m_timeslice - 2;
	}

	public abstract void Put(long val);

	public abstract void Put(long timestamp, long val);

	/**
	 * The argument is a round number, compared against m_lastConsumeTime.
	 */
	public abstract ReturnValue Consume(long val);
}
