/*
 * Maps connection settings to the admin tree node for their data source, reusing the registry's
 * node for that source ID when it already is an admin node. A NumberFormatException or
 * NamingException raised while resolving is printed and gives null.
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.rice.prodtree.URMTreeObject;
import com.tallarix.urm.rice.prodtree.URMTreeObjectRegistry;

import javax.naming.NamingException;

public class URMAdminTreeObjectFactory implements ICSTreeObjectFactory {

	public TreeObject getTreeObject(ConnectionSettings cs) {
		try {
			CSDataSourceProvider dsp = CSDataSourceProvider.getDataSourceProvider(cs);
			URMTreeObject treeObj = dsp == null ? null : URMTreeObjectRegistry.getRegistry().getDataSourceTreeObj(dsp.getSourceID());
			
			// A registered node of any other type is closed and replaced by a new admin node; when
			// no provider resolves, the next branch returns null.
			if (dsp != null && (treeObj == null || !(treeObj instanceof URMAdminTreeObject))) {
				if (treeObj != null) treeObj.close();
				return new URMAdminTreeObject(dsp);
			} else if (treeObj == null) {
				return null;
			} else {
				// Reached only with a provider and a registered admin node, which is updated in
				// place instead of rebuilt.
				treeObj.updateDataSource(dsp);
				return treeObj;
			}	
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return null;
	}
	

}
