/*
 * Lists the host's IPv4 addresses in the order the interfaces and their addresses are reported,
 * skipping interfaces that are down and every IPv6 address.
 */
package sacred.alliance.magic.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Addresses of this host.
 */
public class IpUtil {

	/**
	 * Every IPv4 address of every network interface that is up, loopback included.
	 */
	public static List<String> allEthInet4Address() {
		List<String> ips = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						ips.add(address.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
			// Any failure while reading, such as a SocketException from isUp, becomes an unchecked
			// IllegalStateException with the original kept as the cause.
			throw new IllegalStateException("can't read the network interfaces", e);
		}
		return ips;
	}
}
