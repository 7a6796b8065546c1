package ph.zennerel.beamsdk.API;

import org.apache.commons.codec.binary.Hex;

/**
 * Hex encoding of the digests that Utils signs requests with.
 */
public class DigestUtils {

	/**
	 * Two lower-case hex digits per byte, high nibble first.
	 */
	public static String encodeHex(byte[] data) {
		return Hex.encodeHexString(data);
	}
}
