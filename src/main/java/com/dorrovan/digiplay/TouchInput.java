/*
 * Queues touch actions from onTouch in a fixed ring of preallocated TouchEvent slots and replays
 * them to the pointer callbacks in processQueue. Each event stores the first pointer's x and y,
 * with offset subtracted from y.
 */
package com.dorrovan.digiplay;

import android.view.MotionEvent;

public class TouchInput {
	class TouchEvent{
		public static final int DOWN = 0, UP = 1, MOVE = 2;
		public float x, y;
		public int type;
	}
	
	/**
	 * Ring buffer: getPtr == putPtr means empty, so at most 63 events can be pending; while it is
	 * full, new events are dropped.
	 */
	static final int QUEUESIZE = 64;
	TouchEvent[] queue;
	int getPtr, putPtr;
	
	
	public void onTouch(MotionEvent event) {
		onTouch(event, 0);
	}
	public void onTouch(MotionEvent event, int offset) {
		// A full ring drops the new event rather than overwriting one not yet processed.
		if ((putPtr + 1) % QUEUESIZE == getPtr) return;
		// The mask strips the pointer index bits, so a second finger's POINTER_DOWN matches its
		// case.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_POINTER_DOWN:
			// getX and getY read pointer index 0, not necessarily the pointer that changed.
			queue[putPtr].x = event.getX();
			queue[putPtr].y = event.getY() - offset;
			queue[putPtr].type = TouchEvent.DOWN;
			putPtr = (putPtr + 1)%QUEUESIZE;
			break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL:
    	case MotionEvent.ACTION_POINTER_UP:
			queue[putPtr].x = event.getX();
			queue[putPtr].y = event.getY() - offset;
			queue[putPtr].type = TouchEvent.UP;
			putPtr = (putPtr + 1)%QUEUESIZE;
			break;
    	case MotionEvent.ACTION_MOVE:
			queue[putPtr].x = event.getX();
			queue[putPtr].y = event.getY() - offset;
			queue[putPtr].type = TouchEvent.MOVE;
			putPtr = (putPtr + 1)%QUEUESIZE;
			break;
		}
	}
	
	public TouchInput() {
		queue = new TouchEvent[QUEUESIZE];
		for (int i = 0; i < queue.length; i++) {
			// Slots are reused, so queuing an event allocates nothing.
			queue[i] = new TouchEvent();
		}
		getPtr = 0;
		putPtr = 0;
	}
	
	public void processQueue() {
		int count = 0;
		while(getPtr != putPtr) {
			// At most 16 events per call: with 20 pending, 16 are sent and 4 wait for the next
			// call.
			if(count++ >= 16){
				return;
			}
			switch (queue[getPtr].type) {
			case TouchEvent.DOWN:
				GameActivity.haxeOnPointerDown(queue[getPtr].x, queue[getPtr].y);
				break;
			case TouchEvent.UP:
				GameActivity.haxeOnPointerUp(queue[getPtr].x, queue[getPtr].y);
				break;
			case TouchEvent.MOVE:
				GameActivity.haxeOnPointerMove(queue[getPtr].x, queue[getPtr].y);
				break;
			}
			getPtr = (getPtr + 1)%QUEUESIZE;
		}
	}
}
