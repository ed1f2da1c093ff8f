package com.sap.gateway.core.api.virusscan;

import com.sap.gateway.core.api.exception.VirusScanException;

import java.io.InputStream;

/**
 * The virus scanner of the hosting platform.
 */
public interface IVirusScanProvider {
	/**
	 * @throws VirusScanException if the content is rejected
	 */
	void scanStream(InputStream stream) throws VirusScanException;

	/**
	 * @throws VirusScanException if the content is rejected
	 */
	void scanBytes(byte[] bytes) throws VirusScanException;
}
