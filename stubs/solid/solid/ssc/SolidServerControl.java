// Stand-in for solidDB's solid.ssc.SolidServerControl (the in-process solidDB server control),
// which no registry serves. No solidDB server exists here: nothing is started and every start
// call answers with solidDB's "not running" status code (10).
package solid.ssc;

public class SolidServerControl {

	/** Status answered by every start call: the server is not running. */
	public static final long NOTRUNNING = 10;

	private static final SolidServerControl INSTANCE = new SolidServerControl();

	public static SolidServerControl instance() {
		return INSTANCE;
	}

	public static long startServer(String[] args, int flags) {
		return NOTRUNNING;
	}

	public static long startDisklessServer(String[] args, int flags, String license, String ini) {
		return NOTRUNNING;
	}
}
