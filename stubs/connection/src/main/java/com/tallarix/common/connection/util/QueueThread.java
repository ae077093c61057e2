/*
 * Stand-in for the connection library of the maker (com.tallarix.common.connection), which is not
 * served: a named queue of background work. Nothing here hands it work.
 */
package com.tallarix.common.connection.util;

public class QueueThread {

	/**
	 * @param name the name of its threads.
	 * @param threads how many threads work the queue.
	 * @param daemon whether they are daemon threads.
	 */
	public QueueThread(String name, int threads, boolean daemon) {
	}
}
