// Stand-in for Google Play services: a call's outcome. 0 is success; the stand-ins answer 4 when
// the client is not signed in and 13 when there is nothing to give.
package com.google.android.gms.common.api;

public final class Status {
	
	private final int statusCode;
	
	public Status(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public boolean isSuccess() {
		return statusCode == 0;
	}
	
	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + "}";
	}
}
