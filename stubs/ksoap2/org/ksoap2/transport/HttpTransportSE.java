/*
 * Small replacement of the ksoap2 library (org.ksoap2), written for this project because no
 * registry serves ksoap2. HttpTransportSE posts an envelope with java.net.HttpURLConnection and
 * reads the answer into it.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

/**
 * HTTP transport to one service URL.
 */
public class HttpTransportSE
{
	/** Timeout (ms) when none is given, as in ksoap2 */
	private static final int DEFAULT_TIMEOUT = 20000;

	private String url;
	private int timeout;

	public HttpTransportSE(String url)
	{
		this(url, DEFAULT_TIMEOUT);
	}

	/**
	 * @param timeout connect and read timeout in milliseconds
	 */
	public HttpTransportSE(String url, int timeout)
	{
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Posts the envelope (SOAP 1.2: the action goes in the content type) and parses the answer into
	 * envelope.bodyIn. An HTTP error or a SOAP fault is thrown as an IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException
	{
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		envelope.write(request);
		byte[] requestData = request.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			String contentType = "application/soap+xml; charset=utf-8";
			if (soapAction != null) contentType += "; action=\"" + soapAction + "\"";
			connection.setRequestProperty("Content-Type", contentType);
			connection.setFixedLengthStreamingMode(requestData.length);

			OutputStream out = connection.getOutputStream();
			out.write(requestData);
			out.close();

			int code = connection.getResponseCode();
			if (code >= 400)
			{
				InputStream error = connection.getErrorStream();
				if (error != null)
				{
					// A fault in the error body is thrown with its text by parse
					try
					{
						envelope.parse(error);
					}
					finally
					{
						error.close();
					}
				}
				throw new IOException("HTTP " + code + " from " + url);
			}

			InputStream in = connection.getInputStream();
			try
			{
				envelope.parse(in);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
