/*
 * A screen where the judge number is picked from an exclusive list. Choosing Select passes the
 * chosen position to JudgePad, and Exit is handled by JudgePad as the form's command listener.
 */
package raltavio.io.judgepad;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class JudgeNumberForm extends Form implements ItemCommandListener {
	private final JudgePad jp;
	private final ChoiceGroup jnumChoice;

	JudgeNumberForm(JudgePad jp, int judgeNumber) {
		super("Judge Pad");
		this.jp = jp;
		setCommandListener(jp);
		addCommand(jp.getExitCommand());
		jnumChoice = new ChoiceGroup("Select Judge",
													ChoiceGroup.EXCLUSIVE);
		jnumChoice.setItemCommandListener(this);
		jnumChoice.setDefaultCommand(jp.getSelectCommand());
		jnumChoice.addCommand(jp.getSelectCommand());
		// List positions match judge numbers: index 0 means no judge and index n means judge n, so
		// the selected index is used directly as the number.
		jnumChoice.append("No Judge", null);
		jnumChoice.append("1", null);
		jnumChoice.append("2", null);
		jnumChoice.append("3", null);
		jnumChoice.append("4", null);
		jnumChoice.append("5", null);
		jnumChoice.append("6", null);
		jnumChoice.append("7", null);
		jnumChoice.append("8", null);
		jnumChoice.append("9", null);
		jnumChoice.append("10", null);
		jnumChoice.append("11", null);
		// judgeNumber must be between 0 and 11 because it is used as a list position, and values
		// outside that range make setSelectedIndex throw.
		jnumChoice.setSelectedIndex(judgeNumber, true);
		append(jnumChoice);
	}
	public void commandAction(Command c, Item item) {
		if (item == jnumChoice) {
			jp.setJudgeNumber(jnumChoice.getSelectedIndex());
		}
	}
}
