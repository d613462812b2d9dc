// Plain stand-in for the handheld's barcode scanner of the vendor SDK (a device, not rebuilt here).
package android.device;

/**
 * With no scanning head, a decode reads nothing: the scanner's result broadcast
 * ("urovo.rcv.message") never comes from here.
 */
public class ScanManager {

	private boolean open;

	public boolean openScanner() {
		open = true;
		return true;
	}

	public void switchOutputMode(int mode) {
	}

	public boolean startDecode() {
		return open;
	}

	public boolean stopDecode() {
		return open;
	}
}
