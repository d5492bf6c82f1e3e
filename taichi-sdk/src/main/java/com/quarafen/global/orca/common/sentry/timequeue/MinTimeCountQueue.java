/*
 * Keeps the smallest value seen in each time round in a 64-slot ring, using Long.MAX_VALUE to mark
 * an empty slot. Put lowers a slot with a bounded compare-and-set loop. Consume returns that
 * minimum with count 1 and resets the slot to empty.
 */
package com.quarafen.global.orca.common.sentry.timequeue;

import com.quarafen.global.orca.common.sentry.util.ReturnValue;

import java.util.concurrent.atomic.AtomicLongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinTimeCountQueue extends TimeCountQueue {
	private static final Logger logger = LoggerFactory
			.getLogger(MaxTimeCountQueue.class);
	private AtomicLongArray m_value = new AtomicLongArray(capacity);
	private static final int loopCount = 3;

	public MinTimeCountQueue(long timeslice) {
		super(timeslice);
		for (int i = 0; i < capacity; i++) {
			m_value.set(i, Long.MAX_VALUE);
		}
	}

	public void Put(long value) {
		long timestamp = System.currentTimeMillis() / 1000;
		Put(timestamp, value);

	}

	@Override
	public void Put(long timestamp, long value) {
		final long round = timestamp / m_timeslice;
		if (round <= m_lastConsumeTime)
			return;
		final int index = (int) (round & capacity - 1);

		// The slot is replaced only by a smaller value. For example, if the slot holds 8, a put of
		// 2 swaps it to 2, and a put of 12 does nothing. A failed swap rereads the slot and gives
		// up once another thread's value is no larger. After three failed swaps the value is
		// dropped.
		long tmpValue = m_value.get(index);
		int count = 0;
		if (tmpValue > value) {
			do {
				count++;
				if (m_value.compareAndSet(index, tmpValue, value)) {
					return;
				} else {
					tmpValue = m_value.get(index);
					if (tmpValue > value) {
						continue;
					} else {
						return;
					}
				}

			} while (count < loopCount);
		}
	}
	
	@Override
    public ReturnValue Consume(long index) {
    	ReturnValue result=new ReturnValue(0,0);
		if(index<=m_lastConsumeTime)
			return result;
		m_lastConsumeTime=index;
		final int endIdx = (int) (index & capacity-1);
		// An empty slot returns (0, 0), so rounds with no puts are distinguishable from rounds
		// holding a value.
		if(m_value.get(endIdx)==Long.MAX_VALUE)
			{
			return result;
			}
		result.setValue(m_value.get(endIdx));
		result.setCount(1);
		m_value.set(endIdx,Long.MAX_VALUE);
				
		return result;
	}
}
