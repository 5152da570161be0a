/*
 * A button item that holds one award value and sends its default select command to the given item
 * listener.
 */
package raltavio.io.judgepad;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public class AwardItem extends StringItem {
	final int award;

	AwardItem(String label, int award, ItemCommandListener ic, Command select) {
		super(null, label, Item.BUTTON);
		setItemCommandListener(ic);
		setDefaultCommand(select);
		this.award = award;
		setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
		// This runs after setFont so the enlarged size is based on the large font; for example, 40
		// by 30 becomes 60 by 40.
		setPreferredSize(getPreferredWidth() * 3 / 2, getPreferredHeight() * 4 / 3);
	}
}
