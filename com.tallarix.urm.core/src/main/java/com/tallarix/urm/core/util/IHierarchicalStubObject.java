package com.tallarix.urm.core.util;

/**
 * A stub object has an unpopulated state where some of its values are
 * blank until populated, but some aren't blank.  This interface is
 * designed to be used if that object is hierarchal and being populated
 * will have the same effect on its children.
 *
 */
public interface IHierarchicalStubObject extends IStubObject {

	/**
	 * If the object is not yet populated, populate with actual data
	 * from the source.
	 *
	 * @param recursive If children should be populated or not
	 */
	public void populate(boolean recursive);
}
