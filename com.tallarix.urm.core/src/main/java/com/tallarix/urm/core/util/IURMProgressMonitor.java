package com.tallarix.urm.core.util;

/**
 * Progress monitor used by URM operations.
 *
 */
public interface IURMProgressMonitor extends IProgressWithCancel {
	
	/**
	 * Use as totalWork when it is unknown. SubtaskURMProgressMonitor forwards no scaled work for a
	 * total that is not positive.
	 */
	public static final int UNKNOWN = -1;

	public void beginTask(String name, int totalWork);

	public void worked(int i);

	public void done();

	public void setTaskName(String string);

	/**
	 * Used to notify the caller of what the task is about to perform.
	 *
	 * @param subTask
	 */
	public void subTask(String subTask);
}
