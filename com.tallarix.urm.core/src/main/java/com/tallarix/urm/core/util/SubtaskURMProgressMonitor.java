package com.tallarix.urm.core.util;

/**
 * When a subtask itself is divided up into pieces of work this progress monitor
 * automatically handles the work done on the sub-task.
 * <p>
 * This wraps the passed in parent monitor and scales the work reported here
 * onto the parent's share of work for the subtask.
 *
 */
public class SubtaskURMProgressMonitor implements IURMProgressMonitor {
	
	private IURMProgressMonitor parentMonitor;
	
	private int subTaskTotalWork = 0;
	
	private int subTaskCurrentWork = 0;
	
	/** The total work for this sub task */
	private int totalWork;
	
	/** The total work completed so far by our task */
	private int myWork;
	
	public SubtaskURMProgressMonitor(IURMProgressMonitor parentMonitor, int subTaskTotalWork) {
		// A null parent is replaced so every method can delegate without null checks.
		if (parentMonitor == null) {
			parentMonitor = new NullURMProgressMonitor();
		}
		
		this.parentMonitor = parentMonitor;
		this.subTaskTotalWork = subTaskTotalWork;
	}

	@Override
	public void beginTask(String name, int totalWork) {
		this.totalWork = totalWork;
		
		// Shown as a subtask of the parent rather than replacing the parent's task name.
		this.parentMonitor.subTask(name);
	}

	@Override
	public void done() {
		// Tops the parent up to the full share, so a subtask that reports less than its total
		// still advances the parent by subTaskTotalWork.
		if (subTaskTotalWork > 0 && subTaskCurrentWork != subTaskTotalWork) {
			this.parentMonitor.worked(subTaskTotalWork - subTaskCurrentWork);
		}
	}

	@Override
	public boolean isCanceled() {
		return parentMonitor.isCanceled();
	}

	@Override
	public void setCanceled() {
		parentMonitor.setCanceled();
	}

	@Override
	public void setTaskName(String string) {
		this.parentMonitor.subTask(string);
	}
	
	@Override
	public void subTask(String name) {
		this.parentMonitor.subTask(name);
	}

	@Override
	public void worked(int work) {
		this.myWork += work;
		
		// If either total is not positive, work is counted but never forwarded to the parent.
		if (totalWork > 0 && subTaskTotalWork > 0) {
			// Rounds up. For example, with totalWork 3 and subTaskTotalWork 10, myWork 1 gives 4
			// and myWork 2 gives 7, so the parent gets 4, then 3, then 3.
			int newCurrentWork = (int)Math.ceil(
											((double)myWork / (double)totalWork) *
												subTaskTotalWork);
			
			//report the difference since the last update to the parent
			if (newCurrentWork != subTaskCurrentWork) {			
				this.parentMonitor.worked(newCurrentWork - subTaskCurrentWork);		
				subTaskCurrentWork = newCurrentWork;
			}
		}
		
	}
	
	

}
