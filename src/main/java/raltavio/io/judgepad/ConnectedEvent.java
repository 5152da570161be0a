/*
 * A Runnable that calls JudgePad.doConnected when run.
 */
package raltavio.io.judgepad;

class ConnectedEvent implements Runnable {
	private final JudgePad jp;

	ConnectedEvent(JudgePad jp) {
		this.jp = jp;
	}
	
	public void run() {
		jp.doConnected();
	}
}
