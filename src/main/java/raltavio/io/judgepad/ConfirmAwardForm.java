/*
 * A confirmation screen that shows a message centred in a large bold font, with OK and Cancel
 * commands that JudgePad handles as the form's command listener.
 */
package raltavio.io.judgepad;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class ConfirmAwardForm extends Form {
	ConfirmAwardForm(JudgePad jp, String message) {
		super("Confirm Award");
		setCommandListener(jp);
		addCommand(jp.getOkCommand());
		addCommand(jp.getCancelCommand());
		StringItem messageItem = new StringItem(null, message);
		messageItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		messageItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
		append(messageItem);
	}
}
