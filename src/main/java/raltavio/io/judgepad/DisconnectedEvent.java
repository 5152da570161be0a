/*
 * A Runnable that calls JudgePad.doDisconnected when run.
 */
package raltavio.io.judgepad;

class DisconnectedEvent implements Runnable {
	private final JudgePad jp;

	DisconnectedEvent(JudgePad jp) {
		this.jp = jp;
	}
	
	public void run() {
		jp.doDisconnected();
	}
}
