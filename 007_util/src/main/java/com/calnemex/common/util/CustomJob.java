/*
 * Abstract Eclipse Job that also requires subclasses to supply general and detailed descriptions
 * and a close operation.
 */
package com.calnemex.common.util;

import org.eclipse.core.runtime.jobs.Job;

public abstract class CustomJob extends Job {

	public CustomJob(String name) {
		super(name);
	}

	public abstract String getDetailedDescription();
	
	public abstract String getGeneralDescription();
	
	public abstract void close();
}
