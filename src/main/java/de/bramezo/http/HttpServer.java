/*
 * Runs a small HTTP server. start binds a ServerSocket and passes each accepted socket to a shared
 * queue, from which up to threadCount HttpThread workers take sockets, parse the request line and
 * headers into a Request, and write a Response. The Response is chosen by the VirtualServer list
 * that loadConfiguration reads from server.xml, so loadConfiguration must run before start for the
 * port and virtual servers to apply. The connections list is both the queue and the wait/notify
 * monitor between the accept loop and the workers.
 */
package de.bramezo.http;

import de.bramezo.log.Log;
import de.bramezo.log.rcp.LogImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpServer implements Runnable
{
	private static final Log LOG = Log.getLogger(HttpServer.class);

	/**
	 * Flag for the accept loop; stop clears it, and start binds a socket only while it is false.
	 */
	private boolean run;
	/**
	 * Workers created so far; one is added per accepted connection until threadCount is reached,
	 * and none are removed.
	 */
	private List<HttpThread> workers = new ArrayList<>();
	/**
	 * FIFO of accepted sockets waiting for a worker; also the monitor that insertIntoQueue
	 * notifies and getConnectionFromQueue waits on.
	 */
	private List<Socket> connections = new ArrayList<>();

	/**
	 * createResponse checks these from last to first, so a later virtualserver entry in the
	 * configuration takes precedence.
	 */
	private List<VirtualServer> vservers = new ArrayList<>();
	
	/**
	 * Replaced by the port attribute of the configuration root element when present.
	 */
	private int port = 9090;
	
	public static enum METHOD
	{GET, POST};
	
	/**
	 * Upper bound on worker threads, set from the threadCount attribute.
	 */
	private int threadCount = 1;
	
	private boolean createCache = false;

	/**
	 * Runs start on a new thread named HTTP Server so the caller returns at once; an IOException
	 * from binding is only logged.
	 */
	public void startAsThread()
	{
		Runnable runner = new Runnable()
		{
			public void run()
			{
				try
				{
					HttpServer.this.start();
				}
				catch (IOException ex)
				{
					LOG.error("", ex);
				}
			}
		};
		Thread t = new Thread(runner, "HTTP Server");
		t.start();
	}
	
	public void start() throws IOException
	{
		if(!run)
		{
			run = true;
			// Once the timeout is set, accept throws SocketTimeoutException after at most 100 ms,
			// so the loop rechecks run and stop takes effect within about that time.
			ServerSocket serversocket = new ServerSocket(port);
			serversocket.setSoTimeout(100);
			if(createCache)
			{
				// Created only after the socket is bound, so its own HTTP requests to localhost
				// reach this server; its constructor starts the thread.
				new CacheBuilder();
			}
			while(run)
			{
				try
				{
					Socket socket = serversocket.accept();
					if(socket != null)
					{
						insertIntoQueue(socket);
					}
				}
				catch(SocketTimeoutException e)
				{
					// Socket timeout.
					// This is done to avoid block on accept so we can finish the thread
					// when requested
				}
			}
			serversocket.close();
		}
	}
	
	public void stop()
	{
		run = false;
	}

	/**
	 * Starts a new worker while fewer than threadCount exist, then queues the socket and wakes one
	 * waiting worker. With threadCount 2, the first two connections each start a worker and later
	 * ones are only queued.
	 */
	private void insertIntoQueue(Socket socket)
	{
		synchronized(connections)
		{
			if(workers.size() < threadCount)
			{
				HttpThread thread = new HttpThread("HttpThread "+(workers.size()+1));
				thread.start();
				workers.add(thread);
			}
			connections.add(socket);
			connections.notify();
		}
	}

	protected Response createResponse(Request request, OutputStream out)
	{
		// Iterates backwards, so the last configured virtual server whose pattern matches wins; if
		// none accepts, a plain Response is used, whose default return code is 404 Not Found.
		for(int i=vservers.size()-1; i >=0; i--)
		{
			VirtualServer vserver = vservers.get(i);
			if(vserver.isAccepting(request))
			{
				return vserver.createResponse(request, out);
			}
		}
		return new Response(request, out);
	}

	/**
	 * Worker loop: takes sockets from the shared queue, serves one request per connection, then
	 * closes the socket.
	 */
	class HttpThread extends Thread
	{
		private boolean run = true;

		public HttpThread(String name)
		{
			super(name);
		}

		public void run()
		{
			super.run();
			while(run)
			{
				// Null when the wait in getConnectionFromQueue ends without a socket; the loop
				// then asks again.
				Socket socket = getConnectionFromQueue();
				if(socket != null)
				{
					try
					{
						InputStream in = socket.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						OutputStream out = socket.getOutputStream();
						Request request = parseRequest(reader);
						Response response = null;
						// A null method means no GET or POST request line was read, so nothing is
						// written before the socket is closed.
						if(request.getMethod() != null)
						{
							response = createResponse(request, out);
							// Header lines, then the blank line ending the header, then the body:
							// this order forms the HTTP message.
							response.writeHeader();
							response.finishHeader();
							response.writeContent();
						}
						out.close();
						in.close();
					}
					catch (Exception ex)
					{
						LOG.error("", ex);
					}
					finally
					{
						try
						{
							// Closed in finally, so a failed parse or handler still releases the
							// connection.
							socket.close();
						}
						catch (IOException e)
						{
							LOG.error("Could not close Socket after processing error.", e);
						}
					}
				}
			}
		}
		
		/**
		 * Reads lines until a blank line or end of stream. A line starting with GET or POST is the
		 * request line: GET /a?b=1 HTTP/1.1 gives index 3 and endIndex 6, so the path is /a?b=1
		 * and the protocol is HTTP/1.1. Any other line is split at its first colon into a header
		 * name and value.
		 */
		private Request parseRequest(BufferedReader reader) throws IOException
		{
			Request request = new Request();
			String line = reader.readLine();
			LOG.debug(line);
			while(line!=null && !"".equals(line.trim()))
			{
				line.trim();
				METHOD method = getMethod(line);
				if(method != null)
				{
					request.setMethod(method);
					int index = line.indexOf(' ');
					int endIndex = line.indexOf(' ', index+1);
					request.setRequestPath(line.substring(index + 1, endIndex));
					request.setProtocol(line.substring(endIndex+1));
				}
				else
				{
					int index = line.indexOf(':');
					// index > 0 requires a non-empty header name; a line with no colon, or one
					// starting with a colon, is only logged.
					if(index > 0)
					{
						String header = line.substring(0, index).trim();
						String value = line.substring(index + 1).trim();
						request.addHeader(header, value);
						LOG.debug(header+": "+value);
					}
					else
					{
						LOG.warn("Illegal HEADER:"+line);
					}
				}
				line = reader.readLine();
			}
			// The body is read only for POST, and only when the blank line ending the headers was
			// reached; Content-Length bounds how many bytes the ReaderInputStream yields.
			if(line != null && METHOD.POST.equals(request.getMethod()))
			{
				int length = request.getContentLength();
				if(length < 0)
				{
					throw new IOException("Invalid Content-Length: " + length);
				}
				request.setInputStream(new ReaderInputStream(reader, "utf-8", length));
			}
			else if(METHOD.GET.equals(request.getMethod()))
			{
				// We have to parse the parameter
				String path = request.getRequestPath();
				// Only the part after the first question mark is parsed into parameters; the
				// stored request path keeps the query.
				int index = path.indexOf('?');
				if(index >= 0)
				{
					parseParameter(request, path.substring(index+1));
				}
			}
			return request;
		}

		/**
		 * Splits at each ampersand and each piece at its first equals sign, URL-decoding only the
		 * value. For a=1&b=x%20y, the first index is 3, giving a=1 and lastIndex 4; with no
		 * further ampersand, index becomes 11, the length, giving b=x y and ending the loop. A
		 * piece without an equals sign is stored with a null value, and an empty string adds
		 * nothing.
		 */
		private void parseParameter(Request request, String parameterString) throws IOException
		{
			int lastIndex = 0;
			int index = 0;
			while(index != parameterString.length())
			{
				index = parameterString.indexOf('&', lastIndex+1);
				if(index < 0)
				{
					index = parameterString.length();
				}
				String parameter = parameterString.substring(lastIndex, index);
				lastIndex = index + 1;
				String value = null;
				int equalsIndex = parameter.indexOf('=');
				if(equalsIndex >= 0)
				{
					value = parameter.substring(equalsIndex + 1);
					value = URLDecoder.decode(value);
					parameter = parameter.substring(0, equalsIndex);
				}
				request.addParameter(parameter, value);
				System.out.println(parameter+": "+value);
			}
		}

		/**
		 * Matches by prefix only, so any line beginning with GET or POST counts as a request line.
		 */
		private METHOD getMethod(String line)
		{
			if(line.startsWith("GET"))
			{
				return METHOD.GET;
			}
			else if(line.startsWith("POST"))
			{
				return METHOD.POST;
			}
			return null;
		}
	}

	/**
	 * Takes the oldest queued socket. If the queue is empty, it waits for a notify and returns
	 * null, leaving the caller to retry; Object.wait requires holding the connections monitor.
	 */
	public Socket getConnectionFromQueue()
	{
		Socket socket = null;
		synchronized(connections)
		{
			if(connections.size() > 0)
			{
				socket = connections.remove(0);
			}
			else
			{
				try
				{
					connections.wait();
				}
				catch (InterruptedException ex)
				{
					LOG.error("", ex);
				}
			}
		}
		return socket;
	}
	
	/**
	 * Loads logging settings from config/log.config and server settings from server.xml in the
	 * working directory, then serves on a background thread.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			LogImpl.loadConfiguration(new File("config/log.config").toURI().toURL());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		HttpServer server = new HttpServer();
		server.loadConfiguration(new File("server.xml").toURI().toURL());
		server.startAsThread();
	}
	
	public int getThreadCount()
	{
		return threadCount;
	}

	public void setThreadCount(int threadCount)
	{
		this.threadCount = threadCount;
	}
	
	/**
	 * Copies through a 64 KiB buffer until read returns -1; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[64*1024];
		int count = in.read(buf);
		while (count >= 0)
		{
			out.write(buf, 0, count);
			count = in.read(buf);
		}
	}
	
	/**
	 * Reads the root element's threadCount and port attributes, then builds one VirtualServer per
	 * virtualserver child. Each contenthandler child is created by class name through its
	 * no-argument constructor and given its pattern regexes, its param name/value pairs and its
	 * own element. Only then is init called, so init can rely on all of them. Handlers keep
	 * configuration order, which decides which one VirtualServer tries first.
	 */
	public void loadConfiguration(URL url) throws Exception
	{
		Document doc = W3CDomUtils.read(url);
		String tmp = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "threadCount");
		if(tmp != null)
		{
			setThreadCount(Integer.parseInt(tmp));
		}
		tmp = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "port");
		if(tmp != null)
		{
			port = Integer.parseInt(tmp);
		}
		List<Node> virtualservers = W3CDomUtils.getChildsByName(doc.getFirstChild(), "virtualserver");
		for (Node node : virtualservers)
		{
			VirtualServer vserver = new VirtualServer(W3CDomUtils.getAttribute((Element) node, "pattern"));
			List<Node> chandlers = W3CDomUtils.getChildsByName(node, "contenthandler");
			for (Node n : chandlers)
			{
				@SuppressWarnings("unchecked")
				Class<ContentHandler> clazz = (Class<ContentHandler>) Class.forName(W3CDomUtils.getAttribute((Element) n, "class"));
				ContentHandler handler = clazz.newInstance();
				List<Node> patterns = W3CDomUtils.getChildsByName(n, "pattern");
				for (Node pnode : patterns)
				{
					handler.addPattern(Pattern.compile(W3CDomUtils.getAttribute((Element) pnode, "regex")));
				}
				List<Node> params = W3CDomUtils.getChildsByName(n, "param");
				for (Node pnode : params)
				{
					handler.setParameter(W3CDomUtils.getAttribute((Element) pnode, "name"), W3CDomUtils.getAttribute((Element) pnode, "value"));
				}
				handler.setConfig((Element) n);
				handler.init();
				vserver.addContentHandler(handler);
			}
			vservers.add(vserver);
		}
	}

	/**
	 * Loads server.xml and runs the accept loop on the calling thread; any failure, including one
	 * from start, is logged as a configuration error.
	 */
	@Override
	public void run()
	{
		try
		{
			loadConfiguration(new File("server.xml").toURI().toURL());
			start();
		}
		catch (Exception e)
		{
			LOG.error("Could not load main configuration file.", e);
		}
	}
	
	/**
	 * Returns a copy, so changes to the returned list do not alter the configured servers.
	 */
	public List<VirtualServer> getVirtualServers()
	{
		return new ArrayList<VirtualServer>(vservers);
	}

	/**
	 * For each handler with a baseDir parameter, walks that directory and requests every file
	 * through this server on localhost, storing the responses under cache with the same relative
	 * path.
	 */
	class CacheBuilder extends Thread
	{
		public CacheBuilder()
		{
			start();
		}
		
		@Override
		public void run()
		{
			super.run();
			for(int i=0;i<vservers.size(); i++)
			{
				VirtualServer vs = vservers.get(i);
				List<ContentHandler> handlers = vs.getContentHandlers();
				for(int x=0; x< handlers.size(); x++)
				{
					ContentHandler ch = handlers.get(x);
					String baseDir = ch.getParameter("baseDir");
					if(baseDir != null)
					{
						File dir = new File(baseDir);
						createCache(dir, new File("cache"));
					}
				}
			}
		}

		private void createCache(File dir, File file)
		{
			file.mkdirs();
			Stack<File> files = new Stack<File>();
			files.push(dir);
			while(!files.isEmpty())
			{
				File f = files.pop();
				if(f.isDirectory())
				{
					files.addAll(Arrays.asList(f.listFiles()));
				}
				else
				{
					String name = f.getAbsolutePath().substring(dir.getAbsolutePath().length());
					try
					{
						URL url = new URL("http://localhost:"+port+name);
						InputStream in = url.openStream();
						File file2 = new File("cache/"+name);
						file2.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file2);
						AbstractContentHandler.copy(in, out);
						in.close();
						out.close();
					}
					catch(Exception e)
					{
						LOG.error("", e);
					}
				}
			}
		}
	}
}
