/*
 * Wraps the socket steps a server needs (opening a listening socket, accepting a client, and
 * building a UTF-8 text reader and writer over a connection) so that each checked IOException
 * comes out as an UncheckedIOException with the original as its cause. Callers can then use them
 * in lambdas or in methods without throws clauses.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Outils réseau du serveur : les IOException deviennent des UncheckedIOException
 */
public class Net {

	public static ServerSocket createServer(int port) {
		try {
			return new ServerSocket(port);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Socket acceptConnection(ServerSocket s) {
		try {
			// Blocks until a client connects.
			return s.accept();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static BufferedReader connectionIn(Socket s) {
		try {
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static PrintWriter connectionOut(Socket s) {
		try {
			// Autoflush is on, so each println reaches the client at once, with no explicit flush.
			return new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
