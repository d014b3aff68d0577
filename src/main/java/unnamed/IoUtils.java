package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/***
 * Input output Utilities.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Encodes the given string into bytes in UTF-8 and writes them into outbuf,
     * starting at outpos. The behavior is undefined if the string contains
     * unpaired surrogates, but no exception is thrown.
     * Doesn't add a '\0' at the end.
     * @param input the string to encode
     * @param outbuf the out buffer receiving the UTF-8 bytes of input, or null
     * to only count the bytes
     * @param outpos the start position for the bytes in the out buffer
     * @return the incremented out buffer pointer position
     */
    public static int encodeUtf8(String input, byte[] outbuf, int outpos) {
        // The loop advances outpos in the same way whether or not outbuf is null. A counting pass
        // with null therefore returns exactly the size the writing pass needs.
        int count = input.length();
        for (int i = 0; i < count; i++) {
            char ch = input.charAt(i);
            int intval;

            /*
             * Convert UTF-16 surrogate pairs into 32 bit codes before
             * writing them as UTF-8.
             */
            if (ch >= 0xD800 && ch <= 0xDFFF && i + 1 < count
                    && ((input.charAt(i + 1) & 0xFC00 ^ ch & 0xFC00) == 0x400)) {
                // Reaching here means one char is a high surrogate (D800-DBFF) and the other a low
                // one (DC00-DFFF), in either order, because their top six bits differ by exactly
                // 0x400.
                char ch2 = input.charAt(i + 1);

                // Shuffle, in case someone passes us unordered garbage.
                if ((ch2 & 0xFC00) == 0xD800) {
                    char tmp = ch;
                    ch = ch2;
                    ch2 = tmp;
                }
                // For example, ch 0xD83D and ch2 0xDE00 give 0x10000 + (0x3D << 10) + 0x200 =
                // 0x1F600.
                intval = 0x10000 + ((ch & 0x03FF) << 10) + (ch2 & 0x03FF);
                // Skips the low surrogate, which is consumed as part of this code point.
                ++i;
            } else {
                // A surrogate without a partner lands here and is written as its own three-byte
                // sequence.
                intval = ch;
            }

            /*
             * Then output UTF-8 
             */
            if (intval <= 0x0000007F) {
                if (outbuf != null)
                    outbuf[outpos++] = (byte) intval;
                else
                    ++outpos;
            } else if (intval <= 0x000007FF) {
                if (outbuf != null) {
                    // For example, U+00E9 becomes 0xC3 0xA9: (0xE9 >> 6) is 3, and 0xE9 & 0x3F is
                    // 0x29.
                    outbuf[outpos++] = (byte) (0xc0 | (intval >> 6));
                    outbuf[outpos++] = (byte) (0x80 
                            | (intval & 0x0000003F));
                } else
                    outpos += 2;
            } else if (intval <= 0x0000FFFF) {
                if (outbuf != null) {
                    outbuf[outpos++] = (byte) (0xe0 | (intval >> 12));
                    outbuf[outpos++] = (byte) (0x80 
                            | ((intval >> 6) & 0x0000003F));
                    outbuf[outpos++] = (byte) (0x80 
                            | (intval & 0x0000003F));
                } else
                    outpos += 3;
            } else {
                if (outbuf != null) {
                    // For example, 0x1F600 becomes F0 9F 98 80.
                    outbuf[outpos++] = (byte) (0xf0 | (intval >> 18));
                    outbuf[outpos++] = (byte) (0x80 
                            | ((intval >> 12) & 0x0000003F));
                    outbuf[outpos++] = (byte) (0x80 
                            | ((intval >> 6) & 0x0000003F));
                    outbuf[outpos++] = (byte) (0x80 
                            | (intval & 0x0000003F));
                } else
                    outpos += 4;
            }
        }
        // This is the position just past the last byte. When starting at 0 with a null buffer, it
        // is the encoded length. A non-null outbuf must have room, or an
        // ArrayIndexOutOfBoundsException is thrown after a partial write.
        return outpos;
    }

    /**
     * Decodes a byte array containing UTF-8 data into a string. Decoding
     * always starts at index 0.
     * 
     * @param bytes the UTF8-encoded byte array
     * @param offset unused
     * @param length the number of bytes of UTF-8 data
     * @param strict unused
     * @return the string representing the UTF8-encoded byte array
     * @throws IllegalArgumentException if the data encodes a surrogate
     */
    public static String decodeUtf8(byte[] bytes, int offset,
                                    int length, boolean strict) {
        StringBuffer result = new StringBuffer(length);
        int current = 0;
        // length must not exceed bytes.length.
        int end = length;
        while (current < end) {
            // Convert UTF-8 to 32-bit codes
            int ch = bytes[current++] & 0xff;
            if (ch <= 127) {
                // 0-127
                result.append((char) ch);
                continue;
            } else if (ch >= 245) {
                // Bytes that cannot start a sequence are taken as they are
                result.append((char) ch);
                continue;
            }
            // Count the continuation bytes announced by the lead byte
            int extraBytes = 1;
            int bitMask = 0xe0;
            int valueMask = 0x1f;
            // Lead bytes C0-DF announce 1 continuation byte (value mask 0x1F), E0-EF announce 2
            // (mask 0x0F), and F0-F4 announce 3 (mask 0x07).
            while (ch >= bitMask) {
                bitMask = (bitMask >> 1) | 0x80;
                ++extraBytes;
                valueMask >>= 1;
            }
            ch &= valueMask;
            for (int j = 0; j < extraBytes; j++) {
                ch <<= 6;
                // A sequence cut short by length still shifts, so the missing low bits read as
                // zero instead of throwing.
                if (current < end) {
                    // Only the low six bits of each continuation byte are used.
                    ch |= bytes[current++] & 0x3f;
                }
            }

            // Encoded surrogates are rejected
            if (ch >= 0xd800 && ch <= 0xdfff) {
                throw new IllegalArgumentException("Invalid UTF8");
            }

            // Check for 16/32-bit
            if (ch <= 0xffff) {
                result.append((char) ch);
                continue;
            }
            // For example, 0x1F600 - 0x10000 = 0xF600, which splits into 0xD83D and 0xDE00.
            ch -= 0x10000;
            result.append((char) ((ch >> 10) | 0xd800));
            result.append((char) ((ch & 0x03ff) | 0xdc00));
        }
        return result.toString();
    }

    /**
     * Disconnects a connection quietly. IOExceptions are ignored.
     * 
     * @param connection the connection to be disconnected, may be null
     */
    public static void flushQuietly(ServerConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Closes the input stream. IOExceptions are ignored.
     * 
     * @param in the input stream to be closed, may be null
     */
    public static void closeInputQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Copies the content of a given input stream to the given output stream.
     * 
     * @param inputStream the input stream to read from
     * @param outputStream the output stream to write to
     * @throws IOException reading or writing the streams
     */
    public static void copyStream(InputStream inputStream,
                                  OutputStream outputStream) throws IOException {
        // Neither stream is closed or flushed here; the caller owns both.
        byte[] buffer = new byte[512];
        int nread = 0;
        while ((nread = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, nread);
        }
    }

    /**
     * Closes the output stream. IOExceptions are ignored.
     * 
     * @param out the output stream to be closed, may be null
     */
    public static void closeOutputQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Reads the stream and returns a byte array with content of the stream.
     * Note this will close the stream once the operation is complete.
     * 
     * @param in the input stream to read from
     * @param byteArrayLength the initial byte array length
     * @return bytes read from stream
     * @throws IOException reading the stream
     */
    public static byte[] readAllBytes(InputStream in, int byteArrayLength)
            throws IOException {
        // The input is closed on every path, including when the copy throws.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(
                    byteArrayLength);
            try {
                copyStream(in, baos);
            } finally {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // copied bytes.
                closeOutputQuietly(baos);
            }
            return baos.toByteArray();
        } finally {
            closeInputQuietly(in);
        }
    }

    /**
     * Converts the given string to a new byte array with bytes corresponding to
     * the UTF-8 form of the string.  The string can hold UTF-16 data that is
     * invalidly paired, in which case the behavior is undefined. 
     * 
     * @param str the string to encode
     * @return the UTF-8 encoding of the string
     */
    public static byte[] toUtf8Bytes(String str) {
        // The first pass only counts bytes, so the array is sized exactly, with no trimming or
        // growing.
        byte[] result = new byte[encodeUtf8(str, null, 0)];
        encodeUtf8(str, result, 0);
        return result;
    }

}
