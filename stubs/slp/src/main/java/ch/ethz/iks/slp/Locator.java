/*
 * Stand-in for jSLP (ch.ethz.iks.slp), the Service Location Protocol library, which is not
 * served. Services are advertised to this process only: nothing is sent on the network.
 */
package ch.ethz.iks.slp;

/**
 * Finds advertised services. Nothing here looks services up, so it has no methods.
 */
public interface Locator {
}
