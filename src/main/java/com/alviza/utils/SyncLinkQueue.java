/*
 * A FIFO wrapper that guards a LinkedList with the list's own monitor. addelement appends at the
 * tail, and poll and peek take the head, returning null when the queue is empty.
 */
package com.alviza.utils;

import java.util.LinkedList;

public class SyncLinkQueue<T> {
	LinkedList<T> mQueue = null;

	public SyncLinkQueue() {
		mQueue = new LinkedList<T>();
		mQueue.clear();
	}

	public T poll() {
		synchronized (mQueue) {
			return mQueue.poll();
		}
	}

	public void addelement(T element) {
		synchronized (mQueue) {
			mQueue.offer(element);
		}
	}

	public void clear() {
		synchronized (mQueue) {
			mQueue.clear();
		}
	}

	public int size() {
		return mQueue.size();
	}

	public T peek() {
		synchronized (mQueue) {
			return mQueue.peek();
		}
	}
}
