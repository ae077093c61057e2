package com.tallarix.dashboardserver.core.internal;

import ch.ethz.iks.slp.Advertiser;
import ch.ethz.iks.slp.Locator;
import ch.ethz.iks.slp.ServiceLocationException;
import ch.ethz.iks.slp.ServiceURL;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;
import com.tallarix.dashboardserver.core.IDashBoardServerMonitor;
import com.tallarix.keys.core.controller.LicenseUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.service.http.HttpService;

/**
 * Monitor that tracks the server features and advertises the server over SLP.
 */
public class DashBoardServerMonitor implements
		IDashBoardServerMonitor {

	/** The set of services that have registered with this monitor. */
	private Set<IDashBoardServerFeature> features = new CopyOnWriteArraySet<IDashBoardServerFeature>();
	
	/** The SLP advertiser used to advertise this service. */
	private Advertiser advertiser;
	
	/** The SLP locator. */
	private Locator locator;
	
	/** The list of service URLs registered with SLP. */
	private Collection<ServiceURL> serviceURLs = new CopyOnWriteArrayList<ServiceURL>();

	/** The map of service IDs to services. */
	private Map<String, IDashBoardServerFeature> serviceMap = new ConcurrentHashMap<String, IDashBoardServerFeature>(); 
	
	/** The HTTP service. */
	private HttpService httpService;

    /** The license utilities for this plugin. */
    private LicenseUtils licenseUtils;

    /** the port for the http service. */
    private int httpPort;
	
	/**
	 * Simple constructor. 
	 */
	public DashBoardServerMonitor() {
	} 

	/**
	 * <b>Description:</b><br><code>{@link IDashBoardServerMonitor#getFeatures()}</code>
	 * @return
	 */
	public Collection<IDashBoardServerFeature> getFeatures() {
		// This is a read-only view of the live copy-on-write set, so callers can iterate while
		// features are added or removed.
		return Collections.unmodifiableCollection(features);
	}

	/**
	 * Returns the hardware address for the specified IP address.
	 *
	 * @return
	 * @throws SocketException 
	 */
	protected String getHardwareAddress(InetAddress theAddress) throws SocketException {
		NetworkInterface ni = NetworkInterface.getByInetAddress(theAddress);
		// An address without a hardware address, such as the loopback, is identified by itself.
		if (ni == null || ni.getHardwareAddress() == null) {
			return theAddress.getHostAddress();
		}

		StringBuffer result = new StringBuffer();
		byte[] address = ni.getHardwareAddress();
		for (int i = 0; i < address.length; i++) {
			if (i > 0) {
				result.append(":");
			}
			// The & 0xFF turns a signed byte into 0..255. No leading zero is added, so bytes 0x0A
			// and 0xFF give "A:FF".
			result.append(Integer.toHexString(address[i] & 0xFF).toUpperCase());
		}
		return result.toString();
	}

	/**
	 * <code>activate</code> activates this receiver.
	 */
	public void activate() {
		System.out.println("activate!");
		// The monitor is published first, so the servlet can use it even if SLP advertising below
		// is skipped or fails.
		ServerActivator.getDefault().setMonitor(this);

		HttpService httpService = getHttpService();
	    Advertiser ad = getAdvertiser();
		// Without both an advertiser and the HTTP service, nothing is advertised and no server
		// info properties are added.
		if (ad != null && httpService != null) {
			try {
				ServerInfo info = ServerActivator.getDefault().getServerInfo();
				// Create the properties.
				Hashtable<String, String> props = new Hashtable<String, String>();
				props.put("node-name", info.getServerName());
				props.put("node-id", getHardwareAddress(ad.getMyIP()));
				// getBaseURL also sets httpPort, so it must run before the "port" property is
				// filled.
				props.put("node-image-url", getBaseURL(false) + "/ServerConfig/images/internet_16.png");
				props.put("config-url", getBaseURL(false) + "/ServerConfig/ViewServices");
				props.put("equipmentType", "dashboardserver");
				props.put("serviceUrl", "service:broadcast-equipment");
				props.put("address", getBaseHost());
				props.put("port", String.valueOf(httpPort));
				props.put("index-url", getBaseURL(false) + "/ServerConfig/PublishedServices");

				// Create the service.
				String serviceName = "service:broadcast-equipment:dashboardserver://" + getBaseHost();
			    // The URL is recorded even when registration is skipped.
			    ServiceURL url = new ServiceURL(serviceName, ServiceURL.LIFETIME_PERMANENT);
			    serviceURLs.add(url);
			    // Only the exact string "true" disables SLP registration.
			    if (!"true".equals(System.getProperty("slp.disabled"))) {
				    ad.register(url, props);
				    System.out.println("registered: " + url);
			    } else {
			    	System.out.println("skipping registration: " + url);
			    }
			    info.addProperty("SLP-Bound Interface", ad.getMyIP().getHostAddress());
			    info.addProperty("Base HTTP URL", getBaseURL(false));
			    // The advertised properties are also copied into the server info after the two
			    // entries above.
			    info.addProperties(props);
			} catch (SocketException se) {
				se.printStackTrace();
			} catch (ServiceLocationException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * <code>deactivate</code> deactivates this receiver.
	 */
	public void deactivate() {
		// unsetMonitor clears the reference only if this instance is still the current monitor.
		ServerActivator.getDefault().unsetMonitor(this);
	    Advertiser ad = getAdvertiser();
		if (ad != null) {
		    if (!"true".equals(System.getProperty("slp.disabled"))) {
			    for (ServiceURL url : serviceURLs) {
				    try {
						ad.deregister(url);
					} catch (ServiceLocationException e) {
						e.printStackTrace();
					}
			    }
		    }
		    // The list is cleared even when deregistration failed or SLP is disabled, so repeated
		    // reloads do not pile up URLs.
		    serviceURLs.clear();
		}
	}

	/**
	 * <b>Description:</b><br><code>{@link IDashBoardServerMonitor#addServerFeature(IDashBoardServerFeature)}</code>
	 * @param theFeature
	 */
	public void addServerFeature(IDashBoardServerFeature theFeature) {
		// getFeature looks features up by unique ID in this map. A second feature with the same ID
		// replaces the map entry.
		serviceMap.put(theFeature.getUniqueID(), theFeature);
		features.add(theFeature);
	}

	/**
	 * <b>Description:</b><br><code>{@link IDashBoardServerMonitor#removeServerFeature(IDashBoardServerFeature)}</code>
	 * @param theFeature
	 */
	public void removeServerFeature(IDashBoardServerFeature theFeature) {
		serviceMap.remove(theFeature.getUniqueID());
		features.remove(theFeature);
	}

	/**
	 * Gets the HTTP service.
	 *
	 * @return the HTTP service
	 */
	public synchronized HttpService getHttpService() {
		return httpService;
	}

	/**
	 * sets the HTTP service.
	 * 
	 * @param theService the HTTPService
	 */
	public synchronized void setHttpService(HttpService theService) {
		httpService = theService;
	}

	/**
	 * <b>Description:</b><br> unsets the HTTP service.
	 * @param theService
	 */
	public synchronized void unsetHttpService(HttpService theService) {
		// A late unset from a replaced service does not clear its successor.
		if (theService == httpService) {
			httpService = null;
		}
	}

	/**
	 * sets the slp advertiser.
	 * @param theService
	 */
	public synchronized void setSLPAdvertiser(Advertiser theService) {
        advertiser = theService;
    }

	/**
	 * unsets the slp advertiser.
	 * @param theService
	 */
	public synchronized void unsetSLPAdvertiser(Advertiser theService) {
        if (theService == advertiser) {
        	advertiser = null;
        }
    }

	/**
	 * Retrieves the slp advertiser.
	 *
	 * @return the advertiser
	 */
	protected synchronized Advertiser getAdvertiser() {
		return advertiser;
	}

	/**
	 * Sets the license utilities for this plugin.
	 * @param theService
	 */
	public synchronized void addLicenseUtils(LicenseUtils theService) {
        licenseUtils = theService;
    }

	/**
	 * Clears the license utilities for this plugin if they match the given ones.
	 * @param theService
	 */
	public synchronized void removeLicenseUtils(LicenseUtils theService) {
        if (theService == licenseUtils) {
        	licenseUtils = null;
        }
    }

    /**
     * Gets the license utilities for this plugin.
     *
     * @return
     */
    protected synchronized LicenseUtils getLicenseUtils() {
        return licenseUtils;
    }
    
	/**
	 * sets the slp locator.
	 * @param theService
	 */
	public synchronized void setSLPLocator(Locator theService) {
        locator = theService;
    }

	/**
	 * unsets the slp locator.
	 * @param theService
	 */
	public synchronized void unsetSLPLocator(Locator theService) {
        if (theService == locator) {
        	locator = null;
        }
    }
	/**
	 * Retrieves the slp locator.
	 *
	 * @return the locator
	 */
	protected synchronized Locator getLocator() {
		return locator;
	}

	/**
	 * <b>Description:</b><br>Not used.
	 * @return null
	 */
	public Dictionary<String, String> getAttributes() {
		return null;
	}

	/**
	 * <b>Description:</b><br>Not used.
	 * @param theFeature
	 */
	public void featureUpdated(IDashBoardServerFeature theFeature) {
		// Not used.
	}

	/**
	 * Returns the base host (sort of like IP).
	 *
	 * @return the base host
	 */
	public String getBaseHost() {
		// Any '/' is removed from the host name before it is used in URLs and the service name.
		return getAdvertiser().getMyIP().getHostName().replace("/", "");
	}

	/**
	 * Returns the base URL.
	 *
	 * @param theLocalFlag <code>true</code> if this is a local machine request
	 * @return the base URL
	 */
	public String getBaseURL(boolean theLocalFlag) {
		String httpString = "https://";
		String httpPortString = ServerActivator.getDefault().getBundle().getBundleContext().getProperty("org.osgi.service.http.port.secure");
		if (httpPortString == null) {
			httpString = "http://";
			httpPortString = ServerActivator.getDefault().getBundle().getBundleContext().getProperty("org.osgi.service.http.port");
		}
		if (httpPortString == null) {
			httpPortString = "80";
		}
		// A non-numeric port property throws NumberFormatException here.
		httpPort = Integer.parseInt(httpPortString);
		String hostPort = null;
		if (theLocalFlag) {
			hostPort = "localhost:" + httpPortString;
		} else {
			hostPort = getBaseHost() + ":" + httpPortString;
		}
		return httpString + hostPort;
	}

	/** Returns the feature with the given unique ID.
	 * @see com.tallarix.dashboardserver.core.IDashBoardServerMonitor#getFeature(java.lang.String)
	 */   	
	public IDashBoardServerFeature getFeature(String theFeatureID) {
		return serviceMap.get(theFeatureID);
	}

	/**
	 * <b>Description:</b><br><code>{@link IDashBoardServerMonitor#reload()}</code>
	 */
	public void reload() {
		// Deactivating first withdraws the old registration before activate advertises the current
		// name.
		this.deactivate();
		this.activate();
	}

}
