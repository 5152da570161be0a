/*
 * Tests how the pad shows dives from the server, lets the judge pick and confirm an award, returns
 * to stand-by, and shows results. Each dive opens a new form titled "Next Dive", so nextDive waits
 * for one that is not the form shown before, and text reads a form's items by their labels.
 */
package raltavio.io.judgepad;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Dives, awards and results. */
public class JudgingTest extends PadTestBase {
	/** The text of the form's item with that label. */
	static String text(Form f, String label) {
		// Returns the first item with a matching label; items without a label never match, because
		// equals(null) is false.
		for (int i = 0; i < f.size(); i++)
			if (label.equals(f.get(i).getLabel()))
				return ((StringItem) f.get(i)).getText();
		// Returns null when no item has the label, so an assertion fails and shows the missing
		// label.
		return null;
	}

	/** Waits for a "Next Dive" form other than the one shown before. */
	Form nextDive(Form before) throws InterruptedException {
		// The check compares by identity, so a new form with the same title counts as the next
		// dive.
		return (Form) await(d -> d != before && "Next Dive".equals(d.getTitle()), "the next dive");
	}

	@Test
	public void divesAreShown() throws Exception {
		connect(3);
		// The fields are name, team, dive, height, position and round; the position 4 is put in
		// front of the name, giving "4 Ann Lee".
		send("DIVE:Ann Lee:Club:105B:3 m:4:2");
		Form f = await("Next Dive");
		assertEquals("4 Ann Lee", text(f, "Diver"));
		assertEquals("Club", text(f, "Team"));
		assertEquals("2", text(f, "Round"));
		assertEquals("105B", text(f, "Dive"));
		assertEquals("3 m", text(f, "Height"));
		// With only four fields there is no position prefix, and Round is empty.
		send("DIVE:Bo:Team:5231D:10");
		Form g = nextDive(f);
		assertEquals("Bo", text(g, "Diver"));
		assertEquals("", text(g, "Round"));
		// SDIVE shows its two numbers as "3 / 4" in the Dive field.
		send("SDIVE:Cy:Team:3:4:5:5");
		Form h = nextDive(g);
		assertEquals("3 / 4", text(h, "Dive"));
		assertEquals("5", text(h, "Height"));
		// The position may come without the round.
		send("DIVE:Di:Team:101A:1:7");
		Form i = nextDive(h);
		assertEquals("7 Di", text(i, "Diver"));
		// Here the seventh field, 8, becomes the position shown in front of the name.
		send("SDIVE:Ed:Team:3:3:5:5:8");
		Form j = nextDive(i);
		assertEquals("8 Ed", text(j, "Diver"));
	}

	@Test
	public void awardIsConfirmedAndSent() throws Exception {
		connect(3);
		send("AWARD");
		Form f = await("Select Award");
		// There are 21 awards, from 0.0 to 10 in steps of 0.5, so item 15 is 15 × 0.5 = 7.5.
		assertEquals(21, f.size());
		assertEquals("0.0", ((StringItem) f.get(0)).getText());
		assertEquals("10", ((StringItem) f.get(20)).getText());
		jp.commandAction(jp.getSelectCommand(), f.get(15));
		Form confirm = await("Confirm Award");
		assertEquals("7.5", ((StringItem) confirm.get(0)).getText());
		jp.commandAction(jp.getCancelCommand(), confirm);
		await("Select Award");
		jp.commandAction(jp.getSelectCommand(), f.get(15));
		jp.commandAction(jp.getOkCommand(), await("Confirm Award"));
		// The award is sent as the judge number and the item index, 15, not as the value 7.5.
		assertEquals("AWARD:3:15", receive());
		awaitStandBy();
	}

	@Test
	public void stopAndClearReturnToStandBy() throws Exception {
		connect(3);
		send("AWARD");
		await("Select Award");
		send("STOP");
		awaitStandBy();
		send("AWARD");
		await("Select Award");
		send("CLEAR");
		awaitStandBy();
	}

	@Test
	public void resultsShowThisJudgesAward() throws Exception {
		connect(2);
		// For judge 2 the second of the three awards, 7, is the judge's own award.
		send("RESULT:12:3:6.5:7:7.5");
		Form f = await("Awards");
		assertEquals("6.5 7 7.5", text(f, "Awards"));
		assertEquals("7", text(f, "Your Award"));
	}
}
