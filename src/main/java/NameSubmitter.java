/*
 * Encodes a name, with spaces turned into underscores, as modified UTF-8 bytes and posts it over
 * HTTP on this thread. The reply goes to SheriffCanvas.instance.setServerReply with underscores
 * turned back into spaces and trimmed. The constructor builds the body and its byte length once.
 * run calls sendRequest, which resets the public connection and stream fields, writes the body,
 * reads the whole response and closes everything.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts a name on its own thread and shows the server's reply through setServerReply.
 */
public final class NameSubmitter extends Thread {
	private String name;
	private String contentLength;
	private byte[] body;
	public HttpConnection connection;
	public InputStream input;
	public OutputStream output;

	public NameSubmitter(String submittedName) {
		this.name = submittedName.replace(' ', '_');
		this.body = encodeBody(this.name);
		// The body's length in bytes.
		this.contentLength = Integer.toString(this.body.length);
	}

	// Modified UTF-8 bytes of the text without the two-byte length prefix.
	private static byte[] encodeBody(String text) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(buffer);

		try {
			dataOutput.writeUTF(text);
			dataOutput.flush();
			buffer.flush();
		} catch (IOException ex) {
		}

		byte[] utfBytes;
		byte[] stringBytes;
		// writeUTF puts a two-byte length before the text, so copying from offset 2 drops it. For
		// example, "Bob" encodes to 5 bytes and the body is the last 3.
		System.arraycopy(utfBytes = buffer.toByteArray(), 2, stringBytes = new byte[utfBytes.length - 2], 0, utfBytes.length - 2);
		return stringBytes;
	}

	/**
	 * Returns the response body, or "error" on any failure. The streams and connection are closed
	 * on every path.
	 */
	private String sendRequest() {
		this.connection = null;
		this.input = null;
		this.output = null;

		try {
			// Passing true as the third argument asks Connector.open for timeout exceptions.
			this.connection = (HttpConnection)Connector.open("http://games.example:8080/gamma/req?", Connector.READ_WRITE, true);
			this.connection.setRequestMethod("POST");
			this.connection.setRequestProperty("Content-Language", "en-US");
			this.connection.setRequestProperty("Content-Length", this.contentLength);
			this.output = this.connection.openOutputStream();
			this.output.write(this.body);
			// The body is written and the output closed before the response stream is opened.
			this.output.close();
			this.input = this.connection.openInputStream();
			// Any status other than 200 is thrown as an IOException with the server's message, so
			// the catch returns "error".
			if (this.connection.getResponseCode() != 200) {
				throw new IOException(this.connection.getResponseMessage());
			} else {
				DataInputStream dataInput = new DataInputStream(this.input);
				int data;
				StringBuffer result = new StringBuffer();

				// Each byte read becomes one char, until the end of the stream.
				while ((data = dataInput.read()) != -1) {
					result.append((char)data);
				}

				return result.toString();
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return "error";
		} finally {
			try {
				if (this.output != null) {
					this.output.close();
				}

				if (this.input != null) {
					this.input.close();
				}

				if (this.connection != null) {
					this.connection.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	public final void run() {
		// The reply, or "error", is passed on after underscores become spaces and the ends are
		// trimmed.
		SheriffCanvas.instance.setServerReply(this.sendRequest().replace('_', ' ').trim());
	}
}
