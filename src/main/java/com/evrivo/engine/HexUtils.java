package com.evrivo.engine;

import java.io.DataInput;
import java.io.IOException;

/** Number reading for containers (big-endian) and resource bodies. */
public final class HexUtils
{
	private HexUtils()
	{
	}

	/** Unsigned big-endian 16-bit value of a container table. */
	public static int readShortPrc(DataInput in) throws IOException
	{
		return in.readUnsignedShort();
	}

	/** Big-endian 32-bit value of a container table. */
	public static int readIntPrc(DataInput in) throws IOException
	{
		return in.readInt();
	}

	/** Unsigned big-endian 16-bit value at offset of a resource body, e.g. VERS. */
	public static int readUnsignedShort(byte[] data, int offset)
	{
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}
}
