/*
 * Chooses and installs the Swing look and feel from the dashboard.lnf system property. SYSTEM
 * selects the platform look and feel, and a value with a dot past its first character is loaded as
 * a class name. DEFAULT leaves Swing untouched, and any other value (COMMON when the property is
 * unset) installs NimROD with a theme built from UIConsts colors. After installing NimROD it
 * overrides many UIManager colors, fonts, borders and UI delegates, and a listener keeps that
 * theme and look and feel in place. The result is recorded under
 * UIConsts.KEY_ROSS_COMMON_LOOK_AND_FEEL, which UIUtils checks before applying any formatting.
 */
package com.tallarix.common.lnf;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.plaf.ColorUIResource;

public class UISetup {
	private static final String LNF_PROPERTY = "dashboard.lnf";
	private static final String LNF_COMMON = "COMMON";
	private static final String LNF_SYSTEM = "SYSTEM";
	private static final String LNF_DEFAULT = "DEFAULT";

	/**
	 * Holds the class name of the installed NimROD look and feel. It is assigned before the
	 * listener is registered, because the listener compares the current look and feel against it.
	 */
	private static String lnfName;

	private static NimRODTheme nimRODTheme;


	/**
	 * Values put into UIManager here reach only components whose UI is installed after this call.
	 */
	public static void loadSwingUI() throws UnsupportedLookAndFeelException {
		try {
			String lnf = System.getProperty(LNF_PROPERTY, LNF_COMMON);

			if (LNF_SYSTEM.equals(lnf)) {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					System.err.println("Couldn't use system look and feel.");
				}

				return;
			}

			// The test indexOf > 0 requires a dot after the first character. For example,
			// "javax.swing.plaf.metal.MetalLookAndFeel" is loaded as a class, while ".x" falls
			// through to the COMMON setup. As with SYSTEM, a failure only prints a message, and
			// this branch returns without setting the flag, so rossCommonLookAndFeel reports
			// false.
			if (lnf.indexOf(".") > 0) {
				try {
					UIManager.setLookAndFeel(lnf);
				} catch (Throwable t) {
					System.err.println("Couldn't use custom look and feel.");
				}

				return;
			}

			// Returns without setting the flag, which leaves the UIUtils formatters doing nothing.
			if (LNF_DEFAULT.equals(lnf)) {
				return;
			}

			// Any other value falls back to the COMMON look and feel.

			// Lets myself and the NimROD API share the same theme
			nimRODTheme = new NimRODTheme(
					UIConsts.tabActiveColor, UIConsts.insetPanelInsetColor);

			NimRODLookAndFeel nimRODLookAndFeel = new NimRODLookAndFeel();


			// Whenever the look and feel or theme is changed elsewhere,
			// put our NimROD look and feel and theme back.
			lnfName = nimRODLookAndFeel.getClass().getName();
			// When the look and feel or the NimROD theme is changed elsewhere, this listener puts
			// both back. Reinstalling fires another change, but on that pass the class names
			// match, so the listener does not loop.
			UIManager.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (!NimRODLookAndFeel.getCurrentTheme().equals(nimRODTheme))
						NimRODLookAndFeel.setCurrentTheme(nimRODTheme);

					if (!UIManager.getLookAndFeel().getClass().getName().equals(lnfName)) {
						try {
							UIManager.setLookAndFeel(lnfName);
						} catch (Exception ignore) {}
					}
				}
			});

			// The theme is installed before the look and feel, and every put below comes after
			// setLookAndFeel. This order matters because several puts read the current NimROD
			// values, such as TabbedPane.focus and the fonts, and derive new ones from them.
			NimRODLookAndFeel.setCurrentTheme(nimRODTheme);
			UIManager.setLookAndFeel(nimRODLookAndFeel);

			// Each darker() call scales every RGB component by 0.7, so two calls leave about 49%.
			// For example, a component of 200 becomes 140 and then 98.
			UIManager.put("TabbedPane.focus", UIManager.getColor("TabbedPane.focus").darker().darker());

			// The light text color is copied into a ColorUIResource, which marks it as a
			// look-and-feel value rather than one set on a component.
			UIManager.put("TabbedPane.foreground", new ColorUIResource(UIConsts.getLightTextColor().getRed(), UIConsts.getLightTextColor().getGreen(), UIConsts.getLightTextColor().getBlue()));
			UIManager.put("TabbedPane.background", new ColorUIResource(UIConsts.tabInactiveColor.getRed(),   UIConsts.tabInactiveColor.getGreen(),   UIConsts.tabInactiveColor.getBlue()));


			UIManager.put("TabbedPane.contentOpaque", false);


			UIManager.put("TabbedPane.darkShadow", nimRODTheme.getPrimaryControlDarkShadow());
			UIManager.put("TabbedPane.shadow", nimRODTheme.getPrimaryControlShadow());
			UIManager.put("TabbedPane.highlight", nimRODTheme.getPrimaryControlShadow());

			UIManager.put("Control.shadow", nimRODTheme.getPrimaryControlShadow());


			// The tab foreground, which is the light text color, is copied to the combo box
			// selection foreground. Every selection foreground key that follows reuses that copy,
			// so changing the light text color changes all of them.
			UIManager.put("ComboBox.selectionForeground", UIManager.get("TabbedPane.foreground"));
			UIManager.put("Menu.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("CheckBoxMenuItem.acceleratorSelectionForeground", UIManager.get("ComboBox.selectionForeground"));

			UIManager.put("CheckBoxMenuItem.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("EditorPane.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("FormattedTextField.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("List.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("Menu.acceleratorSelectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("Menu.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("MenuItem.acceleratorSelectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("MenuItem.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("PasswordField.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("RadioButtonMenuItem.acceleratorSelectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("RadioButtonMenuItem.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("Table.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("TextArea.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("TextField.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("TextPane.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			UIManager.put("Tree.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			
			UIManager.put("Tree.selectionForeground", UIManager.get("ComboBox.selectionForeground"));
			
			
			// These class names make separators, text areas and tooltips use the Metal or Basic
			// delegates instead of NimROD's.
			UIManager.put("SeparatorUI", "javax.swing.plaf.metal.MetalSeparatorUI");
			UIManager.put("TextAreaUI", "javax.swing.plaf.basic.BasicTextAreaUI");
			UIManager.put("ToolTipUI", "javax.swing.plaf.basic.BasicToolTipUI");

			// Each font is the NimROD font made bold. If a key had no font, the resulting
			// NullPointerException would be caught below and the flag would be set false.
			UIManager.put("Label.font", UIManager.getFont("Label.font").deriveFont(Font.BOLD));
			UIManager.put("CheckBox.font", UIManager.getFont("CheckBox.font").deriveFont(Font.BOLD));
			UIManager.put("RadioButton.font", UIManager.getFont("RadioButton.font").deriveFont(Font.BOLD));
			UIManager.put("Menu.font", UIManager.getFont("Menu.font").deriveFont(Font.BOLD));
			UIManager.put("TabbedPane.font", UIManager.getFont("TabbedPane.font").deriveFont(Font.BOLD));
			UIManager.put("ToggleButton.font", UIManager.getFont("ToggleButton.font").deriveFont(Font.BOLD));
			UIManager.put("Button.font", UIManager.getFont("Button.font").deriveFont(Font.BOLD));

			UIManager.put("Separator.shadow", UIManager.getColor("Separator.shadow").darker());


			UIManager.put("ToolTip.foreground", UIManager.get("ComboBox.selectionForeground"));
			// Tooltips show the light selection foreground on the combo box selection background.
			UIManager.put("ToolTip.background", UIManager.get("ComboBox.selectionBackground"));


			// Set the JPanel background and foreground that will be used on tinted
			// background JPanels.
			UIManager.put(UIConsts.KEY_DARK_PANEL_BACKGROUND,  new ColorUIResource(UIConsts.panelEndGradientColor.getRed(), UIConsts.panelEndGradientColor.getGreen(), UIConsts.panelEndGradientColor.getBlue()));
			UIManager.put(UIConsts.KEY_DARK_PANEL_FOREGROUND,  new ColorUIResource(UIConsts.getLightTextColor().getRed(), UIConsts.getLightTextColor().getGreen(), UIConsts.getLightTextColor().getBlue()));

			// Set the border that will be around the JPanels that we layout
			// on the colored background
			UIManager.put(UIConsts.KEY_DARK_PANEL_BORDER, new EmptyBorder(5, 5, 5, 5));


			// Set the border that will be around the tabbed pane content
			UIManager.put(UIConsts.KEY_TAB_CONTENT_BORDER, BorderFactory.createBevelBorder(BevelBorder.RAISED, nimRODTheme.getPrimaryControlShadow(), nimRODTheme.getPrimaryControlDarkShadow()));


			UIManager.put(UIConsts.KEY_INSET_PANEL_BORDER,         new SoftBevelBorder(SoftBevelBorder.LOWERED));
			// The cast expects the ColorUIResource put under the dark panel background key a few
			// lines above. The outer border is a five-pixel line drawn in that color.
			UIManager.put(UIConsts.KEY_INSET_PANEL_OUTSIDE_BORDER, new LineBorder((ColorUIResource)UIManager.get(UIConsts.KEY_DARK_PANEL_BACKGROUND), 5));


			// Set the read-only text field colors
			UIManager.put(UIConsts.KEY_READ_ONLY_TEXT_BACKGROUND,  new ColorUIResource(UIConsts.readOnlyTextBackground.getRed(), UIConsts.readOnlyTextBackground.getGreen(), UIConsts.readOnlyTextBackground.getBlue()));
			UIManager.put(UIConsts.KEY_READ_ONLY_TEXT_FOREGROUND,  new ColorUIResource(UIConsts.readOnlyTextForeground.getRed(), UIConsts.readOnlyTextForeground.getGreen(), UIConsts.readOnlyTextForeground.getBlue()));


			// We can query this in order to determine if the NimROD look
			// and feel has been applied or if we're still under system or
			// user defined look and feel.
			UIManager.put(UIConsts.KEY_ROSS_COMMON_LOOK_AND_FEEL, true);

		} catch (RuntimeException e) {
			// A failure part-way through leaves whatever was already installed in place, including
			// the listener if it had been registered, and marks the flag false.
			UIManager.put(UIConsts.KEY_ROSS_COMMON_LOOK_AND_FEEL, false);
		} catch (Throwable t) {
			UIManager.put(UIConsts.KEY_ROSS_COMMON_LOOK_AND_FEEL, false);
		}
	}
}
