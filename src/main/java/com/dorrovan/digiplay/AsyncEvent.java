/*
 * Callback queued through GameActivity.I.postAsyncEvent and later run via handleAsync.
 */
package com.dorrovan.digiplay;

public interface AsyncEvent {

	public void handleAsync();

}
