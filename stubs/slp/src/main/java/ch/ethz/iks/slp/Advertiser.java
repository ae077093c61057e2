/*
 * Stand-in for jSLP (ch.ethz.iks.slp), the Service Location Protocol library, which is not
 * served. Services are advertised to this process only: nothing is sent on the network.
 */
package ch.ethz.iks.slp;

import java.net.InetAddress;
import java.util.Dictionary;

public interface Advertiser {

	InetAddress getMyIP();

	void register(ServiceURL url, Dictionary<?, ?> attributes) throws ServiceLocationException;

	void deregister(ServiceURL url) throws ServiceLocationException;
}
