/*
 * Receives integer service events; code zero is the stop event.
 */
package com.tallarix.common.servicemanager;

public interface IServiceEventHandler 
{
	public static final int STOP_EVENT = 0;
	
	public void handleServiceEvent(int eventCode);
	
}
