// Stand-in for Google Play services: a call's result, ready at once; the callback runs on the
// calling thread.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	
	private final R result;
	
	public PendingResult(R result) {
		this.result = result;
	}
	
	public R await() {
		return result;
	}
	
	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
