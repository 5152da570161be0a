/*
 * Starts JudgePad in a headless emulator and acts as the judging server on a local socket. The
 * emulator starts once and is reused by later tests, while @Before starts a new JudgePad each
 * time. The await helpers check the current screen every 10 to 20 ms and give up after 10 s. Forms
 * are driven by calling their commandAction directly. connect runs the usual order of steps:
 * address, judge, accept, HELO:2, reply, stand-by. The fields jp, server, sock, in and out hold
 * one test's pad and link, and @After closes the link.
 */
package raltavio.io.judgepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Predicate;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs JudgePad in MicroEmulator's headless mode, with a fresh record store for each test, and
 * plays the judging server on 127.0.0.1:17475.
 */
public abstract class PadTestBase {
	/**
	 * Static because JUnit makes a new instance for each test, while the emulator keeps running
	 * between tests.
	 */
	private static boolean emulatorStarted;

	JudgePad jp;
	ServerSocket server;
	Socket sock;
	BufferedReader in;
	OutputStream out;

	@Before
	public void startPad() throws Exception {
		// Nothing is stored before the first start; later tests delete the stores, so each test
		// begins with no saved settings.
		if (emulatorStarted)
			MIDletBridge.getRecordStoreManager().deleteStores();
		startAgain();
	}

	/** Starts a new JudgePad as the phone does, keeping the record store. */
	void startAgain() throws Exception {
		// The old MIDlet is kept so that the loop waits for a new JudgePad, not the one that is
		// still current.
		Object old = MIDletBridge.getCurrentMIDlet();
		if (!emulatorStarted) {
			emulatorStarted = true;
			Headless.main(new String[] { "--appclassloader", "system", JudgePad.class.getName() });
		} else
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 10000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof JudgePad) || MIDletBridge.getCurrentMIDlet() == old) {
			if (System.currentTimeMillis() > end)
				fail("JudgePad did not start");
			Thread.sleep(20);
		}
		jp = (JudgePad) MIDletBridge.getCurrentMIDlet();
		// Returns only once the address form is current, so the test can call enterAddress right
		// away.
		await(d -> d instanceof IPAddrForm, "the address form");
	}

	@After
	public void exitPad() throws Exception {
		// Exits only if this pad is still current; a test that has already exited it leaves
		// nothing to close.
		if (MIDletBridge.getCurrentMIDlet() == jp)
			jp.commandAction(jp.getExitCommand(), screen());
		if (sock != null)
			sock.close();
		if (server != null)
			server.close();
	}

	Displayable screen() {
		return Display.getDisplay(jp).getCurrent();
	}

	/**
	 * Checks the screen every 10 ms; after 10 s it fails and reports the title of the last screen
	 * seen.
	 */
	Displayable await(Predicate<Displayable> wanted, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Displayable d;
		while ((d = screen()) == null || !wanted.test(d)) {
			if (System.currentTimeMillis() > end)
				fail("waited for " + what + ", screen is " + (d == null ? null : d.getTitle()));
			Thread.sleep(10);
		}
		return d;
	}

	Form await(String title) throws InterruptedException {
		return (Form) await(d -> d instanceof Form && title.equals(d.getTitle()), title);
	}

	/** True for the "Stand by" form. */
	static boolean standingBy(Displayable d) {
		// The size check keeps get(0) from failing on an empty form.
		return d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof StringItem
				&& "Stand by".equals(((StringItem) ((Form) d).get(0)).getText());
	}

	void awaitStandBy() throws InterruptedException {
		await(PadTestBase::standingBy, "the stand-by form");
	}

	void enterAddress(String address) {
		// Assumes the address form is already current and does not wait for it.
		IPAddrForm f = (IPAddrForm) screen();
		TextField field = (TextField) f.get(0);
		field.setString(address);
		f.commandAction(jp.getSelectCommand(), field);
	}

	void chooseJudge(int judge) throws InterruptedException {
		JudgeNumberForm f = (JudgeNumberForm) await(d -> d instanceof JudgeNumberForm, "the judge form");
		ChoiceGroup choice = (ChoiceGroup) f.get(0);
		// The choice index is the judge number, and index 0 is the display.
		choice.setSelectedIndex(judge, true);
		f.commandAction(jp.getSelectCommand(), choice);
	}

	void listen() throws Exception {
		server = new ServerSocket();
		// Reuse lets the port be bound again right after a close, both within a test and in the
		// next one.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 17475));
		// accept fails after 10 s instead of hanging the test.
		server.setSoTimeout(10000);
	}

	/** Takes the pad's next connection. */
	void accept() throws Exception {
		if (server == null)
			listen();
		// Closing the old link first makes in and out always belong to the newest connection.
		if (sock != null)
			sock.close();
		sock = server.accept();
		sock.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
		out = sock.getOutputStream();
	}

	/** Sets the pad up for 127.0.0.1 and the judge, and shakes hands with HELO:2. */
	void connect(int judge) throws Exception {
		enterAddress("127.0.0.1");
		chooseJudge(judge);
		accept();
		send("HELO:2");
		// A display, judge 0, sends no HELO reply.
		if (judge > 0)
			assertEquals("HELO:" + judge, receive());
		awaitStandBy();
	}

	void send(String line) throws Exception {
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/** The next line from the pad, PING left out. */
	String receive() throws Exception {
		String line;
		// Skips keep-alives; returns null once the pad has closed the link.
		while ("PING".equals(line = in.readLine()))
			;
		return line;
	}
}
