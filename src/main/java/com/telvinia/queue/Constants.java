/*
 * Status labels; QueueManager stamps new queue and status rows with the pending one.
 */
package com.telvinia.queue;

public interface Constants {
	public static final String QUEUE_STATUS_PENDING = "Pending";
	public static final String QUEUE_STATUS_POSTED = "Posted";

}
