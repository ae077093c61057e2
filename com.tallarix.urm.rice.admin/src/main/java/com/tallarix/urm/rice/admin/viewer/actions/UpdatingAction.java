/*
 * Base class for actions that do their work in run(IProgressMonitor) and report results to
 * registered dialog update listeners. The no-argument run chooses how the work runs: with
 * showProgress set, it runs in a cancelable ProgressMonitorDialog on a forked thread; otherwise it
 * calls run(null) directly on the calling thread. Listener callbacks are always delivered on the
 * UI thread.
 */
package com.tallarix.urm.rice.admin.viewer.actions;

import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

/** Runs a process on a seperate thread while supporting ProgressMonitorDialog
 * 
 *  Runs the selected method and notifies all IUpdateListeners about the process status.
 *
 */
public abstract class UpdatingAction extends Action implements IRunnableWithProgress{
	/**
	 * Listeners are called in the order they were added; null entries are skipped when notifying.
	 */
	private Collection<IDialogUpdateListener> listeners =
		new LinkedList<IDialogUpdateListener>();

	private boolean showProgress = false;

	public void addUpdateListener(IDialogUpdateListener listener){
		listeners.add(listener);
	}

	public void removeUpdateListener(IDialogUpdateListener listener){
		listeners.remove(listener);
	}
	
	protected void notifyUpdateListeners(final Object obj){
		// When called off the UI thread, the method posts itself asynchronously to the default
		// display and returns, so listeners only run on the UI thread; it stops if the display has
		// been disposed by then.
		if(Display.getCurrent() == null){
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					if(!Display.getCurrent().isDisposed()){
						notifyUpdateListeners(obj);
					}
				}
			});
			return;
		}
		
		for(IDialogUpdateListener listener : listeners) {
			if(listener != null)
				listener.dialogUpdated(obj);
		}
	}

	public void run(){
		if(isShowProgress()){
			try {
				ProgressMonitorDialog pmd = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
				// The first argument forks the work onto a separate thread and the second lets the
				// user cancel; this object is the runnable, so its run(IProgressMonitor) receives
				// the dialog's monitor.
				pmd.run(true, true, this);
				
				// A cancelled run is reported to listeners as a null object.
				if(pmd.getProgressMonitor() != null &&
						pmd.getProgressMonitor().isCanceled()){
					notifyUpdateListeners(null);
				}
			} catch (InvocationTargetException e) {
				// The work failed: the user is told, and listeners get null as after a cancel.
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", e.getTargetException().toString());
				notifyUpdateListeners(null);
			} catch (InterruptedException e) {
			}
		}else
			try {
				// Without a progress dialog, the work runs with a null monitor, and its checked
				// exceptions are not passed on.
				run(null);
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {
			}
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

}
