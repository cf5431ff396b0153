/*
 * Process-wide singleton that starts a DeltaRequest only when its list is empty; a request offered
 * while another is held is neither stored nor run until remove takes the head off.
 */
package com.telvinia.sync;

import java.util.LinkedList;

public final class SyncQueue {

	private static SyncQueue _instance;
	private LinkedList<DeltaRequest> syncQueue = null;

	private SyncQueue() {
		syncQueue = new LinkedList<DeltaRequest>();
	}

	public static synchronized SyncQueue getInstance() {
		if (_instance == null) {
			_instance = new SyncQueue();
		}
		return _instance;
	}

	public void enqueue(DeltaRequest deltaRequest) {
		if (syncQueue.isEmpty()) {
			syncQueue.add(deltaRequest);
			deltaRequest.execute();
		}
	}

	public void remove() {
		syncQueue.remove();
	}
}
