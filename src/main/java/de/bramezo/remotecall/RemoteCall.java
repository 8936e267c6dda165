/*
 * Client side of the call protocol: it opens a socket, names the server's handler, then sends each
 * call as method name, type array and parameter array and reads one result back. call derives
 * types from the argument classes, while callWithTypes takes them explicitly. The proxy from
 * createProxy routes interface methods through invoke into callWithTypes. Every call goes over the
 * one socket and stream pair and waits there for its result.
 */
package de.bramezo.remotecall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class RemoteCall implements InvocationHandler
{
	protected Socket socket;
	protected ObjectInputStream in;
	protected ObjectOutputStream out;
	private Map<Class, ParameterConverter> converters = new HashMap<Class, ParameterConverter>();

	public RemoteCall(String server, int port, String clientHandlerID) throws UnknownHostException, IOException {
		socket = new Socket(server, port);
		socket.setSoTimeout(Constants.defaultTimeout);
		// The output stream is created and flushed before the input stream because
		// ObjectInputStream's constructor blocks until it reads the peer's header; the server uses
		// the same order, so neither side waits forever.
		out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.flush();
		in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
		// The handler ID is the first thing sent; the server uses it to pick the ClientHandler for
		// this connection.
		out.writeUTF(clientHandlerID);
		out.flush();
	}

	public void registerConverter(Class clazz, ParameterConverter conv)
	{
		converters.put(clazz, conv);
	}

	/**
	 * Matches on the argument's runtime class and its superclasses, while the server matches on
	 * the declared type.
	 */
	private ParameterConverter getConverter(Object obj)
	{
		// A null parameter has no converter.
		Class cl = obj == null ? null : obj.getClass();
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

	public Object call(String method, Object... params) throws RemoteCallException
	{
		if(params == null)
			params = new Object[0];
		Class<?> types[] = new Class[params.length];
		for (int i = 0; i < params.length; i++) {
			// The server's getMethod matches these runtime classes exactly: call("m", 5) sends
			// Integer, which finds m(Integer) but not m(int) or m(Object); callWithTypes lets the
			// caller pass the declared types.
			types[i] = params[i].getClass();
		}
		return callWithTypes(method, types, params);
	}

	public Object callWithTypes(String method, Class<?> types[], Object... params) throws RemoteCallException
	{
		Object result = null;
		try
		{
			if(params == null)
				params = new Object[0];
			if(types == null)
				types = new Class[0];
			if(types.length != params.length)
				throw new RemoteCallException("Number of Parameters does not match number of types.");

			if (params.length > 0) {
				for (int i = 0; i < params.length; i++) {
					ParameterConverter conv = getConverter(params[i]);
					if(conv != null)
						params[i] = conv.toSerializeableObject(params[i]);
				}
			}
			out.writeUTF(method);
			out.writeObject(types);
			out.writeObject(params);
			// Objects sent again in a later call go in full, with the changes made since.
			out.reset();
			out.flush();
			result = in.readObject();
			// The server sends exceptions as the result value; a RemoteCallException is rethrown
			// as is, and any other Throwable becomes the cause of a new one.
			if(result instanceof Throwable)
			{
				if(result instanceof RemoteCallException)
					throw (RemoteCallException) result;
				throw new RemoteCallException("Exception on Serverside", (Throwable) result);
			}
			// The marker string means the result is streamed; the RemoteInputStream reads it from
			// this same connection, so it has to be read to its end or closed before the next
			// call.
			if(Constants.INPUTSTREAM_MARKER.equals(result))
			{
				result = new RemoteInputStream(in, out);
			}
			return result;
		} catch (RemoteCallException ex)
		{
			throw ex;
		}catch (Exception ex)
		{
			throw new RemoteCallException("", ex);
		}
	}

	public void dispose() throws IOException
	{
		out.close();
		in.close();
		socket.close();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Proxy methods are sent by name with their declared parameter types, so the server finds
		// the exact overload.
		return callWithTypes(method.getName(), method.getParameterTypes(), args);
	}

	public <T>T createProxy(Class<T> service)
	{
		@SuppressWarnings("unchecked")
		T proxy = (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, this);
		return proxy;
	}

	/**
	 * Works only on proxies from createProxy, whose invocation handler is a RemoteCall.
	 */
	public static void dispose(Object proxy) throws IOException {
		RemoteCall call = (RemoteCall) Proxy.getInvocationHandler(proxy);
		call.dispose();
	}
}
