/*
 * Rejects content holding the EICAR test signature. A stream is read fully into memory and handed
 * to scanBytes, so both entry points apply one check and throw VirusScanException on a match.
 */
package example;

import com.sap.gateway.core.api.exception.VirusScanException;
import com.sap.gateway.core.api.virusscan.IVirusScanProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * The example's virus scanner: refuses content that holds the EICAR test signature.
 */
public class ExampleVirusScanner implements IVirusScanProvider {
	@Override
	public void scanStream(InputStream stream) throws VirusScanException {
		try {
			scanBytes(IOUtils.toByteArray(stream));
		} catch (IOException e) {
			// A read failure becomes a scan failure carrying the IO message.
			throw new VirusScanException(e.getMessage());
		}
	}

	@Override
	public void scanBytes(byte[] bytes) throws VirusScanException {
		// ISO-8859-1 maps every byte to one char, so any byte sequence decodes and the ASCII
		// signature is found wherever it sits, even inside binary data.
		if (new String(bytes, StandardCharsets.ISO_8859_1).contains("EICAR-STANDARD-ANTIVIRUS-TEST-FILE")) {
			throw new VirusScanException("The content holds a virus");
		}
	}
}
