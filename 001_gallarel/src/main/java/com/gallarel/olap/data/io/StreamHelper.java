/*
 * Converts primitives and UTF-8 strings to and from big-endian byte arrays, and stages outgoing
 * bytes in a caller-owned ByteBuffer that is written to a FileChannel or OutputStream whenever it
 * fills. Strings carry a 4-byte length prefix, or a 1-byte offset length in the limited form, and
 * are read back by ReadString or ReadLimitString. A writer makes any number of writeBuffer calls
 * on the same buffer and must end with writeBufferCommit, or the bytes still staged are never
 * written. Reads come from a ByteBuffer or an InputStream, and stream reads throw IOException when
 * data ends early.
 */
package com.gallarel.olap.data.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * ByteArrays to/from (byte, short, int, long, double, boolean and String)
 * 
 */
public class StreamHelper {
	/**
	 * Byte widths of the encoded types; SIZE_LONG and SIZE_DBL are both 8.
	 */
	public static final int SIZE_BYTE = 1;
	public static final int SIZE_SHORT = 2;
	public static final int SIZE_INT = 4;
	public static final int SIZE_LONG = 8;
	public static final int SIZE_DBL = 8;

	/**
	 * Largest chunk, in bytes, that ReadString(InputStream) allocates for each read.
	 */
	public final static int BUFFER_SIZE = 1024;

	
	/**
	 * Reads the first four bytes big-endian, which is ByteBuffer's default order; a shorter array
	 * throws BufferUnderflowException.
	 */
	static public int byteArrayToInt(byte[] b) {
		return java.nio.ByteBuffer.wrap(b).getInt();
	}

	static public double byteArraytoDouble(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getDouble();
	}

	static public long byteArraytoLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getLong();
	}

	static public String byteArraytoString(byte[] bytes) {
		return new String(bytes, Charset.forName("UTF-8"));
	}
	static public String ReadString(ByteBuffer buffer)
	{
		// The length prefix is checked against the bytes left before allocating, so a negative or
		// oversized length throws instead of allocating a huge array.
		int len = buffer.getInt();
		if (len < 0 || len > buffer.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		buffer.get(bytes); 
		return byteArraytoString(bytes);
	}
	public static String ReadLimitString(ByteBuffer buffer) 
	{
		// The stored byte is the length minus 128, so the signed range -128..127 covers lengths
		// 0..255; a stored -118 reads 10 bytes.
		byte[] bytes = new byte[buffer.get() + 128];
		buffer.get(bytes);
		return byteArraytoString(bytes);
	}
	
	static public byte[] toByteArray(double value) {
		byte[] bytes = new byte[SIZE_DBL];
		ByteBuffer.wrap(bytes).putDouble(value);
		return bytes;
	}

	static public byte[] toByteArray(int value) {
		byte[] bytes = new byte[SIZE_INT];
		java.nio.ByteBuffer.wrap(bytes).putInt(value);
		return bytes;
	}

	static public byte[] toByteArray(short value) {
		byte[] bytes = new byte[SIZE_SHORT];
		java.nio.ByteBuffer.wrap(bytes).putShort(value);
		return bytes;
	}

	static public byte[] toByteArray(byte value) {
		byte[] bytes = new byte[SIZE_BYTE];
		java.nio.ByteBuffer.wrap(bytes).put(value);
		return bytes;
	}

	static public byte[] toByteArray(String value)
			throws UnsupportedEncodingException {
		// Null is encoded as an empty string of zero bytes, so it reads back as "" rather than
		// null.
		if (value == null)
			value = "";
		return value.getBytes("UTF-8");
	}

	static public byte[] toByteArray(long value) {
		byte[] bytes = new byte[SIZE_LONG];
		ByteBuffer.wrap(bytes).putLong(value);
		return bytes;
	}

	// FILE CHANNEL OUTPUT
	// -----------------------------------------
	static public int writeBuffer(FileChannel channel, ByteBuffer buffer,
			byte[] data) throws IOException {
		// Copies data into buffer and writes the buffer to channel each time it fills. With 3
		// bytes free and 10 bytes of data, 3 bytes fill the buffer, it is flushed and cleared, and
		// the other 7 stay staged until a later fill or writeBufferCommit. It returns data.length
		// no matter how much was flushed.
		int remain = 0;
		int pos = 0;
		int dataLen = data.length;
		int size = 0;
		while (true) {
			remain = buffer.remaining();
			if (dataLen <= remain) {
				if (pos < dataLen)
					buffer.put(data, pos, dataLen - pos);
				break;
			}
			size = Math.min(dataLen - pos, remain);
			if (size > 0) {
				buffer.put(data, pos, size);
				pos += size;

				buffer.flip();
				channel.write(buffer);
				buffer.clear();
			} else
				break;
		}
		// A buffer left exactly full is flushed at once, so the next call starts with free space.
		remain = buffer.remaining();
		if (remain == 0) {
			buffer.flip();
			channel.write(buffer);
			buffer.clear();
		}

		return data.length;
	}

	static public int writeBuffer(FileChannel channel, ByteBuffer buffer,
			String text) throws IOException {
		// Length-prefixed form: the 4-byte byte count comes before the UTF-8 bytes, matching
		// ReadString.
		byte[] databuffer = toByteArray(text);
		byte[] sizebuffer = toByteArray(databuffer.length);

		writeBuffer(channel, buffer, sizebuffer);
		writeBuffer(channel, buffer, databuffer);

		return sizebuffer.length + databuffer.length;
	}

	/**
	 * Writes the UTF-8 bytes with no length, so the reader must learn the size some other way.
	 */
	static public int writeString(FileChannel channel, ByteBuffer buffer,
			String text) throws IOException {
		byte[] databuffer = toByteArray(text);

		writeBuffer(channel, buffer, databuffer);
		return databuffer.length;
	}

	public static int writeBufferTextLimitByte(FileChannel channel,
			ByteBuffer buffer, String text) throws IOException {
		byte[] databuffer = toByteArray(text);
		// Stores the length minus 128 in one byte. Text over 255 bytes is cut to its first 255
		// bytes and stored as 127. A 10-byte text stores -118 and returns 11.
		int len = databuffer.length - 128;
		if (databuffer.length > 255) {
			len = 127;
			databuffer = Arrays.copyOf(databuffer, 255);
		}

		byte[] sizebuffer = toByteArray((byte) len);

		writeBuffer(channel, buffer, sizebuffer);
		writeBuffer(channel, buffer, databuffer);

		return sizebuffer.length + databuffer.length;
	}

	static public int writeBuffer(FileChannel channel, ByteBuffer buffer,
			int val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);
		return databuffer.length;
	}

	static public int writeBuffer(FileChannel channel, ByteBuffer buffer,
			double val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);
		return databuffer.length;
	}

	static public int writeBuffer(FileChannel channel, ByteBuffer buffer,
			long val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);
		return databuffer.length;
	}

	static public int writeBuffer(FileChannel channel, ByteBuffer buffer,
			boolean val) throws IOException {
		// Booleans take one byte: 1 for true, 0 for false.
		byte[] databuffer = new byte[1];
		if (val)
			databuffer[0] = 1;
		else
			databuffer[0] = 0;
		writeBuffer(channel, buffer, databuffer);
		return databuffer.length;
	}

	/**
	 * Writes the staged bytes even when the buffer is not full; with nothing staged it writes zero
	 * bytes.
	 */
	static public void writeBufferCommit(FileChannel channel, ByteBuffer buffer)
			throws IOException {
		buffer.flip();
		channel.write(buffer);
		buffer.clear();
	}

	public static int writeBuffer(FileChannel channel, ByteBuffer buffer,
			short val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);
		return databuffer.length;
	}

	public static int writeBuffer(FileChannel channel, ByteBuffer buffer,
			byte val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);
		return databuffer.length;
	}

	// INPUT
	// FUNCTION-----------------------------------------------------------------------------------------------------
	static public String ReadString(InputStream stream) throws IOException {
		// readNBytes keeps reading until four bytes arrive or the stream ends, so a short count
		// means the data ran out.
		byte[] bytes = new byte[4];
		if (stream.readNBytes(bytes, 0, bytes.length) < bytes.length)
			throw new IOException("read String error stream is EOF");
		int intLen = byteArrayToInt(bytes);
		if (intLen < 0)
			throw new IOException("read String error invalid length : " + intLen);
		// Content is read in chunks of at most 1024 bytes and grows in memory, so a false large
		// length fails at end of stream instead of being allocated up front. A zero length skips
		// the loop and returns "".
		int chunkSize = Math.min(intLen, BUFFER_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remain = intLen;
		while (remain > 0) {
			int read = stream.read(chunk, 0, Math.min(remain, chunk.length));
			if (read < 0)
				throw new IOException("read String error stream is EOF");
			out.write(chunk, 0, read);
			remain -= read;
		}
		return byteArraytoString(out.toByteArray());
	}

	static public int ReadInteger(InputStream stream) throws IOException {
		byte[] bytes = new byte[4];
		if (stream.readNBytes(bytes, 0, bytes.length) < bytes.length)
			throw new IOException("read int error stream is EOF");
		return byteArrayToInt(bytes);
	}

	static public double ReadDouble(InputStream stream) throws IOException {
		byte[] bytes = new byte[8];
		if (stream.readNBytes(bytes, 0, bytes.length) < bytes.length)
			throw new IOException("read Double error stream is EOF");
		return byteArraytoDouble(bytes);
	}

	static public byte ReadByte(InputStream stream) throws IOException {
		byte[] bytes = new byte[1];
		// read returns -1 only at end of stream; for a one-byte array it otherwise blocks until
		// one byte is read.
		if (stream.read(bytes) < 0)
			throw new IOException("read Byte error stream is EOF");
		return bytes[0];
	}

	// WRITE FUNCTION -----------------------------------------------------------------------------------------------------
	static public int writeBuffer(OutputStream stream, ByteBuffer buffer,
			byte[] data) throws IOException {
		// Same staging as the FileChannel variant, except that the filled part of the buffer is
		// copied to an array, because OutputStream.write takes bytes rather than a ByteBuffer.
		int remain = 0;
		int pos = 0;
		int dataLen = data.length;
		int size = 0;
		while (true) {
			remain = buffer.remaining();
			if (dataLen <= remain) {
				if (pos < dataLen) {
					buffer.put(data, pos, dataLen - pos);
				}
				break;
			}
			size = Math.min(dataLen - pos, remain);
			if (size > 0) {
				buffer.put(data, pos, size);
				pos += size;

				// position() taken before flip is the count of staged bytes.
				byte[] bytes = new byte[buffer.position()];
				buffer.flip();
				buffer.get(bytes);

				stream.write(bytes);

				buffer.clear();
			} else
				break;
		}
		remain = buffer.remaining();
		if (remain == 0) {
			byte[] bytes = new byte[buffer.position()];
			buffer.flip();
			buffer.get(bytes);
			
			stream.write(bytes);
			buffer.clear();
		}

		return data.length;
	}

	static public int writeBuffer(OutputStream stream, ByteBuffer buffer,
			String text) throws IOException {
		byte[] databuffer = toByteArray(text);
		byte[] sizebuffer = toByteArray(databuffer.length);

		writeBuffer(stream, buffer, sizebuffer);
		writeBuffer(stream, buffer, databuffer);

		return sizebuffer.length + databuffer.length;
	}

	static public int writeBuffer(OutputStream stream, ByteBuffer buffer,
			double val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(stream, buffer, databuffer);
		return databuffer.length;
	}

	static public int writeBuffer(OutputStream stream, ByteBuffer buffer,
			int val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(stream, buffer, databuffer);
		return databuffer.length;
	}

	static public void writeBufferCommit(OutputStream stream, ByteBuffer buffer)
			throws IOException {
		byte[] bytes = new byte[buffer.position()];
		buffer.flip();
		buffer.get(bytes);

		stream.write(bytes);
		buffer.clear();
	}
	static public int writeBuffer(OutputStream stream, ByteBuffer buffer,
			byte val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(stream, buffer, databuffer);
		return databuffer.length;
	}
}
