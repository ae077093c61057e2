/*
 * Stand-in for jSLP (ch.ethz.iks.slp), the Service Location Protocol library, which is not
 * served. Services are advertised to this process only: nothing is sent on the network.
 */
package ch.ethz.iks.slp.impl;

import ch.ethz.iks.slp.Advertiser;
import ch.ethz.iks.slp.Locator;
import ch.ethz.iks.slp.ServiceLocationException;
import ch.ethz.iks.slp.ServiceURL;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the advertiser and the locator. The advertiser's address is the interface that
 * net.slp.interfaces names, else this machine's local host address.
 */
public class SLPActivator implements BundleActivator, Advertiser, Locator {

	private final Map<ServiceURL, Dictionary<?, ?>> registrations = new ConcurrentHashMap<ServiceURL, Dictionary<?, ?>>();

	public void start(BundleContext context) {
		context.registerService(Advertiser.class.getName(), this, null);
		context.registerService(Locator.class.getName(), this, null);
	}

	public void stop(BundleContext context) {
		registrations.clear();
	}

	public InetAddress getMyIP() {
		try {
			String iface = System.getProperty("net.slp.interfaces");
			return iface == null ? InetAddress.getLocalHost() : InetAddress.getByName(iface.split(",")[0].trim());
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public void register(ServiceURL url, Dictionary<?, ?> attributes) throws ServiceLocationException {
		if (attributes == null) {
			throw new ServiceLocationException("No attributes for " + url);
		}
		registrations.put(url, attributes);
	}

	public void deregister(ServiceURL url) throws ServiceLocationException {
		if (registrations.remove(url) == null) {
			throw new ServiceLocationException("Not registered: " + url);
		}
	}
}
