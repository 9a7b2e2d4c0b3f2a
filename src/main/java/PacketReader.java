import java.io.IOException;

/**
 * Reads packets on its own thread for a single connection generation. It stops once that
 * generation is no longer connected.
 */
final class PacketReader implements Runnable {

	private final GameConnection connection;
	private final int generation;
	
	PacketReader(GameConnection connection, int generation) {
		this.connection = connection;
		this.generation = generation;
	}
	
	// ----------------------------------------------------------------
	
	/**
	 * Runs the network thread. Maintains the connection by listening for
	 * incoming packets and passing them to the connection's listener.
	 */
	public final void run() {
		try {
			while (connection.isConnectedGeneration(generation)) {
				
				// read packet type
				byte type = connection.input.readByte();
				// Bytes are decrypted one at a time in arrival order: type, then the length bytes,
				// then the payload.
				if (connection.encrypted) {
					type = GameConnection.decrypt(connection, type);
				}
				
				// read packet length
				int length;
				// The -32 marker is followed by the real type and a 4-byte big-endian length. For
				// example, 00 01 00 00 is 65536.
				if (type == -32) {
					// extended length packet
					type = connection.input.readByte();
					if (connection.encrypted) {
						type = GameConnection.decrypt(connection, type);
					}
					byte dataLengthByte1 = connection.input.readByte();
					byte dataLengthByte2 = connection.input.readByte();
					byte dataLengthByte3 = connection.input.readByte();
					byte dataLengthByte4 = connection.input.readByte();
					if (connection.encrypted) {
						dataLengthByte1 = GameConnection.decrypt(connection, dataLengthByte1);
						dataLengthByte2 = GameConnection.decrypt(connection, dataLengthByte2);
						dataLengthByte3 = GameConnection.decrypt(connection, dataLengthByte3);
						dataLengthByte4 = GameConnection.decrypt(connection, dataLengthByte4);
					}
					length = (dataLengthByte1 & 0xFF) << 24 | (dataLengthByte2 & 0xFF) << 16 | (dataLengthByte3 & 0xFF) << 8 | dataLengthByte4 & 0xFF;
				}
				else if (connection.encrypted) {
					// short length packet with encryption
					byte dataLengthByte1 = connection.input.readByte();
					byte dataLengthByte2 = connection.input.readByte();
					// Two-byte big-endian length, decrypted before the bytes are combined.
					length = (GameConnection.decrypt(connection, dataLengthByte1) & 0xFF) << 8 | GameConnection.decrypt(connection, dataLengthByte2) & 0xFF;
				}
				else {
					// short length packet
					length = connection.input.readUnsignedShort();
				}
				
				// sanity check
				if (length < 0 || length > 0x800000) {
					// The limit 0x800000 is 8,388,608 bytes.
					throw new IOException("Invalid packet size: " + length);
				}
				
				// read packet data
				byte[] data = new byte[length];
				
				int readCount;
				for (int offset = 0; offset < length; offset += readCount) {
					// read may return fewer bytes than asked, so this loops until the payload is
					// full. A negative count means the stream ended.
					if ((readCount = connection.input.read(data, offset, length - offset)) < 0) {
						throw new IOException("Socket closed while reading packet");
					}
					else if (readCount != 0) {
						connection.bytesReceived += readCount;
					}
				}
				
				// count the packet header
				connection.bytesReceived += 3;
				
				int bytes = GameConnection.getInstance().bytesReceived + GameConnection.getInstance().bytesSent;
				// Total traffic as text. For example, 2560 bytes gives 2560/1024 = 2 and 512*10/1024 =
				// 5, so "2.5Kb".
				connection.trafficText = new StringBuffer().append(bytes / 1024).append(".").append(bytes % 1024 * 10 / 1024).append("Kb").toString();

				// decrypt data
				if (connection.encrypted) {
					for (int i = 0; i < data.length; ++i) {
						data[i] = GameConnection.decrypt(connection, data[i]);
					}
				}
				
				// raise packet received event
				connection.onPacketReceived(generation, type);
				
				Packet packet = new Packet(type, data);
				
				// handle packet
				if (packet.type == -27) {
					// init encryption
					applyEncryptionKey(packet);
					packet.close();
				}
				else {
					try {
						if (connection.listener != null) {
							connection.listener.onPacket(packet);
						}
					}
					catch (Exception ex) {
						System.out.println("Message handler error, command=" + packet.type + ": " + ex.toString());
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex) {
			// A failure is logged only while the generation is still open. handleFailure runs on
			// every exit, including a normal loop end.
			if (connection.isOpenGeneration(generation)) {
				System.out.println("Network read failed: " + ex.toString());
			}
		}

		connection.handleFailure(generation, false);
		
	}


	/**
	 * Initializes the connection's encryption key.
	 * @param packet  the encryption initialization packet
	 * @throws IOException  if the packet has an invalid key length
	 */
	private void applyEncryptionKey(Packet packet) throws IOException {
		// Format: one length byte from 1 to 64, then the key bytes.
		int keyLength = packet.getInputStream().readUnsignedByte();
		if (keyLength <= 0 || keyLength > 64) {
			throw new IOException("Invalid encryption key length: " + keyLength);
		}
		connection.cipherKey = new byte[keyLength];
		for (int i = 0; i < keyLength; ++i) {
			connection.cipherKey[i] = packet.getInputStream().readByte();
		}
		// Chained XOR, so each byte becomes the XOR of all original bytes up to it. For example,
		// 01 02 04 becomes 01 03 07.
		for (int i = 0; i < connection.cipherKey.length - 1; ++i) {
			connection.cipherKey[i + 1] ^= connection.cipherKey[i];
		}
		// Set last, so only bytes read after this packet are decrypted.
		connection.encrypted = true;
	}

}
