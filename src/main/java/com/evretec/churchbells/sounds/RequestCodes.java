/*
 * Hands out request codes that count up from 1001. The atomic counter keeps the codes distinct
 * even when threads call next at the same time.
 */
package com.evretec.churchbells.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so PendingIntents made with them never match.
 */
final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
