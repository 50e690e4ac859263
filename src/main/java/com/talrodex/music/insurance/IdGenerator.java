/*
 * Hands out increasing ints from one process-wide atomic counter, starting at 1, with no
 * duplicates even across threads.
 */
package com.talrodex.music.insurance;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so that no two PendingIntents are taken for the same one. */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
