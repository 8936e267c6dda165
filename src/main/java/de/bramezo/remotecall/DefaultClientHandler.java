/*
 * Serves one client connection by reading method calls off the object stream, invoking them by
 * reflection on a target object and writing back each result. handleClient loops: it reads a
 * method name, a parameter type array and a parameter array, checks the method against the allowed
 * set, converts parameters through registered converters, and invokes. It then sends back the
 * return value, the thrown exception, or a returned InputStream in chunks via handleStream.
 * Target, callable interfaces, converters and the reset-after name are read on every pass of that
 * loop.
 */
package de.bramezo.remotecall;

import de.bramezo.log.Log;
import de.bramezo.util.Utilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class DefaultClientHandler implements ClientHandler {
	private static final Log LOG = Log.getLogger(DefaultClientHandler.class);

	/**
	 * The classes a call may carry: the program's own, and the values and collections of the JDK.
	 */
	private static final ObjectInputFilter CALL_FILTER = ObjectInputFilter.Config.createFilter("de.bramezo.**;java.lang.*;java.util.*;java.sql.*;java.math.*;!*");

	/**
	 * Defaults to the handler itself; checkMethodAllowed then rejects methods declared by this
	 * class or its supertypes, so a subclass exposes only its own methods.
	 */
	private Object target = this;
	/**
	 * Name of a method after whose call the output stream is reset a second time.
	 */
	private String resetAfterMethod = null;
	private Map<Class, ParameterConverter> converters = new HashMap<Class, ParameterConverter>();
	/**
	 * When set, only methods declared directly in one of these interfaces may be called; null
	 * falls back to the check on the target's declaring class.
	 */
	private Class<?>[] callableInterfaces;

	public DefaultClientHandler()
	{
	}

	public DefaultClientHandler(Object target)
	{
		this.target = target;
	}

	public void registerConverter(Class clazz, ParameterConverter conv)
	{
		converters.put(clazz, conv);
	}

	/**
	 * Walks from the declared type up its superclass chain and returns the first registered
	 * converter; e.g. IOException checks IOException, Exception, then Throwable. Interfaces have
	 * no superclass, so they match only exactly.
	 */
	private ParameterConverter getConverter(Class type)
	{
		Class cl = type;
		ParameterConverter conv = null;
		while(cl != null && conv == null)
		{
			conv = converters.get(cl);
			//Stop at Throwable, so a converter registered for Throwable is used for all Exceptions
			if(cl != Throwable.class)
				cl = cl.getSuperclass();
			else
				break;
		}
		return conv;
	}

	@Override
	public void handleClient(Socket sock, ObjectInputStream in, ObjectOutputStream out) throws IOException, RemoteCallException {
		// Installed before any call is read, so the filter applies to every type array and
		// parameter array of the connection.
		in.setObjectInputFilter(CALL_FILTER);
		// One call per pass until the socket closes or a side is shut down; a client that closes
		// its stream between calls ends the loop through EOFException instead.
		while(!sock.isClosed() && !sock.isInputShutdown() && !sock.isOutputShutdown())
		{
			Object ret = null;

			String smethod = null;
			try {
				smethod = in.readUTF();

				// Types travel next to the values because getMethod needs exact parameter types
				// and null values carry none.
				Class<?>[] types = (Class[]) in.readObject();
				Object params[] = (Object[]) in.readObject();
				// Checked before lookup and invoke, so a rejected name is never invoked; its
				// IllegalArgumentException goes back to the client as a RemoteCallException.
				checkMethodAllowed(smethod,types);
				Method method = target.getClass().getMethod(smethod, types);
				for (int i = 0; i < params.length; i++) {
					// Converters are chosen by the declared parameter type, not by the value's
					// class.
					ParameterConverter conv = getConverter(types[i]);
					if(conv != null)
						params[i] = conv.fromSerializeableObject(params[i]);
				}
				ret = method.invoke(target, params);
			} catch (EOFException ex)
			{
				// The client closed its stream between calls: leave the loop without sending
				// anything.
				break;
			} catch (InvocationTargetException ex)
			{
				// Every exception of the target goes back; the client wraps all but RemoteCallException.
				ret = ex.getTargetException();
				LOG.warn("", ex);
			} catch (Exception ex)
			{
				// Failures in reading, checking, lookup or conversion reach the client only as a
				// RemoteCallException carrying the message text.
				LOG.warn("", ex);
				ret = new RemoteCallException("Exception while calling remote method. For details see server log: "+ex.getLocalizedMessage());
			}
			// A returned InputStream is sent as chunks rather than as one serialized object.
			if(ret instanceof InputStream)
				handleStream(in, out, (InputStream) ret);
			else
				out.writeObject(ret);
			try{
				out.flush();
				// Reset clears the handle table so the next result is written in full, not as a
				// back-reference to an object sent earlier.
				out.reset();
			} catch (SocketException e)
			{
				//ignore reset not possible
			}
			if(Utilities.equals(resetAfterMethod, smethod))
				out.reset();
		}
		LOG.debug("Client Handled: "+sock);
	}

	/**
	 * Sends the marker string, then chunks of up to 65536 bytes, each followed by a wait for one
	 * acknowledgement byte; 0 asks for more and anything else stops. The end marker follows only
	 * when the stream ran out without a stop.
	 */
	private void handleStream(ObjectInputStream in, ObjectOutputStream out, InputStream returnedStream) throws IOException
	{
		int count;
		out.writeObject(Constants.INPUTSTREAM_MARKER);
		byte[] buf = new byte[65536];
		count=returnedStream.read(buf);
		int retCode = 0;
		while(count >= 0)
		{
			if(count > 0)
			{
				// The receiver takes the array length as the chunk size, so a partial read goes as
				// a trimmed copy; e.g. 1000 bytes read send a 1000-byte array.
				if(count < buf.length)
				{
					byte[] b = new byte[count];
					System.arraycopy(buf, 0, b, 0, count);
					out.writeObject(b);
				}else
					out.writeObject(buf);
				out.flush();
				// Without this reset the reused buf would be written as a back-reference, and the
				// client would see the first chunk's contents again.
				out.reset();
				// Blocks for the client's answer; -1 at end of input is nonzero and stops the
				// transfer too.
				retCode = in.read();
				if(retCode != 0)
				{
					break;
				}
			}
			count=returnedStream.read(buf);
		}
		returnedStream.close();
		if(retCode == 0)
		{
			out.writeObject(Constants.INPUTSTREAM_END_MARKER);
			out.flush();
		}
	}

	/**
	 * Without callableInterfaces, rejects any method whose declaring class is DefaultClientHandler
	 * or one of its supertypes, so e.g. getClass or wait cannot be called remotely.
	 */
	private void checkMethodAllowed(String smethod, Class<?>[] types) throws NoSuchMethodException, SecurityException {
		if(callableInterfaces != null)
		{
			boolean callable = false;
			for (Class<?> clazz : callableInterfaces) {
				Method m = null;
				try {
					// getDeclaredMethod finds only methods declared in that interface itself, not
					// those inherited from interfaces it extends.
					m = clazz.getDeclaredMethod(smethod, types);
				} catch (NoSuchMethodException e) {
					//not declared in this interface, try the next one
				}
				if(m != null)
				{
					callable = true;
					break;
				}
			}
			if(!callable)
				throw new IllegalArgumentException("The method '"+smethod+"' cannot be called in this Object, because non"
					+"of the defined interfaces has such an method.");
		}
		//Without interfaces, the methods of the target's own classes are callable, not those of the handler or of Object
		else if(target.getClass().getMethod(smethod, types).getDeclaringClass().isAssignableFrom(DefaultClientHandler.class))
			throw new IllegalArgumentException("The method '"+smethod+"' cannot be called in this Object, because it is not"
				+" declared by the target's own classes.");
	}

	public void setTarget(Object target)
	{
		this.target = target;
	}

	/**
	 * Restricts calls to the methods these interfaces declare, matched by name and exact parameter
	 * types.
	 */
	public void setTarget(Object target, Class<?>... callableInterfaces)
	{
		this.target = target;
		this.callableInterfaces = callableInterfaces;
	}

	public String getResetAfterMethod() {
		return resetAfterMethod;
	}

	public void setResetAfterMethod(String resetAfterMethod) {
		this.resetAfterMethod = resetAfterMethod;
	}
}
