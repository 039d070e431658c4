/*
 * Compresses and expands whole byte arrays as gzip, rethrowing IO errors as UncheckedIOException.
 */
package kr.tordetor.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils {

	private ZipUtils() {
	}

	public static byte[] gzip(byte[] bs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(bs.length / 2 + 32);
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(bs);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Read only after try-with-resources has closed the gzip stream, which writes the trailer;
		// bytes taken inside the try would be an incomplete gzip.
		return out.toByteArray();
	}

	public static byte[] ungzip(byte[] bs) {
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bs))) {
			return gz.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
