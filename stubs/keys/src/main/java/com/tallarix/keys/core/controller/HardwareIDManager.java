/*
 * Stand-in for the licensing library of the maker (com.tallarix.keys), which is not served. It
 * refuses every licence: no key is valid here and no licence data is ever held.
 */
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The hardware IDs of this machine: the hardware addresses of its network interfaces in hex.
 */
public class HardwareIDManager {

	public String[] getHardwareIDs(boolean refresh) throws RKException {
		List<String> ids = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = ni.getHardwareAddress();
				if (address != null && address.length > 0) {
					StringBuilder id = new StringBuilder();
					for (byte b : address) {
						id.append(String.format("%02X", b));
					}
					ids.add(id.toString());
				}
			}
		} catch (SocketException e) {
			throw new RKException("Unable to read the hardware IDs: " + e.getMessage());
		}
		if (ids.isEmpty()) {
			throw new RKException("This machine has no hardware ID.");
		}
		return ids.toArray(new String[ids.size()]);
	}
}
