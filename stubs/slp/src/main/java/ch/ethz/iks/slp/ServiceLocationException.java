/*
 * Stand-in for jSLP (ch.ethz.iks.slp), the Service Location Protocol library, which is not
 * served. Services are advertised to this process only: nothing is sent on the network.
 */
package ch.ethz.iks.slp;

public class ServiceLocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceLocationException(String message) {
		super(message);
	}
}
