/*
 * A screen with a text field for the server address; selecting the field hands the typed value to
 * JudgePad, and Exit goes to JudgePad as the form's command listener.
 */
package raltavio.io.judgepad;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public class IPAddrForm extends Form implements ItemCommandListener {
	private final JudgePad jp;
	private final TextField ipField;

	IPAddrForm(JudgePad jp, String curval) {
		super("Judge Pad");
		this.jp = jp;
		setCommandListener(jp);
		addCommand(jp.getExitCommand());
		ipField = new TextField("Server Address", curval, 60, TextField.NON_PREDICTIVE);
		ipField.setItemCommandListener(this);
		ipField.addCommand(jp.getSelectCommand());
		append(ipField);
	}
	public void commandAction(Command c, Item item) {
		if (item == ipField) {
			String val = ipField.getString();
			// Empty input and any value containing a comma are ignored, which leaves the stored
			// address unchanged.
			if (val.length() > 0 && val.indexOf(',') == -1)
				jp.setServerAddress(val);
		}
	}
}
