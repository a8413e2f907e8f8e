package com.jalnenor.chemistry.chemlib.filters;

import java.awt.AWTEvent;

/**
 * Reports the completion rate of a Data2DFilterInterface while it is filtering.
**/
public class Data2DFilterEvent extends AWTEvent {

	static final long serialVersionUID = 947598168078852483L;

	private static final int FILTER = 2598;

	private int completion_rate = 0;


	/**
	 * completion_rate is a percentage, 0 to 100 when built by
	 * SpectrumFilter.fireCompletionRateChanged.
	 */
	public Data2DFilterEvent(Object target, int completion_rate) {
		super(target, FILTER);
		this.completion_rate = completion_rate;
	}

	
	public int getCompletionRate() { return completion_rate; } 
}
