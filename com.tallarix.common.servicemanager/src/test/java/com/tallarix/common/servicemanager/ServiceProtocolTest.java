package com.tallarix.common.servicemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.servicemanager.implementation.common.ServiceConstants;
import com.tallarix.common.servicemanager.implementation.service.NativeServiceManager;

import java.lang.reflect.Constructor;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The service protocol: the service side (NativeServiceManager with its NativeServiceMessenger) and the
 * server side (WindowsServiceManager over ClientServiceMessenger) on the loopback socket.
 */
public class ServiceProtocolTest {

	@Test
	public void startedStopAndStoppedCrossTheSocket() throws Exception {
		System.clearProperty(ServiceConstants.SERVICE_PORT_PROPERTY);
		Constructor<NativeServiceManager> ctor = NativeServiceManager.class.getDeclaredConstructor();
		ctor.setAccessible(true);
		NativeServiceManager service = ctor.newInstance();
		String port = System.getProperty(ServiceConstants.SERVICE_PORT_PROPERTY);
		assertNotNull(port);
		int p = Integer.parseInt(port);
		assertTrue(p >= ServiceConstants.SERVICE_PORT_START && p <= ServiceConstants.SERVICE_PORT_END);

		WindowsServiceManager server = WindowsServiceManager.getInstance();
		assertTrue(server.isRunningAsService());
		BlockingQueue<Integer> events = new ArrayBlockingQueue<Integer>(4);
		server.registerHandler(new IServiceEventHandler() {
			@Override
			public void handleServiceEvent(int eventCode) {
				events.add(eventCode);
			}
		});

		// start() waits for notifyStarted; the launcher it runs is absent here and only fails.
		CompletableFuture<Integer> started = CompletableFuture.supplyAsync(() -> service.start(new String[0]));
		server.notifyStarted();
		assertNull(started.get(20, TimeUnit.SECONDS));

		// stop() sends dispatchEvent(0); and returns once notifyStopped came back.
		CompletableFuture<Integer> stopped = CompletableFuture.supplyAsync(() -> service.stop(7));
		assertEquals(IServiceEventHandler.STOP_EVENT, events.poll(20, TimeUnit.SECONDS));
		// As the server does, the stopped notice goes out from another thread than the receiver's.
		server.notifyStopped();
		assertEquals(7, stopped.get(20, TimeUnit.SECONDS));
	}
}
