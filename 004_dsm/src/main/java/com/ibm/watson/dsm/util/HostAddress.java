package com.ibm.watson.dsm.util;

import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.pml.util.ClassUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Utility that encapsulates the logic to determine the proper IP address to use for deployed roles to connect back to clients and
 * other services. This is achieved by looking up properties in {@link DSMProperties}.
 */
public class HostAddress {
	/**
	 * This property (networking.hostip.value) can be set to override the ip address associated with this host.
	 * <p>
	 * If a value is set for this property and no plugin class ({@link #HOST_ADDRESS_LOADING_CLASS}) supplies an address, its
	 * value is returned. In this case, the {@link #NIC_PROPERTY} property is ignored even if set.
	 * <p>
	 * If no value is specified for this property, then the value of {@link #NIC_PROPERTY} is read.
	 * <ul>
	 * <li>If a value is set for that property, the NICs reported by {@link NetworkInterface#getNetworkInterfaces()} are searched
	 * for the first one whose name contains that value, is "up" ({@link NetworkInterface#isUp()}) and has a non-loopback IPv4
	 * address. A warning is logged for a matching NIC that is not up.
	 * <li>If no such address is found, or {@link #NIC_PROPERTY} is not set, then {@link InetAddress#getLocalHost()} is called and
	 * the value of {@link InetAddress#getHostAddress()} for it is returned.
	 * </ul>
	 */
	public static final String HOST_ADDRESS_PROPERTY = "networking.hostip.value";

	/**
	 * This property (networking.hostip.nic) is ignored if the property networking.hostip.value is set.
	 * <p>
	 * The value set for this property (the NIC value) is used as follows:
	 * <ul>
	 * <li>The NICs reported by {@link NetworkInterface#getNetworkInterfaces()} are searched for the first one whose name contains
	 * the NIC value, is "up" ({@link NetworkInterface#isUp()}) and has a non-loopback IPv4 address, which is returned.
	 * <li>Otherwise {@link InetAddress#getLocalHost()} is used.
	 * </ul>
	 */
	public static final String NIC_PROPERTY = "networking.hostip.nic";

	/**
	 * This property (networking.hostip.plugin.class) can be set to the name of a class whose static method getIPAddress() returns
	 * the IP address to use. It is consulted before {@link #HOST_ADDRESS_PROPERTY}(networking.hostip.value); if the class cannot
	 * be used or returns null, the default lookup is used.
	 */
	public static final String HOST_ADDRESS_LOADING_CLASS = "networking.hostip.plugin.class";

	/**
	 * This is the constant that defines the name of the method that should be in the plugin class loaded by
	 * {@link #HOST_ADDRESS_LOADING_CLASS}.
	 */
	public static final String METHOD_NAME = "getIPAddress";

	/**
	 * Based on properties that are set in the deployment system.
	 * 
	 * @throws UnknownHostException
	 */
	public static String getLocalIPAddress() throws UnknownHostException {
		String ipAddress;
		// The plugin class is consulted first, so a working plugin overrides both
		// networking.hostip.value and networking.hostip.nic.
		String className = DSMProperties.instance().getProperty(HOST_ADDRESS_LOADING_CLASS);
		if (className != null) {
			Method loaderMethod = null;
			try {

				// The null parameter-types argument asks for getIPAddress with no parameters.
				loaderMethod = ClassUtilities.getMethod (className, METHOD_NAME, null);
				// Passing null as the target means getIPAddress must be static. A non-static
				// method fails here and falls back to the default lookup.
				Object value = loaderMethod.invoke (null, null);
				if (value != null) {
					// Any non-null result is used through toString(), with no check that it is a
					// valid address.
					return value.toString();
				} else {
					/* No value returned, fall back to default methods */
					DSMLogger.logger.severe ("Method ", METHOD_NAME, " in class ", className, " return null. Using default method");
				}

			} catch (ClassNotFoundException e) {
				// Each failure is logged and execution falls through to the default lookup, so a
				// bad plugin never stops the caller from getting an address.
				DSMLogger.logger.severe ("Could not load host addressing class ", className, " specified in property ", HOST_ADDRESS_LOADING_CLASS, ". Using default method.");
			} catch (NoSuchMethodException e) {
				DSMLogger.logger.severe ("Host addressing class ", className, " specified in property ", HOST_ADDRESS_LOADING_CLASS, " does not contain a method with name ", METHOD_NAME, ". Using default method.");
			} catch (SecurityException e) {
				DSMLogger.logger.severe ("Host addressing class ", className, " specified in property ", HOST_ADDRESS_LOADING_CLASS, " could not be loaded due to security exception", ". Using default method.");
			} catch (IllegalAccessException e) {
				DSMLogger.logger.severe ("Method ", METHOD_NAME, " in class ", className, " could not be accessed :", e.getMessage(), ". Using default method.");
			} catch (IllegalArgumentException e) {
				DSMLogger.logger.severe ("Method ", METHOD_NAME, " in class ", className, " should take zero args and could not be inovked as a result :", e.getMessage(), ". Using default method.");

			} catch (InvocationTargetException e) {
				// InvocationTargetException wraps an exception thrown inside getIPAddress itself,
				// not a reflection failure.
				DSMLogger.logger.severe ("Method ", METHOD_NAME, " in class ", className, " could not be inovked :", e.getMessage(), ". Using default method.");

			} catch (Exception e) {
				// This catches whatever the specific handlers miss, such as a
				// NullPointerException, so that every plugin failure still reaches the fallback.
				DSMLogger.logger.severe ("Method ", METHOD_NAME, " in class ", className, " threw excxeption :", e.getMessage(), ". Using default method.");
				e.printStackTrace();
			}
		}

		// Reached when no plugin is configured, or when the plugin failed or returned null.
		ipAddress = getIPAddressInternal();
		return ipAddress;
	}

	/**
	 * Gets the ip address that is used to reference this host, either based on {@link #HOST_ADDRESS_PROPERTY}
	 * or based on {@link #NIC_PROPERTY} or {@link InetAddress#getLocalHost()}. See description for {@link #HOST_ADDRESS_PROPERTY}
	 * for the logic.
	 * 
	 * @throws UnknownHostException
	 */
	protected static String getIPAddressInternal() throws UnknownHostException {
		// An explicit host address wins outright, and the NIC property is never read in that case.
		String address = DSMProperties.instance().getProperty(HOST_ADDRESS_PROPERTY);
		if (address == null) {
			/*
			 * Try the specified NIC then
			 */
			String nic2Use = DSMProperties.instance().getProperty(NIC_PROPERTY);
			if (nic2Use != null) {
				/*
				 * Search the NICs for one whose name contains this value
				 */
				Enumeration<NetworkInterface> nics;
				// The names of all up interfaces are collected across the whole scan, so the
				// warning below can list them when no match is returned.
				String nicsUp = "";
				try {
					nics = NetworkInterface.getNetworkInterfaces();
					while (nics.hasMoreElements()) {
						NetworkInterface nic = nics.nextElement();
						String nicName = nic.getName();
						if (nic.isUp()) {
							// The names are joined with a trailing ", ", for example "eth0, lo, ".
							nicsUp += nicName + ", ";
						}
						// This is a substring match, so "eth" matches both eth0 and eth1, and the
						// first one enumerated that yields an address wins.
						if (nicName.contains(nic2Use)) {
							/*
							 * If it is a match and "up", return its first non-loopback IPv4 address, else log a warning
							 */
							if (nic.isUp()) {
								Enumeration<InetAddress> addresses = nic.getInetAddresses();
								while (addresses.hasMoreElements()) {
									InetAddress addr = addresses.nextElement();
									/*
									 * Only IPv4 addresses are considered.
									 */
									if (addr instanceof Inet4Address) {
										Inet4Address inet4Address = (Inet4Address) addr;
										String hostAddress = inet4Address.getHostAddress();
										// IPv4 loopback is filtered by text comparison. IPv6
										// addresses were already skipped by the instanceof check.
										if ((hostAddress != null) && !hostAddress.contains("127.0.0.1")) {
											return hostAddress;
										}
									}
								}
							} else {
								DSMLogger.logger.warning("Network interface, " + nicName + ", specified in property " + NIC_PROPERTY + " is available but not up.");
							}

						}
					}
				} catch (SocketException e) {
					// A socket error ends the NIC search and leads to the getLocalHost fallback
					// rather than failing the call.
					DSMLogger.logger.warning("Ignoring socket exception while getting IP address from network interface: " + e.getMessage());
				}
				// This is logged whenever the NIC search finishes without returning.
				DSMLogger.logger.warning("The following are the NICs that are up: ", nicsUp);
			}

			if (address == null) {
				// This can throw UnknownHostException to the caller when the local host name does
				// not resolve.
				InetAddress ipAddress = InetAddress.getLocalHost();
				address = ipAddress.getHostAddress();
			}
		}
		return address;

	}

}
