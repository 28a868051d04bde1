/*
 * A FIFO list whose add, poll, peek, clear and indexed read all lock on the inner ArrayList. When
 * the list is empty, poll and peek return null instead of throwing.
 */
package com.alviza.utils;

import java.util.ArrayList;

public class SyncArrayList<T> {
	ArrayList<T> mQueue = null;

	public SyncArrayList() {
		mQueue = new ArrayList<T>();
		mQueue.clear();
	}

	public T poll() {
		T reslut = null;
		synchronized (mQueue) {
			if (mQueue.size() > 0) {
				// Removing index 0 shifts every remaining element down by one position.
				reslut = mQueue.get(0);
				mQueue.remove(0);
			}
		}
		return reslut;
	}

	public void addelement(T element) {
		synchronized (mQueue) {
			mQueue.add(element);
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
		T reslut = null;
		synchronized (mQueue) {
			if (mQueue.size() > 0) {
				reslut = mQueue.get(0);
			}
		}
		return reslut;
	}
	
	public T getObjectByIndx(int indx) {
		T reslut = null;
		synchronized (mQueue) {
			// An index that is negative or past the end gives null rather than an exception.
			if (mQueue.size() > indx && mQueue.size() > 0 && indx >= 0) {
				reslut = mQueue.get(indx);
			}
		}
		return reslut;
	}
}
