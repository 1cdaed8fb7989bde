/*
 * Pairs a date string with a long flow value, one point of a trend, with no conversion or checks.
 */
package com.velvitix.assistant.model;

public class TrendInfo {

	
	private String date;
	private long flow;
	
	
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public long getFlow() {
		return flow;
	}
	public void setFlow(long flow) {
		this.flow = flow;
	}
}
