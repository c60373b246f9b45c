// Stand-in for Google Play services: the base of every call's result.
package com.google.android.gms.common.api;

public class Result {
	
	private final Status status;
	
	public Result(int statusCode) {
		status = new Status(statusCode);
	}
	
	public Status getStatus() {
		return status;
	}
}
