/*
 * Supplies the common base for a licensed dashboard-server feature that exposes user rights
 * management, built around one LDAPSettings object that sets its identity and attributes. The
 * display name and unique ID are read from those settings on each call, so replacing them through
 * setFeatureSettings changes both. getAdditionalAttributes copies the settings into one attribute
 * table that the first constructor also seeds with a visibility flag. Image lookups pick a bundled
 * icon by requested size, and subclasses decide how new settings are applied.
 */
package com.tallarix.urm.server;

import com.tallarix.dashboardserver.core.AbstractLicensedFeature;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.ldap.LDAPSettings;

import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * <p>Title: AbstractURMServerFeature</p>
 * 
 * <p>Description:Provides a Dashboard Server with a User Rights Management Feature</p>
 */
public abstract class AbstractURMServerFeature extends AbstractLicensedFeature {

  /**
   * This is the license key "feature" for the full URM server capability
   */
  public static final long FULL_FEATURE_ID = 0x100802L;
  /**
   * Source of the service ID and name; it must be non-null before getAdditionalAttributes,
   * getDisplayName or getUniqueID run, or those calls throw NullPointerException.
   */
  private LDAPSettings featureSettings;
  /**
   * The same table is filled and returned on every getAdditionalAttributes call, so all callers
   * share this one instance.
   */
  private Hashtable<Object, Object> attribs = new Hashtable<Object, Object>();
  /**
   * Starts at zero; this class only stores the value through its setter and never reads or changes
   * it itself.
   */
  private long lastUpdateTime = 0;

  /**
   * The service ID is applied after resetDefaults so the reset cannot overwrite it; only this
   * constructor adds the visibility attribute.
   */
  public AbstractURMServerFeature(String serviceID, LicenseUtils utils) {
    super(utils);
    LDAPSettings defaultSettings = new LDAPSettings();
    defaultSettings.resetDefaults();
    defaultSettings.setServiceID(serviceID);
    setFeatureSettings(defaultSettings);
    attribs.put("visible-on-monitor", "TRUE");
  }

  @Override
  public Dictionary<Object, Object> getAdditionalAttributes() {
    // Refilled from the current settings on each call, so settings swapped in through
    // setFeatureSettings show up in the next result.
    featureSettings.populateDictionary(attribs, null);
    return attribs;
  }

  /**
   * Uses the given settings object as it is, without resetting defaults, and leaves the attribute
   * table without the visibility entry.
   */
  public AbstractURMServerFeature(LDAPSettings settings, LicenseUtils utils) {
    super(utils);
    setFeatureSettings(settings);
  }

  /**
   * @return the featureSettings
   */
  public LDAPSettings getFeatureSettings() {
    return featureSettings;
  }

  /**
   * @param featureSettings the featureSettings to set
   */
  public void setFeatureSettings(LDAPSettings featureSettings) {
    this.featureSettings = featureSettings;
  }

  /**
   * <p>
   * <b>attemptSettingsUpdate</b>
   * </p>
   * 
   * <p>
   * Description: Attempts to apply the new settings.
   * </p>
   * 
   * @param newSettings the settings to apply
   * @return returns true if the settings were successfully applied, false otherwise
   * @throws Exception if an error occurs
   */
  public abstract boolean attemptSettingsUpdate(LDAPSettings newSettings) throws Exception;

  @Override
  public String getDisplayName() {
    return this.getFeatureSettings().getServiceName();
  }

  @Override
  public URL getImageLocation(int sizeHeightWidth) {
    // Picks the smallest bundled icon at least as large as the request: 20 yields the 24-pixel
    // image, 100 yields 128, anything above 128 falls through to 256, and zero or negative sizes
    // get 16.
    if (sizeHeightWidth <= 16) {
      return URMServerActivator.getDefault().getBundle().getResource("web/images/privilege_16.png");
    }

    if (sizeHeightWidth <= 24) {
      return URMServerActivator.getDefault().getBundle().getResource("web/images/privilege_24.png");
    }

    if (sizeHeightWidth <= 32) {
      return URMServerActivator.getDefault().getBundle().getResource("web/images/privilege_32.png");
    }

    if (sizeHeightWidth <= 128) {
      return URMServerActivator.getDefault().getBundle()
          .getResource("web/images/privilege_128.png");
    }

    return URMServerActivator.getDefault().getBundle().getResource("web/images/privilege_256.png");
  }

  @Override
  public ImageDescriptor getIcon() {
    return AbstractUIPlugin.imageDescriptorFromPlugin(URMServerActivator.PLUGIN_ID,
        "web/images/privilege_16.png");

  }

  @Override
  public String getServiceType() {
    // The permissions service interface name types this feature and also forms the first segment
    // of the configuration URL built in ConfigurableURMService.
    return IPermissionsService.class.getName();
  }

  @Override
  public String getUniqueID() {
    return getFeatureSettings().getServiceID();
  }

  public void setLastUpdateTime(long lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  @Override
  public String getServiceTypeName() {
    return "User Rights Management";
  }
}
