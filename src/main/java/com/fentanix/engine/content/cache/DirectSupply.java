/*
 * Passes one byte buffer at a time from a supplying thread to a consuming thread, coordinated
 * through this object's monitor. The supplier waits in waitReadyNextBuffer for an empty slot and
 * then calls supplyBuffer. The consumer waits in waitBuffer, reads the buffer and its length, then
 * calls releaseBuffer, which wakes the supplier. close wakes both sides so that their waits can
 * end.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

final class DirectSupply {
	
	private static final Logger logger = Logger.getLogger(DirectSupply.class, SubSystem.ContentCache);
	
	private volatile byte[] buff;
	private int len;
	private volatile boolean closed;
	private volatile boolean allTransferred;
	
	//waits for the buffer to be ready for transfer
	synchronized boolean waitBuffer(long time) {
		//check buffer is ready or closed
		if (buff!=null) return true;
		if (closed) return false;
		//now wait for it
		long now = System.currentTimeMillis();
		long targetTime = now + time;
		// The remaining time is worked out again after each wake-up, because wait can return
		// early; with time 500 and a wake-up after 200 ms, it waits about 300 more.
		while (targetTime > now) {
			try {
				wait(targetTime-now);
			} catch (InterruptedException e) {
				logger.warn("Interrupted waiting for direct supply buffer.", e);
			}
			if (buff!=null)
				return true;
			if (closed)
				return false;
			now = System.currentTimeMillis();
		}
		// If time is zero or negative the loop is skipped and only the current state is reported.
		return buff!=null;
	}
	
	byte[] getBuffer() {
		return buff;
	}
	
	int getBufferLength() {
		return len;
	}
	
	synchronized void releaseBuffer() {
		buff = null;
		notifyAll();
	}
	
	boolean isAllTransferred() {
		return allTransferred;
	}
	
	synchronized void close() {
		if (!closed) {
			closed = true;
			notifyAll();
		}
	}
	
	boolean isClosed() {
		return closed;
	}
	
	synchronized boolean waitReadyNextBuffer(long time) {
		//check buffer is ready or closed
		if (closed) return false;
		// Closed is checked first, so a closed supply returns false even when the slot is empty.
		if (buff == null) return true;
		//now wait for it
		long now = System.currentTimeMillis();
		long targetTime = now + time;
		while (targetTime > now) {
			try {
				wait(targetTime-now);
			} catch (InterruptedException e) {
				logger.warn("Interrupted waiting to become ready for next direct supply buffer.", e);
			}
			if (closed)
				return false;
			if (buff == null)
				return true;
			now = System.currentTimeMillis();
		}
		return !closed && buff==null;
	}
	
	synchronized boolean supplyBuffer(byte[] buff, int len) {
		if (closed) return false;
		// A buffer that has not been released yet is never overwritten; the call returns false
		// instead.
		if (this.buff != null) return false;
		this.buff = buff;
		this.len = len;
		notifyAll();
		return true;
	}
	
	void setAllTransferred() {
		allTransferred = true;
	}
}
