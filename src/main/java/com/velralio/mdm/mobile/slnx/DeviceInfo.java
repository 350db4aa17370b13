/*
 * Collects the device's first non-loopback IPv4 address, the host names for that address and a
 * readable manufacturer and model name into a value object with no setters. The private
 * constructor is only called from getDeviceInfo, which runs the network lookup on an AsyncTask,
 * blocks for its result and then reads the Build fields. The host getters return an empty string
 * when a stored host value is itself an IP literal, as judged by validateIP.
 */
package com.velralio.mdm.mobile.slnx;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Patterns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;

/**
 * This class is used to represent information about the current device.
 * 
 */
public class DeviceInfo {
	/**
	 * Dotted IPv4 text of the chosen address, or "" when no address was found or the lookup
	 * failed.
	 */
	private String address;
	private String deviceName;
	private String hostName;
	/**
	 * Holds the canonical host name and not a bare domain; getHostDomain derives the domain from
	 * it.
	 */
	private String hostDomain;

	public String getAddress() {
		return address;
	}

	public String getHostName() {
		// A reverse lookup that fails can leave the address text as the host name, so IP literals
		// are reported as "" rather than passed off as a name.
		return hostName != null && validateIP(hostName) ? "" : hostName;
	}

	public String getHostDomain() {
		String hostName2 = hostDomain != null && validateIP(hostDomain) ? ""
				: hostDomain;
		// The first label is the host itself and the rest is the domain: "pc1.corp.test" splits
		// into [pc1, corp, test], and the loop rebuilds "corp.test" from index 1 on. A name with
		// no dot yields one element, so the loop never runs and "" is returned.
		String[] hostNames = hostName2.split("\\.");
		String strDomain = null;
		if (hostNames != null) {
			for (int i = 1; i < hostNames.length; i++) {
				if (strDomain == null) {
					strDomain = hostNames[i];
				} else {
					strDomain += hostNames[i];
				}
				// The dot is added only between labels, so the result has no trailing separator.
				if (i < hostNames.length - 1) {
					strDomain += ".";
				}
			}
		}
		return strDomain != null && strDomain.length() > 0 ? strDomain : "";
	}

	public String getDeviceName() {
		return deviceName;
	}

	private DeviceInfo(String address, String hostName, String hostDomain,
			String deviceName) {
		this.address = address;
		this.deviceName = deviceName;
		this.hostName = hostName;
		this.hostDomain = hostDomain;
	}

	/**
	 * Builds information based on the local device.
	 */
	public static DeviceInfo getDeviceInfo() {
		// The array always has three entries, address, host name and canonical host name, with ""
		// in every slot on failure, so the indexing below cannot go out of bounds.
		String[] addressAndName = getLocalIpAndHost();
		String deviceName = getLocalDeviceName();
		DeviceInfo deviceInfo = new DeviceInfo(addressAndName[0],
				addressAndName[1], addressAndName[2], deviceName);
		return deviceInfo;
	}

	/**
	 * Retrieves information about the local IP address.
	 */
	private static String[] getLocalIpAndHost() {
		AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {

			@Override
			protected String[] doInBackground(Void... params) {
				try {
					for (Enumeration<NetworkInterface> en = NetworkInterface
							.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf
								.getInetAddresses(); enumIpAddr
								.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							// Returns on the first match, so the interface enumeration order
							// decides which address wins when the device has several.
							if (!inetAddress.isLoopbackAddress()
									&& inetAddress instanceof Inet4Address) {
								return new String[] {
										inetAddress.getHostAddress()
												.toString(),
										inetAddress.getHostName(),
										inetAddress.getCanonicalHostName() };
							}
						}
					}
				} catch (SocketException ex) { /* do nothing */
				}
				return new String[] { "", "", "" };
			}

		};

		try {
			// get() makes the caller wait until doInBackground finishes, so getDeviceInfo returns
			// a complete result synchronously.
			return task.execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return new String[] { "", "", "" };
	}

	/**
	 * Gets the name of the local device in human-readable format.
	 */
	private static String getLocalDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case sensitive: a model "Pixel 7" with manufacturer "Google" gives "Google
		// Pixel 7", while a model that already begins with "Google" is used alone so the brand is
		// not written twice.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Only the first character changes: "samsung" becomes "Samsung"; null or empty input gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static boolean validateIP(String ip) {
		if (ip == null)
			return false;
		Matcher m = Patterns.IP_ADDRESS.matcher(ip);
		return m.matches();
	}
}
