package de.dorbedor.lorlario.inappbilling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 for values stored in the preferences. The calls with a key combine the bytes with the
 * key's bytes (XOR, key repeated) before encoding; decode with the same key gives the bytes back.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * @throws IllegalArgumentException if data is not valid Base64
	 */
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
	}

	public static void encode(byte[] data, OutputStream out, String key) throws IOException {
		out.write(encode(combine(data, key)).getBytes("US-ASCII"));
	}

	public static byte[] decode(InputStream in, String key) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			text.write(buffer, 0, read);
		}
		return combine(decode(text.toString("US-ASCII")), key);
	}

	// XOR mit dem Schlüssel; zweimal angewendet ergibt es wieder die Eingabe
	private static byte[] combine(byte[] data, String key) throws IOException {
		byte[] keyBytes = key.getBytes("UTF-8");
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
		}
		return result;
	}
}
