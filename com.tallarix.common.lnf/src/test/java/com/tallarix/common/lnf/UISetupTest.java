/*
 * Checks that the dashboard.lnf property chooses what UISetup.loadSwingUI installs. With SYSTEM,
 * NimROD is not applied and the UIUtils formatting calls refuse and leave a panel's border as it
 * was. With the property cleared, NimROD is installed and the same calls format panels. Both cases
 * share one test and must run in this order, for the reason given inside.
 */
package com.tallarix.common.lnf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.junit.jupiter.api.Test;

/**
 * The look and feel chosen by dashboard.lnf, and the panel formatting that follows it.
 */
public class UISetupTest {

	@Test
	public void systemAppliesNothingAndTheDefaultInstallsNimROD() throws Exception {
		// SYSTEM first: the NimROD path leaves a listener that puts NimROD back on every change.
		System.setProperty("dashboard.lnf", "SYSTEM");
		UISetup.loadSwingUI();
		JPanel plain = new JPanel();
		Border before = plain.getBorder();
		assertFalse(UIUtils.rossCommonLookAndFeel());
		assertFalse(UIUtils.formatTabPage(plain));
		assertFalse(UIUtils.formatInsetJPanel(plain));
		assertFalse(UIUtils.formatBottomJPanel(plain));
		// assertSame shows the border object itself was not replaced, not merely that an equal
		// border was set.
		assertSame(before, plain.getBorder());

		// Clearing the property takes the default path, which the next assertion expects to be
		// NimROD.
		System.clearProperty("dashboard.lnf");
		UISetup.loadSwingUI();
		assertTrue(UIManager.getLookAndFeel() instanceof NimRODLookAndFeel);
		assertTrue(UIUtils.rossCommonLookAndFeel());

		JPanel tab = new JPanel();
		// The new panel starts with no border, so the non-null border afterwards comes from
		// formatTabPage.
		assertNull(tab.getBorder());
		assertTrue(UIUtils.formatTabPage(tab));
		assertNotSame(null, tab.getBorder());

		JPanel inset = new JPanel();
		assertTrue(UIUtils.formatInsetJPanel(inset));
		assertNotSame(null, inset.getBorder());

		JPanel bottom = new JPanel();
		assertTrue(UIUtils.formatBottomJPanel(bottom));
		// The bottom panel must carry the very colour and border stored in UIManager under the
		// UIConsts keys.
		assertEquals(UIManager.get(UIConsts.KEY_DARK_PANEL_BACKGROUND), bottom.getBackground());
		assertSame(UIManager.get(UIConsts.KEY_DARK_PANEL_BORDER), bottom.getBorder());
	}
}
