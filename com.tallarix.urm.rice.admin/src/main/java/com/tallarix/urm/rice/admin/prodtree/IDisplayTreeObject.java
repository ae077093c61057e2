package com.tallarix.urm.rice.admin.prodtree;

/**Implementing objects in the prodtree.  If this returns true then a element implementing this interface
 * should be displayed always in the prodtree, if it returns false it should not be displayed.
 *
 */
public interface IDisplayTreeObject {

    /**
     * Has no default, so every implementer decides its own visibility.
     */
    public boolean displayInTree();

}
