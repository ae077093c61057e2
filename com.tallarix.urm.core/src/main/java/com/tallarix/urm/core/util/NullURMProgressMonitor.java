package com.tallarix.urm.core.util;

/**
 * A progress monitor that reports nothing. It only remembers whether it was canceled.
 */
public class NullURMProgressMonitor implements IURMProgressMonitor {

	private volatile boolean canceled = false;

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled() {
		canceled = true;
	}

	@Override
	public void beginTask(String name, int totalWork) {
	}

	@Override
	public void worked(int i) {
	}

	@Override
	public void done() {
	}

	@Override
	public void setTaskName(String string) {
	}

	@Override
	public void subTask(String subTask) {
	}
}
