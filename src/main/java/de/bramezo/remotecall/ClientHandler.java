package de.bramezo.remotecall;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public interface ClientHandler {
	/**
	 * Handles the communication with the client after Socket, in and out was created. 
	 * in and output streams are closed by the server after this method is finished
	 */
	void handleClient(Socket sock, ObjectInputStream in, ObjectOutputStream out) throws IOException, RemoteCallException;
}
