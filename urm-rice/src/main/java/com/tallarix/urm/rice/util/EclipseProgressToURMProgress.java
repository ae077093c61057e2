/*
 * Adapts an Eclipse progress monitor to the URM progress interface: each method hands its call to
 * the wrapped monitor, so the task names, work counts and cancellation that URM code sees are the
 * monitor's own.
 */
package com.tallarix.urm.rice.util;

import com.tallarix.urm.core.util.IURMProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports the progress of URM work to an Eclipse progress monitor.
 */
public class EclipseProgressToURMProgress implements IURMProgressMonitor {

	private final IProgressMonitor monitor;

	public EclipseProgressToURMProgress(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public boolean isCanceled() {
		return monitor.isCanceled();
	}

	@Override
	public void setCanceled() {
		// Cancelling sets the flag on the Eclipse monitor itself, so isCanceled then reports true
		// to both sides.
		monitor.setCanceled(true);
	}

	@Override
	public void beginTask(String name, int totalWork) {
		monitor.beginTask(name, totalWork);
	}

	@Override
	public void worked(int i) {
		monitor.worked(i);
	}

	@Override
	public void done() {
		monitor.done();
	}

	@Override
	public void setTaskName(String string) {
		monitor.setTaskName(string);
	}

	@Override
	public void subTask(String subTask) {
		monitor.subTask(subTask);
	}
}
