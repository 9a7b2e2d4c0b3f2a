import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Network packet. Holds a type and either an output stream for building
 * an outgoing payload or an input stream over a received payload.
 */
public final class Packet {

	/** Packet type identifier. */
	public byte type;
	
	/** Underlying byte buffer for sent packets. */
	private ByteArrayOutputStream outBuffer = null;
	
	/** Output stream for sent packets. */
	private DataOutputStream outStream = null;
	
	/** Input buffer for received packets. */
	private ByteArrayInputStream inBuffer = null;
	
	/** Input stream for received packets. */
	private DataInputStream inStream = null;

	
	// ----------------------------------------------------------------
	
	/**
	 * Creates an empty packet.
	 */
	public Packet() {}
	
	/**
	 * Creates a packet with an output buffer for sending.
	 */
	public Packet(byte type) {
		// Only packets built this way have an output buffer.
		this.type = type;
		outBuffer = new ByteArrayOutputStream();
		outStream = new DataOutputStream(outBuffer);
	}
	
	/**
	 * Initializes a packet with incoming data from the network.
	 * @param data  the raw packet payload data
	 */
	public Packet(byte type, byte[] data) {
		this.type = type;
		inBuffer = new ByteArrayInputStream(data);
		inStream = new DataInputStream(inBuffer);

		// Every received packet is passed to ConfigKeys with its type and raw payload before any
		// reader sees it.
		ConfigKeys.parse(type, data);
	}
	
	// ----------------------------------------------------------------

	
	/**
	 * Returns a copy of the packet's data for sending across the network.
	 * @return  the packet's raw data
	 */
	public final byte[] getData() {
		// A new array on each call. On received packets outBuffer is null, so this throws
		// NullPointerException.
		return outBuffer.toByteArray();
	}
	
	
	/**
	 * @return  the packet's input stream, or null for packets being sent
	 */
	public final DataInputStream getInputStream() {
		return inStream;
	}
	
	
	/**
	 * @return  the packet's output stream, or null for received packets
	 */
	public final DataOutputStream getOutputStream() {
		return outStream;
	}
	
	
	/**
	 * Closes the packet's streams.
	 */
	public final void close() {
		// Closes whichever stream exists, and IOException is ignored.
		try {
			if (inStream != null) {
				inStream.close();
			}
			if (outStream == null) {
				return;
			}
			outStream.close();
		}
		catch(IOException e) {}
	}
}
