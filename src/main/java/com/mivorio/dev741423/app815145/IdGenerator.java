/*
 * Hands out ints from 1 upward from one atomic counter per process, so concurrent calls never get
 * the same value before the counter wraps.
 */
package com.mivorio.dev741423.app815145;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so that PendingIntents never replace each other.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
