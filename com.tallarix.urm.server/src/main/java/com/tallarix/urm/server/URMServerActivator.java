/*
 * Activates the bundle, then on a daemon thread waits for the license service and creates a URM
 * server feature from settings saved in the bundle state folder. The thread registers that feature
 * as a dashboard feature service and starts its web configuration service. A feature update
 * listener writes the feature's settings back to the same XML properties file whenever the feature
 * reports a change. stop unregisters the feature services, stops the configuration services and
 * releases the license service reference, and the null that getDefault returns after stop tells
 * the waiting thread to give up.
 */
package com.tallarix.urm.server;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;
import com.tallarix.dashboardserver.core.IFeatureUpdateListener;
import com.tallarix.dashboardserver.core.http.HttpConfigurableService;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.urm.core.util.ldap.LDAPSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * <p>Title: URMServerActivator</p>
 * 
 * <p>Description: Activator for the URM server</p>
 */
public class URMServerActivator extends AbstractUIPlugin {

  // The plug-in ID
  public static final String PLUGIN_ID = "com.tallarix.urm.server";

  // The shared instance
  private static URMServerActivator plugin;

  /**
   * Copy-on-write lists let stop iterate without ConcurrentModificationException while the
   * launcher thread may still be adding entries.
   */
  private Collection<ServiceRegistration> urmRegistrations = null;
  private Collection<HttpConfigurableService> configRegistrations = null;
  /**
   * Written by start and by the launcher thread; it stays null until the license service is found.
   */
  private ServiceReference licenseUtilsRef;

  /**
   * Starts the bundle and registers the URM feature on a background thread once the license
   * service is available.
   */
  @Override
  public void start(BundleContext context) throws Exception {
    // Looked up before the thread starts, so when the license service already exists the wait loop
    // is skipped entirely.
    licenseUtilsRef = context.getServiceReference(LicenseUtils.class.getName());
    urmRegistrations = new CopyOnWriteArrayList<ServiceRegistration>();
    configRegistrations = new CopyOnWriteArrayList<HttpConfigurableService>();

    super.start(context);
    // Must be set before the launcher starts, because the thread does no setup at all when
    // getDefault returns null.
    plugin = this;

    Runnable launch = new Runnable() {
      public void run() {
        try {
          URMServerActivator activator = URMServerActivator.getDefault();
          // Polls for the license service reference once per second through the bundle context,
          // leaving the loop either when the reference is found or when getDefault returns null.
          while ((activator != null) && (licenseUtilsRef == null)) {
            Bundle bundle = activator.getBundle();
            if (bundle != null) {
              BundleContext bundleCTX = bundle.getBundleContext();
              if (bundleCTX != null) {
                if (licenseUtilsRef == null) {
                  licenseUtilsRef =
                      bundleCTX.getServiceReference(LicenseUtils.class.getName());
                }
              }
            }
            if (licenseUtilsRef == null) {
              Thread.sleep(1000);
              // a stopped bundle ends the wait
              activator = URMServerActivator.getDefault();
            }
          }
          if (activator != null) {
            File stateDir =
                URMServerActivator.getDefault().getStateLocation().toFile();
            if (!stateDir.exists()) {
              stateDir.mkdir();
            }
            LDAPSettings settings = new LDAPSettings();
            settings.resetDefaults();
            final File settingsFile = new File(stateDir, "urm-settings.properties");
            // Without a saved file, or when loading fails, the feature starts on LDAPSettings
            // defaults; the file holds Properties in XML form.
            if (settingsFile.exists()) {
              InputStream in = null;
              try {
                in = new FileInputStream(settingsFile);
                Properties p = new Properties();
                p.loadFromXML(in);
                settings.loadFromProperties(p);
              } catch (Exception ex) {
                // the defaults stay in use
                ex.printStackTrace();
              } finally {
                if (in != null) {
                  try {
                    in.close();
                  } catch (Exception ex) {
                  }
                }
              }

            }
            // The license utilities come from getService on the shared reference, which stop later
            // releases with ungetService.
            AbstractURMServerFeature feature =
                new URMServerFeature("urm", "Morgan's DashBoard Server",
                    (LicenseUtils) activator.getBundle().getBundleContext()
                        .getService(licenseUtilsRef), settings);
            feature.addFeatureUpdateListener(new IFeatureUpdateListener() {

              @Override
              public void featureUpdated(IDashBoardServerFeature updatedFeature) {
                // Updates from other feature types are ignored; each accepted update rewrites the
                // whole settings file.
                if (!(updatedFeature instanceof AbstractURMServerFeature)) {
                  return;
                }
                // save to the appropriate file.
                OutputStream out = null;
                try {
                  out = new FileOutputStream(settingsFile);
                  Properties p = new Properties();
                  ((AbstractURMServerFeature) updatedFeature)
                      .getFeatureSettings().saveToProperties(p);
                  p.storeToXML(out, "URM Connection Settings");

                } catch (Exception ex) {
                  // the settings are not kept
                  ex.printStackTrace();
                } finally {
                  if (out != null) {
                    try {
                      out.close();
                    } catch (Exception ex) {
                    }
                  }
                }
              }
            });
            // Registered under the IDashBoardServerFeature name, with the feature's additional
            // attributes as service properties.
            urmRegistrations.add(activator.getBundle().getBundleContext()
                .registerService(
                    IDashBoardServerFeature.class.getCanonicalName(), feature,
                    (Dictionary) feature.getAdditionalAttributes()));
            ConfigurableURMService urmConfig =
                new ConfigurableURMService(feature);
            // The config service joins the list before start, so stop still calls stop on it even
            // if start throws.
            configRegistrations.add(urmConfig);
            urmConfig.start(URMServerActivator.getDefault().getBundle()
                .getBundleContext());
          }
        } catch (Exception ex) {
          // A failure here is only printed; the bundle stays started, with whatever registrations
          // succeeded before it.
          ex.printStackTrace();
        }
      }
    };
    Thread launcher = new Thread(launch, "URM LDAP Launcher");
    // A daemon thread does not keep the JVM alive while it is still waiting for the license
    // service.
    launcher.setDaemon(true);
    launcher.start();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // Clearing plugin first lets a launcher thread that is still polling see null from getDefault
    // and skip setup.
    plugin = null;
    Iterator<ServiceRegistration> it = urmRegistrations.iterator();
    while (it.hasNext()) {
      it.next().unregister();
    }

    Iterator<HttpConfigurableService> it2 = configRegistrations.iterator();

    while (it2.hasNext()) {
      it2.next().stop(context);
    }
    // Releases the reference only if one was found, matching the getService call made by the
    // launcher thread.
    if (licenseUtilsRef != null) {
      context.ungetService(licenseUtilsRef);
    }
    super.stop(context);
  }

  /**
   * <p>
   * <b>getDefault</b>
   * </p>
   * 
   * <p>
   * Description: Obtains the default instance for this type
   * </p>
   * 
   * @return the default instance, may be null.
   */
  public static URMServerActivator getDefault() {
    return plugin;
  }
}
