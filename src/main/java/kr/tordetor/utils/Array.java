package kr.tordetor.utils;

public class Array {
	/**
	 * Growing pads with zeros and shrinking truncates. Resizing 3 bytes to 5 adds two trailing
	 * zeros.
	 */
	static byte[] resize(byte[] original, int newSize) {
	    // Create a new array with the desired size
	    byte[] resizedArray = new byte[newSize];

	    // Copy elements from the original array to the resized array
	    int lengthToCopy = Math.min(original.length, newSize);
	    System.arraycopy(original, 0, resizedArray, 0, lengthToCopy);

	    // Return the resized array
	    return resizedArray;
	}
	/**
	 * Returns a new array with original followed by each appds in order. The inputs are not
	 * changed, and with no appds it returns a copy.
	 */
	public static byte[] append(byte[] original, byte[]... appds) {
		int totalLength = original.length;
		for(byte[] array : appds){
			totalLength += array.length;
		}

	    byte[] result = new byte[totalLength];

	    // Copy elements from the original array to the result array
	    System.arraycopy(original, 0, result, 0, original.length);

	    // Append elements from the appds arrays to the result array
	    int currentPosition = original.length;
	    for (byte[] array : appds) {
	        System.arraycopy(array, 0, result, currentPosition, array.length);
	        currentPosition += array.length;
	    }
	    return result;
	}
	/**
	 * Returns a new array, so later changes to source do not affect it.
	 */
	public static byte[] copy(byte[] source) {
		byte[] copiedArray = new byte[source.length];
		System.arraycopy(source, 0, copiedArray, 0, source.length);
		return copiedArray;
	}
}
