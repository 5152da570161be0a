/*
 * A Runnable that, when run, makes the given form the current screen of the JudgePad display.
 */
package raltavio.io.judgepad;

import javax.microedition.lcdui.Form;

class ChangeFormEvent implements Runnable {
	private final Form form;
	private final JudgePad jp;

	ChangeFormEvent(JudgePad jp, Form form) {
		this.jp = jp;
		this.form = form;
	}

	public void run() {
		jp.getDisplay().setCurrent(form);
	}
}
