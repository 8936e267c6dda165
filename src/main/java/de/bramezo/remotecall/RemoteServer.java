/*
 * Accepts connections on one thread and hands each to a worker thread that runs the ClientHandler
 * registered under the ID the client sends first. The worker closes the streams and the socket
 * when the handler returns. start launches the accept loop and stop ends it through the run flag.
 */
package de.bramezo.remotecall;

import de.bramezo.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class RemoteServer {
	private static final Log LOG = Log.getLogger(RemoteServer.class);

	private boolean run = true;
	private ServerSocket socket;
	private int port;
	private Thread serverThread;
	private Map<String, ClientHandler> handlers = new HashMap<String, ClientHandler>();

	private int clientCounter;

	public RemoteServer(int port) {
		this.port = port;
	}

	public void start() throws IOException
	{
		socket = new ServerSocket(port);
		// accept times out every second, so the loop rechecks run and stop takes effect within
		// about a second.
		socket.setSoTimeout(1000);
		serverThread = new Thread("RemoteServer") {
			@Override
			public void run()
			{
				while(run)
				{
					try {
						final Socket sock = socket.accept();
						if(sock != null)
						{
							sock.setSoTimeout(Constants.defaultTimeout);
							final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(sock.getOutputStream()));
							// Flushing the header before opening the input stream matches the
							// client's order, so neither constructor blocks waiting for the other.
							out.flush();
							final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(sock.getInputStream()));
							// The handler ID is read here on the accepting thread, before the
							// worker starts.
							final String handlerid = in.readUTF();
							// clientCounter only numbers the worker thread names.
							Thread t = new Thread("RemoteServerWorker "+clientCounter++)
							{
								@Override
								public void run() {
									ClientHandler handler = handlers.get(handlerid);
									try
									{
										handler.handleClient(sock, in, out);
										try {
											out.close();
										} catch (SocketException e) {
											//ignored
										}
										in.close();
									} catch (Exception e) {
										LOG.error("unable to handle client", e);
									} finally {
										try {
											sock.close();
										} catch (IOException e) {
											//ignored
										}
									}
								};
							};
							t.start();
						}
					} catch (SocketTimeoutException e) {
						//SocketTimeout is Ok
					} catch (Exception e) {
						LOG.warn("error while accepting connection", e);
					}
				}
			};
		};
		serverThread.start();
	}

	public void registerClientHandler(String id, ClientHandler handler)
	{
		handlers.put(id, handler);
	}

	public void stop() throws IOException
	{
		run = false;
		// Waits up to two seconds, polling every 100 ms, for the accept loop to see run is false,
		// then closes the server socket; workers already running are left alone.
		long deadline = System.currentTimeMillis()+2000;
		while(serverThread != null && serverThread.isAlive() && System.currentTimeMillis() < deadline)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				//Ignore it
			}
		}
		if(socket != null)
			socket.close();
	}
}
