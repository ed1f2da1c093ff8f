package com.sap.gateway.v4.rt.core.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import org.apache.olingo.server.api.ODataContentWriteErrorCallback;
import org.apache.olingo.server.api.ODataContentWriteErrorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an OData error into the stream when a streamed collection fails partway; the status
 * line and the part already written cannot be taken back.
 */
public class ErrorCallback implements ODataContentWriteErrorCallback {

	private static final Logger logger = LoggerFactory.getLogger(ErrorCallback.class);

	@Override
	public void handleError(ODataContentWriteErrorContext context, WritableByteChannel channel) {
		Exception exception = context.getException();
		logger.error("Error while streaming the response", exception);
		String message = exception == null || exception.getMessage() == null ? "Error while streaming the response"
				: InfoUtil.escape(exception.getMessage());
		String error = "{\"error\":{\"code\":null,\"message\":\"" + message + "\"}}";
		try {
			channel.write(ByteBuffer.wrap(error.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			logger.error("Error while writing the error into the stream", e);
		}
	}
}
