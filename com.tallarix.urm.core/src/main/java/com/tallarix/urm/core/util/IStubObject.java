package com.tallarix.urm.core.util;

/**
 * A stub object has an unpopulated state where some of its values are
 * blank until populated, but some aren't blank.
 *
 */
public interface IStubObject {
	
	/**
	 * False while some values are still blank. poulate() fills them from the source.
	 */
	public boolean isFullyPopulated();
	
	/**
	 * If the object is not yet populated, populate with actual data
	 * from the source.
	 */
	public void poulate();

}
