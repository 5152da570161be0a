/*
 * A Runnable that carries an I/O problem and its severity to JudgePad: WARN passes only the
 * message, while ERROR and FAILURE pass the whole throwable.
 */
package raltavio.io.judgepad;

class IOProblemEvent implements Runnable {
	final static int WARN = 0;
	final static int ERROR = 1;
	final static int FAILURE = 2;

	private final JudgePad jp;
	private final Throwable ex;
	private final int type;

	IOProblemEvent(JudgePad jp, int type, Throwable ex) {
		this.jp = jp;
		this.type = type;
		this.ex = ex;
	}
	
	public void run() {
		if (type == WARN)
			jp.doIOWarn(ex.getMessage());
		else if (type == ERROR)
			jp.doIOError(ex);
		else if (type == FAILURE)
			jp.doIOFailure(ex);
	}
}
