/**
 * Both ItemList objects are discarded. data stays null until assigned.
 */
public final class PayloadHolder {
	public byte[] data;

	public PayloadHolder() {
		new ItemList();
		new ItemList();
	}
}
