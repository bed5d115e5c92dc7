package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the phone operator's billing service, which is not part of this game and is
 * not rebuilt here. It keeps the requests it is sent and answers every purchase as unpaid.
 * Only a test may set the answer (answerPaid).
 */
public final class Bootstrap {
	static MIDlet midlet;
	/** the last purchase asked for: its id, then its arguments */
	static int[] lastRequest;
	static boolean answerPaid = false;

	private Bootstrap() {}

	public static void init(MIDlet m) {
		midlet = m;
	}

	/** asks for purchase id; true if it was paid */
	public static boolean purchase(int id, int[] args) {
		lastRequest = new int[args.length + 1];
		lastRequest[0] = id;
		System.arraycopy(args, 0, lastRequest, 1, args.length);
		return answerPaid;
	}
}
