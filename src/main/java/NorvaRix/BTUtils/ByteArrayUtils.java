package NorvaRix.BTUtils;

public final class ByteArrayUtils {
	static byte  MSG[] =null;
	static int  MSG_SIZE = 0;
	static byte DATA[]=null;
	static byte DATA_BYTES[]=null;
	
	/**
	 * creates a new <code>ByteArrayUtils</code> object.
	 */
	ByteArrayUtils() {
	}
	
	/**
	 * the byte[] received is stripped of the header bytes
	 * @param msg message including the 4 header bytes
	 * @param header receives the 4 header bytes
	 * @return the message without its header
	 */
	public final static byte[] stripHeader(final byte[] msg, final byte[] header) {
		MSG = new byte[msg.length];
		System.arraycopy(msg, 0, MSG, 0, MSG.length);
		
		// msg must hold at least the 4 header bytes; a shorter array makes the size negative and
		// the allocation below throws.
		MSG_SIZE = msg.length - 4;
		// header must have room for 4 bytes; it is overwritten, not appended to.
		System.arraycopy(MSG, 0, header, 0, 4);
		DATA = new byte[MSG_SIZE];
		System.arraycopy(MSG, 4, DATA, 0, MSG_SIZE);
	
		return DATA;
	}
	
	/**
	 * returns the bytes of the int
	 * @param i value to convert, most significant byte first
	 * @return the four bytes of the value
	 */
	public final static byte[] toBytes(final int i) {
		DATA_BYTES = new byte[4];
		// Big-endian order, so toInt(toBytes(v)) returns v; e.g. 0x01020304 gives {1, 2, 3, 4}.
		DATA_BYTES[0] = (byte) (i >>> 24);
		DATA_BYTES[1] = (byte) (i >>> 16);
		DATA_BYTES[2] = (byte) (i >>> 8);
		DATA_BYTES[3] = (byte) (i);
		return DATA_BYTES;
	}
	
	/**
	 * returns the int of the byte[]
	 * @param b four bytes, most significant byte first
	 * @return the int value
	 */
	public final static int toInt(final byte[] b) {
        // Masking with 0xFF stops sign extension, so byte -1 adds 0xFF rather than 0xFFFFFFFF.
        return (b[3] & 0xFF) << 0 | 
        (b[2] & 0xFF) << 8 | 
        (b[1] & 0xFF) << 16 |
        (b[0] & 0xFF) << 24;
    }
}
