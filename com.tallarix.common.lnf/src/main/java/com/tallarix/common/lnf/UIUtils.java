package com.tallarix.common.lnf;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Each format method changes nothing and returns false unless the common-look-and-feel flag is
 * true and the installed look and feel is a MetalLookAndFeel.
 */
public class UIUtils {

	/**
	 * This method formats a JComponent as if it's a JPanel that will lay on
	 * a dark background. Only colors & borders found under their keys are
	 * applied, and nothing is done unless the common look and feel is in use.
	 * @param jp A JComponent that should be formatted to show as if it's on
	 *   a dark background.
	 * @return true if any formatting was applied.
	 */
	public static boolean formatBottomJPanel(JComponent jp) {
		if (!UIUtils.rossCommonLookAndFeel()) {
			return false;
		}
		
		boolean rv = false;
		
		// Each value is checked on its own, so a partial result is possible; the method returns
		// true if at least one was applied.
		if  (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
			Object tmp = UIManager.get(UIConsts.KEY_DARK_PANEL_BACKGROUND);
			if (tmp instanceof Color) {
				jp.setBackground((Color)tmp);
				rv = true;
			}
		
			tmp = UIManager.get(UIConsts.KEY_DARK_PANEL_FOREGROUND);
			if (tmp instanceof Color) {
				jp.setForeground((Color)tmp);
				rv = true;
			}
		
			tmp = UIManager.get(UIConsts.KEY_DARK_PANEL_BORDER);
			if (tmp instanceof Border) {
				jp.setBorder((Border)tmp);
				rv = true;
			}
		}
		
		return rv;
	}

	
	/**
	 * Applies a compound border with the outside line border around the soft bevel, but only when
	 * both are stored as Borders.
	 */
	public static boolean formatInsetJPanel(JComponent jp) {
		if (!UIUtils.rossCommonLookAndFeel()) {
			return false;
		}
		
		boolean rv = false;
		
		if  (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
			Object insetBorder = UIManager.get(UIConsts.KEY_INSET_PANEL_BORDER);
			Object outsideBorder = UIManager.get(UIConsts.KEY_INSET_PANEL_OUTSIDE_BORDER);
			if ((insetBorder instanceof Border) && (outsideBorder instanceof Border)) {
				//
				// Set it as a compound border
				//
				jp.setBorder(BorderFactory.createCompoundBorder((Border)outsideBorder, (Border)insetBorder));
				rv = true;
			}
		}
		
		return rv;
	}


	/**
	 * Wraps the component's current border, which may be null, inside the tab content bevel.
	 * Calling it again nests a further bevel.
	 */
	public static boolean formatTabPage(JComponent jp) {
		if (!UIUtils.rossCommonLookAndFeel()) {
			return false;
		}
		
		boolean rv = false;
		
		if  (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
			Object tmp = UIManager.get(UIConsts.KEY_TAB_CONTENT_BORDER);
			if (tmp instanceof Border) {
				//
				// Set it as a compound border
				//
				Border currentBorder = jp.getBorder();
				
				jp.setBorder(BorderFactory.createCompoundBorder((Border)tmp, currentBorder));
				rv = true;
			}
		}
		
		return rv;
	}


	public static boolean isOSXLookAndFeel() {
		String  classname = UIManager.getLookAndFeel().getClass().getName();
		// A substring match, so any class name that contains this text also counts.
		if (classname.indexOf("apple.laf.AquaLookAndFeel") >= 0) {
			return true;
		}
		
		return false;
	}

	
	public static boolean rossCommonLookAndFeel() {
		// Returns false when the key is absent or holds anything but Boolean.TRUE.
		return Boolean.TRUE.equals(UIManager.get(UIConsts.KEY_ROSS_COMMON_LOOK_AND_FEEL));
	}

}
