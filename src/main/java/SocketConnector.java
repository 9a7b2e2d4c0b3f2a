/*
 * Connects a GameConnection for one generation number. The constructor turns the address into a
 * URL. run then opens the socket, gives the streams to the owner, starts sender and reader threads
 * and sends an acknowledgement. Each stage checks the generation with the owner, and if the owner
 * refuses, the connector stops or closes the socket. On failure the socket is closed, and after
 * half a second the owner is told, unless GameConnection.pumpActive has been set in the meantime.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Opens the socket for one GameConnection generation and starts its worker threads.
 */
final class SocketConnector implements Runnable {
	private final String url;
	private final GameConnection owner;
	private final int generation;

	SocketConnector(GameConnection owner, String address, int generation) {
		this.owner = owner;
		url = resolveAddress(address, -1);
		this.generation = generation;
	}

	// Accepts a full URL or a "prefix:host:port" string; anything else yields the default address
	private static String resolveAddress(String address, int defaultPort) {
		if (address != null && address . length() > 0) {
			if (address != null && address . indexOf("://") >= 0) {
				return address;
			}

			boolean hasPort = false;
			int firstColon;
			// The host:port form is used only if the first colon is past index 0 and a second
			// colon follows it, as in "p:host:1234".
			if (address != null && (firstColon = address.indexOf(58)) > 0 && address.indexOf(58, firstColon + 1) > firstColon) {
				hasPort = true;
			}

			if (hasPort) {
				String[] parts;
				if (address != null) {
					int count = 1;
					// Counts the colons to size the split array: three colons give four parts.
					for (int pos = 0; (pos = address.indexOf(58, pos)) != -1; pos++) {
						count++;
					}

					parts = new String[count];
					int index = 0;
					int start = 0;
					int colon;

					while ((colon = address.indexOf(58, start)) != -1) {
						parts[index++] = address.substring(start, colon);
						start = colon + 1;
					}

					parts[index] = address.substring(start);
				} else {
					parts = null;
				}

				// Only parts[1] and parts[2] are used. A port that will not parse falls back to
				// 14444.
				if (parts != null && parts.length >= 3) {
					int port = 14444;

					try {
						port = Integer.parseInt(parts[2]);
					} catch (Exception e) {
					}

					return formatAddress(parts[1], port);
				}
			}
		}

		StringBuffer buffer;
		(buffer = new StringBuffer()).append(decodeString(new int[] {116, 111, 103, 54, 132, 108}, 29, 2, true));
		buffer.append('.');
		buffer.append(decodeString(new int[] {112, 118, 121, 122, 123, 53, 123}, 29, 2, true));
		buffer.append('.');
		buffer.append(decodeString(new int[] {110, 116, 57, 114, 122, 111}, 29, 2, true));
		return formatAddress(buffer.toString(), getPort());
	}

	private static String formatAddress(String host, int port) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(decodeString(new int[] {67, 68, 50, 106, 110, 110, 111, 132}, 19, 7, true));
		buffer.append(host);
		buffer.append(':');
		buffer.append(port);
		return buffer.toString();
	}

	private static int getPort() {
		// If the decoded text is not a number, the port falls back to 14444.
		String text = decodeString(new int[] {122, 120, 121, 122, 123}, 71, 4, false);

		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return 14444;
		}
	}

	private static String decodeString(int[] codes, int key, int offset, boolean reverse) {
		char[] chars = new char[codes.length];

		for (int i = 0; i < codes.length; ++i) {
			// Subtraction binds tighter than XOR, so each char is ((code - i%5 - offset) ^ key).
			// For code c at i=6 with offset 2, that is (c-3)^key.
			chars[i] = (char) (codes[i] - i % 5 - offset ^ key);
		}

		if (!reverse) {
			return new String(chars);
		} else {
			char[] reversed = new char[chars.length];

			for (int i = 0; i < chars.length; ++i) {
				reversed[i] = chars[chars.length - 1 - i];
			}

			return new String(reversed);
		}
	}

	/**
	 * Clears pumpActive and starts the receiver before connecting, and runs at
	 * Thread.MIN_PRIORITY. A generation that is no longer open is abandoned.
	 */
	public final void run() {
		GameConnection.pumpActive = false;
		new Thread(new ReceiverTask(owner, generation)).start();
		Thread.currentThread() . setPriority(Thread.MIN_PRIORITY);
		SocketConnection connection = null;

		try {
			if (!owner.isOpenGeneration(generation)) {
				return;
			}

			connection = (SocketConnection) Connector.open(url);

			try {
				// Failure is ignored so the connection still proceeds.
				connection.setSocketOption(SocketConnection.KEEPALIVE, 1);
			} catch (Exception e) {
			}

			DataOutputStream output = connection.openDataOutputStream();
			DataInputStream input = connection.openDataInputStream();
			// If the owner rejects the connection, the socket is closed and no sender or reader is
			// started.
			if (!owner.onConnected(generation, connection, output, input)) {
				try {
					connection.close();
				} catch (Exception e) {
				}

				return;
			}

			new Thread(new SenderTask(owner, generation)) . start();
			// The reader thread is stored on the owner, so the owner holds a handle to it.
			owner.readThread = new Thread(new PacketReader(owner, generation));
			owner.readThread.start();
			owner.sendAck(generation);
			System.out . println("Connect ok");
			return;
		} catch (Exception e) {
			// Errors from close are ignored, so the failure handling below still runs.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e1) {
			}

			try {
				Thread.sleep(500L);
			} catch (InterruptedException e1) {
			}

			if (!GameConnection.pumpActive) {
				owner.handleFailure(generation, true);
			}

		}
	}
}
