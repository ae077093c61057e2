/*
 * Stand-in for jSLP (ch.ethz.iks.slp), the Service Location Protocol library, which is not
 * served. Services are advertised to this process only: nothing is sent on the network.
 */
package ch.ethz.iks.slp;

/**
 * A service URL such as "service:broadcast-equipment:dashboardserver://host". Registrations here
 * last as long as this process, whatever the lifetime.
 */
public class ServiceURL {

	public static final int LIFETIME_PERMANENT = -1;

	private final String url;

	public ServiceURL(String url, int lifetime) throws ServiceLocationException {
		if (url == null || !url.startsWith("service:")) {
			throw new ServiceLocationException("Not a service URL: " + url);
		}
		this.url = url;
	}

	@Override
	public String toString() {
		return url;
	}
}
