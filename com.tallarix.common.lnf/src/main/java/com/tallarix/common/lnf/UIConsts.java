/*
 * Holds the shared palette and the UIManager key names that UISetup fills in and UIUtils reads
 * back. It also holds one light text color that callers can override. UISetup copies these colors
 * into UIManager under the KEY_ constants when it installs the NimROD look and feel, and
 * components then look them up by key.
 */
package com.tallarix.common.lnf;

import java.awt.Color;

public class UIConsts {
	public static final String DEFAULT_THUMBNAIL = "/res/images/defaultThumbnail.jpg";

	// These keys are used to get the colors of an internal frame's title bar
	public static final String INTERNAL_FRAME_TITLE_BACKGROUND = "InternalFrame.activeTitleBackground";
	public static final String INTERNAL_FRAME_TITLE_FOREGROUND = "InternalFrame.activeTitleForeground";

	// These keys are used to get the new colors and border used for
	// tinting-up things like tabbed panes, buttons, text, etc.
	public static final String KEY_DARK_PANEL_BACKGROUND       = "JPanel.darkBackground";
	public static final String KEY_DARK_PANEL_FOREGROUND       = "JPanel.darkforeground";
	public static final String KEY_READ_ONLY_TEXT_BACKGROUND   = "TextField.inactiveBackground";
	public static final String KEY_READ_ONLY_TEXT_FOREGROUND   = "TextField.inactiveForeground";


	public static final String KEY_DARK_PANEL_BORDER    = "JPanel.darkBorder";
	public static final String KEY_TAB_CONTENT_BORDER   = "TabbedPane.contentBorder";

	public static final String KEY_INSET_PANEL_BORDER         = "JPanel.insetBorder";
	public static final String KEY_INSET_PANEL_OUTSIDE_BORDER = "JPanel.insetOutsideBorder";

	/**
	 * This key holds a Boolean. UISetup.loadSwingUI sets it true after the NimROD setup finishes
	 * and false if that setup threw. It stays unset when the SYSTEM, DEFAULT or class-name
	 * branches are taken.
	 */
	public static final String KEY_ROSS_COMMON_LOOK_AND_FEEL   = "com.tallarix.common.lnf";

	public static final Color panelStartGradientColor = new Color(163, 163, 163);
	/**
	 * The end color (102,102,102) becomes the dark panel background, and that same color is used
	 * for the five-pixel outer line of inset panels.
	 */
	public static final Color panelEndGradientColor   = new Color(102, 102, 102);

	public static final Color insetPanelInsetColor    = new Color(204, 204, 204);

	public static final Color tabInactiveColor = new Color(102, 102, 102);
	public static final Color tabActiveColor   = new Color(82, 112, 122);


	public static final Color darkTextColor  = new Color(51, 51, 51);
	private static final Color lightTextColor = new Color(255, 255, 255);

	public static final Color buttonTextColor = new Color(97, 97, 97);
	public static final Color buttonTextHighliteColor = new Color(215, 215, 215);

	/**
	 * These two read-only colors are copied into the TextField.inactiveBackground and
	 * TextField.inactiveForeground keys.
	 */
	public static final Color readOnlyTextBackground = new Color(222, 222, 187);
	public static final Color readOnlyTextForeground = Color.BLACK;

	private static Color userDefinedLightTextColor = null;

	/**
	 * Returns the override when one has been set, otherwise white (255,255,255).
	 */
	public static Color getLightTextColor() {
		if (userDefinedLightTextColor == null)
			return lightTextColor;
		else
			return userDefinedLightTextColor;
	}
	/**
	 * Passing null restores the white default. UISetup reads this value while building the tab and
	 * dark panel foregrounds, so it must be set before loadSwingUI to have any effect.
	 */
	public static void setLightTextColor(Color lightTextColor) {
		userDefinedLightTextColor = lightTextColor;
	}
}
