/*
 * Tests start-up: the address form, the checks on the server address, and how the address and
 * judge number are stored as one "address,judge" record that a new start reads back. It also
 * covers reconnecting after a pause and resume and after a new start.
 */
package raltavio.io.judgepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, server address, judge number, settings kept. */
public class SetupTest extends PadTestBase {
	/** The settings record that the pad keeps. */
	static String stored() throws Exception {
		// Opened with create set to false, so the call throws if the pad has stored nothing yet.
		RecordStore rs = RecordStore.openRecordStore("Judge Pad", false);
		String record = new String(rs.getRecord(1), "UTF-8");
		rs.closeRecordStore();
		return record;
	}

	@Test
	public void startShowsTheAddressForm() throws Exception {
		Form f = await("Judge Pad");
		assertEquals("Server Address", f.get(0).getLabel());
		assertEquals("0.0.0.0", ((TextField) f.get(0)).getString());
	}

	@Test
	public void addressIsStoredUnlessEmptyOrWithAComma() throws Exception {
		Form f = (Form) screen();
		enterAddress("");
		enterAddress("127.0.0.1,2");
		// Gives the pad time to change screens after the two rejected addresses; the form must
		// still be current.
		Thread.sleep(200);
		assertSame(f, screen());
		enterAddress("127.0.0.1");
		await(d -> d instanceof JudgeNumberForm, "the judge form");
		// Accepting the address stores it at once, with judge 1 until a judge is chosen.
		assertEquals("127.0.0.1,1", stored());
	}

	@Test
	public void judgeIsStoredAndThePadConnects() throws Exception {
		enterAddress("127.0.0.1");
		chooseJudge(3);
		Form f = await("Judge 3");
		assertEquals("Connecting", ((Gauge) f.get(0)).getLabel());
		// The pad tries again once a second until the server listens.
		Thread.sleep(1500);
		accept();
		assertEquals("127.0.0.1,3", stored());
	}

	@Test
	public void setupAfterAResumeConnectsAgain() throws Exception {
		connect(3);
		// Pauses and resumes as the phone would, which brings back the address form.
		MIDletBridge.getMIDletAccess(jp).pauseApp();
		MIDletBridge.getMIDletAccess(jp).startApp();
		await(d -> d instanceof IPAddrForm, "the address form");
		enterAddress("127.0.0.1");
		chooseJudge(4);
		// The old link is closed before the new one opens.
		assertNull(receive());
		accept();
		send("HELO:2");
		assertEquals("HELO:4", receive());
	}

	@Test
	public void nextStartShowsTheStoredSettings() throws Exception {
		enterAddress("127.0.0.1");
		chooseJudge(5);
		await("Judge 5");
		// startAgain keeps the record store, because stores are deleted only in @Before.
		jp.commandAction(jp.getExitCommand(), screen());
		startAgain();
		assertEquals("127.0.0.1", ((TextField) ((Form) screen()).get(0)).getString());
		enterAddress("127.0.0.1");
		Form f = (Form) await(d -> d instanceof JudgeNumberForm, "the judge form");
		assertTrue(((ChoiceGroup) f.get(0)).isSelected(5));
	}
}
