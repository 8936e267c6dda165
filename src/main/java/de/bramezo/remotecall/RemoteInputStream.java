/*
 * Client view of a streamed result: read pulls one chunk object at a time from the shared
 * connection and answers each with a 0 byte, asking for the next, until the end marker arrives.
 * close answers 1 instead, so the server stops early.
 */
package de.bramezo.remotecall;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RemoteInputStream extends InputStream {
	
	private ObjectInputStream in;
	private OutputStream out;
	private byte[] buf = new byte[0];
	private int pos = 0;
	private boolean endReached = false;

	public RemoteInputStream(ObjectInputStream in, ObjectOutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public int read() throws IOException {
		throw new IOException("This method is not supported");
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(endReached)
			return -1;
		// A new chunk is fetched only once the current one is used up; each read returns at most
		// what is left of it.
		if(pos == buf.length)
		{
			try {
				buf = (byte[]) in.readObject();
				if(buf.length == Constants.INPUTSTREAM_END_MARKER.length)
				{
					if(Arrays.equals(buf, Constants.INPUTSTREAM_END_MARKER))
					{
						buf = null;
						endReached  = true;
						return -1;
					}
				}
			} catch (ClassNotFoundException e) {
				//ignored
			}
			out.write(0);
			out.flush();
			pos = 0;
		}
		int count = Math.min(len, buf.length-pos);
		System.arraycopy(buf, pos, b, off, count);
		pos+=count;
		return count;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if(!endReached)
		{
			try {
				// The server has already sent the next object and waits for an answer; it is read
				// and discarded before the stop byte goes out.
				in.readObject();
			} catch (ClassNotFoundException e) {
				//ignored
			}
			out.write(1);
			out.flush();
		}
	}
}
