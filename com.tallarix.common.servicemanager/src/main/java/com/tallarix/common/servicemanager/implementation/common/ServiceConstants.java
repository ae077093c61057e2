/*
 * System property naming the service port, and the inclusive range the service searches for a free
 * one.
 */
package com.tallarix.common.servicemanager.implementation.common;

public class ServiceConstants {
	public final static String SERVICE_PORT_PROPERTY = "SERVICE.PORT";
	public final static Integer SERVICE_PORT_START = 4200;
	public final static Integer SERVICE_PORT_END = 4400;
}
