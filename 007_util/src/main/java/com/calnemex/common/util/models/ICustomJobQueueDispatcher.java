package com.calnemex.common.util.models;

import com.calnemex.common.util.CustomJob;

import java.util.Map;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;

/**
 * <p>
 * The ICustomJobQueueDispatcher interface.<br>
 * </p>
 */
public interface ICustomJobQueueDispatcher {
  
  
	// METHODS
	/**
	 * @return the queue dispatcher name.
	 */
	public String getName();
	
	/**
	 * Add a Job object to the Queue with the default settings.
	 * If needed, use the full <code>queue</code> API to set the parameters.
	 
	 * @param job the Job to queue.
	 * @return true if the job has been added to the queue, false otherwise.
	 */
	public boolean queue(CustomJob job);
	
	/**
	 * Add a Job object, specifying if it has a higher priority over other queued jobs.
	 * If needed, use the full <code>queue</code> API to set the parameters.
	 
	 * @param job the Job to queue.
	 * @param useAsHigherPriority whether the job has a higher priority over other queued jobs.
	 * @return true if the job has been added to the queue, false otherwise.
	 */
	public boolean queue(CustomJob job, boolean useAsHigherPriority);
	
	/**
	 * Add a Job object, specifying if it has a higher priority over other queued jobs,
	 * together with job options.
	 
	 * @param job the Job to queue.
	 * @param useAsHigherPriority whether the job has a higher priority over other queued jobs.
	 * @param options the job options.
	 * @return true if the job has been added to the queue, false otherwise.
	 */
	public boolean queue(CustomJob job, boolean useAsHigherPriority, Map<QualifiedName, Boolean> options);

	
	/**
	 * @return the underlying running job (if available) or null is not running anything (i.e. the queue is empty).
	 */
	public Job getRunningJob();
	
	/**
	 * @return the number of jobs waiting to be executed in the job queue.
	 */
	public int getJobCount();
	
	/**
	 * @return <code>true</code> if the underlying engine looks like having nothing to process in the immediate future (i.e. the queue is empty).
	 */
	public boolean isIdle();
}
