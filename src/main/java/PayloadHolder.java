import java.util.Vector;

/**
 * Both Vector objects are discarded. data stays null until assigned.
 */
public final class PayloadHolder {
	public byte[] data;

	public PayloadHolder() {
		new Vector();
		new Vector();
	}
}
