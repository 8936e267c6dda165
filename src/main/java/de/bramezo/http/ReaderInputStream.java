package de.bramezo.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Encodes the characters of a reader in the given charset and ends after length bytes, so reading
 * a request body does not block on the open connection.
 */
public class ReaderInputStream extends InputStream
{
	private Reader reader;
	private String charset;
	private int remaining;
	private byte[] buf = new byte[0];
	private int pos = 0;

	public ReaderInputStream(Reader reader, String charset, int length)
	{
		this.reader = reader;
		this.charset = charset;
		this.remaining = length;
	}

	@Override
	public int read() throws IOException
	{
		if(remaining <= 0)
		{
			return -1;
		}
		if(pos == buf.length)
		{
			int c = reader.read();
			if(c < 0)
			{
				return -1;
			}
			StringBuilder chars = new StringBuilder().append((char) c);
			if(Character.isHighSurrogate((char) c))
			{
				c = reader.read();
				if(c >= 0)
				{
					chars.append((char) c);
				}
			}
			buf = chars.toString().getBytes(charset);
			pos = 0;
		}
		remaining--;
		return buf[pos++] & 0xff;
	}
}
