/*
 * Walks every network interface the JVM reports and answers at the first match. It asks no
 * connectivity service and contacts no host, so a true result shows only that a local interface is
 * up.
 */
package com.evretec.churchbells.sounds;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells from the machine's own network interfaces whether a network can be reached.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	/**
	 * True when an interface other than loopback is up.
	 */
	static boolean isAvailable() {
		return check(false);
	}

	/**
	 * True when an interface other than loopback is up and holds a routable address.
	 */
	static boolean isConnected() {
		return check(true);
	}

	private static boolean check(boolean needAddress) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration reads as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				if (!needAddress)
					return true;
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Loopback and link-local addresses, such as 169.254.x.x or fe80::, do not
					// count as connected.
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress())
						return true;
				}
			}
		} catch (SocketException e) {
			// A failure to list the interfaces counts as no network.
			return false;
		}
		return false;
	}
}
