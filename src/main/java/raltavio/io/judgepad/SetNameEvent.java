/*
 * Queued by JudgePad.setName, it passes the name to doSetName on the event thread.
 */
package raltavio.io.judgepad;

class SetNameEvent implements Runnable {

	private final JudgePad jp;

	private final String name;
	
	SetNameEvent(JudgePad jp, String name) {
		this.jp = jp;
		this.name = name;
	}

	public void run() {
		jp.doSetName(name);
	}

}
