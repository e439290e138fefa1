/*
 * Reads settings from the classpath file configuration.properties, where a system property with
 * the same key overrides the value from the file.
 */
package de.seldelia.wwt.logic.ejb.general.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class ConfigurationClient {
	private final Properties properties = new Properties();

	public ConfigurationClient() {
		try (InputStream in = ConfigurationClient.class.getResourceAsStream("/configuration.properties")) {
			properties.load(in);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private String get(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}

	public boolean getBoolean(String key) {
		// An absent key gives false.
		return Boolean.parseBoolean(get(key));
	}

	public int getInteger(String key) {
		// An absent or non-numeric value throws NumberFormatException.
		return Integer.parseInt(get(key));
	}

	public InetAddress getInetAddress(String key) throws UnknownHostException {
		// An absent key gives the loopback address.
		return InetAddress.getByName(get(key));
	}
}
