package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.common.base.Preconditions;

/**
 * Provides utility methods for working with I/O streams.
 */
public abstract class StreamUtils
{


	// buffers

	/**
	 * Returns a new byte array of 8192 bytes.
	 */
	static byte[] newBuffer()
	{
		return new byte[8192];
	}

	/**
	 * Reads all remaining bytes from an input stream and counts them. Does not close the stream.
	 *
	 * @param in the input stream to read from
	 * @return the number of bytes read
	 * @throws IOException if an I/O error occurs
	 */

	public static long countBytes(InputStream in) throws IOException
	{
		byte[] buffer = newBuffer();
		// A long total, so streams larger than Integer.MAX_VALUE bytes still count correctly.
		long count = 0L;
		// Only -1 ends the loop. A read of 0 bytes adds nothing and reads again, and the int is
		// widened to compare with -1L.
		for (int r; (r = in.read(buffer)) != -1L; )
		{
			count += r;
		}
		return count;
	}

	// OutputStream implementations

	/**
	 * Returns an OutputStream that discards everything written to it.
	 */
	public static OutputStream nullOutputStream()
	{
		return NULL_OUTPUT_STREAM;
	}

	/**
	 * An OutputStream that simply discards written bytes.
	 */
	private static final OutputStream NULL_OUTPUT_STREAM =
			new OutputStream()
			{
				/** Discards the specified byte. */
				@Override
				public void write(final int b)
				{
				}

				/** Discards the specified byte array. */
				@Override
				public void write(final byte[] b)
				{
					Preconditions.checkNotNull(b);
				}

				/** Discards the specified byte array. */
				@Override
				public void write(final byte[] b, final int off, final int len)
				{
					Preconditions.checkNotNull(b);
					Preconditions.checkPositionIndexes(off, off + len, b.length);
				}

				@Override
				public String toString()
				{
					return "ByteStreams.nullOutputStream()";
				}
			};
	}
