/*
 * Tests the pad's link to a server that PadTestBase plays on a local socket: the HELO handshake,
 * keep-alive PINGs, reconnecting, warnings and errors on bad lines, and exit. Each test drives the
 * setup screens with the base helpers, writes lines to the socket, and then waits for the screen
 * or the line the pad should produce.
 */
package raltavio.io.judgepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The link to the server and its problems. */
public class ConnectionTest extends PadTestBase {
	/**
	 * Polls like the other await helpers, up to 10 s, for an Alert with exactly this title; the
	 * cast holds because the predicate checks the type first.
	 */
	Alert awaitAlert(String title) throws InterruptedException {
		return (Alert) await(d -> d instanceof Alert && title.equals(d.getTitle()), title);
	}

	@Test
	public void heloIsAnsweredInItsCharset() throws Exception {
		enterAddress("127.0.0.1");
		chooseJudge(3);
		accept();
		// Written as raw ISO-8859-1 bytes instead of through send, which encodes UTF-8, so the ë
		// reaches the pad as a single byte after HELO:1.
		out.write("HELO:1\nJUDGE:Zo\u00eb\n".getBytes("ISO-8859-1"));
		out.flush();
		// The pad answers every HELO with its own judge number, here 3, whatever version the
		// server gave.
		assertEquals("HELO:3", receive());
		await("3 Zo\u00eb");
		send("HELO:2");
		assertEquals("HELO:3", receive());
		send("JUDGE:\u00c5sa");
		// After HELO:2 the name arrives in UTF-8 and must still show correctly, as the title of
		// the stand-by form.
		assertTrue(standingBy(await("3 \u00c5sa")));
	}

	@Test
	public void noJudgeIsADisplay() throws Exception {
		// Judge 0 makes the pad a display, and connect then skips waiting for a HELO reply.
		connect(0);
		assertEquals("Display", screen().getTitle());
		send("RESULT:1:2:7.5:8");
		assertEquals(1, await("Awards").size());
		// No HELO: the first line the server gets is the keep-alive.
		assertEquals("PING", in.readLine());
	}

	@Test
	public void quietLinkIsPingedAndClosedLinkReconnects() throws Exception {
		connect(2);
		long start = System.currentTimeMillis();
		assertEquals("PING", in.readLine());
		// A PING only comes after at least 1.5 s with nothing received.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		// The server stops listening, so the pad shows the Connecting form until it is back.
		server.close();
		send("EXIT");
		awaitAlert("Connection Closed");
		assertTrue(await("Judge 2").get(0) instanceof Gauge);
		listen();
		accept();
		send("HELO:2");
		assertEquals("HELO:2", receive());
		server.close();
		// Dropping the socket without EXIT must also show the alert and start reconnecting.
		sock.close();
		awaitAlert("Connection Closed");
		assertTrue(await("Judge 2").get(0) instanceof Gauge);
		listen();
		accept();
	}

	@Test
	public void unknownCommandIsWarnedAndTheLinkKept() throws Exception {
		connect(1);
		send("FOO");
		Alert a = awaitAlert("Connection Warning");
		assertEquals(AlertType.WARNING, a.getType());
		// The alert text is the unknown line itself, and the AWARD below shows the link still
		// works.
		assertEquals("FOO", a.getString());
		send("AWARD");
		await("Select Award");
	}

	@Test
	public void unknownVersionIsWarnedAndTheLinkDropped() throws Exception {
		enterAddress("127.0.0.1");
		chooseJudge(1);
		accept();
		awaitStandBy();
		// The server stops listening first, so the pad's reconnect after dropping the link does
		// not get accepted too early.
		server.close();
		send("HELO:7");
		Alert a = awaitAlert("Connection Closed");
		assertEquals(AlertType.WARNING, a.getType());
		assertEquals("HELO:7", a.getString());
		// A null line means the pad closed its end of the socket.
		assertNull(in.readLine());
		listen();
		accept();
	}

	@Test
	public void overlongLineIsAnErrorAndItsRestALine() throws Exception {
		connect(1);
		StringBuilder line = new StringBuilder();
		// Makes 256 characters with no newline before PING, so the pad sees a 260-character line.
		for (int i = 0; i < 256; i++)
			line.append('x');
		send(line + "PING");
		Alert a = awaitAlert("Connection Error");
		assertEquals(AlertType.ERROR, a.getType());
		assertTrue(a.getString().contains("too long message from server"));
		// The 200 ms pause gives the trailing PING time to be handled, and the error alert must
		// still be on screen afterwards.
		Thread.sleep(200);
		assertTrue(screen() == a);
	}

	@Test
	public void failureStartsANewConnection() throws Exception {
		connect(4);
		send("DIVE:Ann:Club:105B");
		// A DIVE with only three fields makes the pad drop the link, and the accept below shows it
		// reconnects.
		assertNull(in.readLine());
		accept();
		send("HELO:2");
		assertEquals("HELO:4", receive());
	}

	@Test
	public void exitClosesTheLinkAndEndsTheIOThread() throws Exception {
		connect(1);
		Displayable d = screen();
		jp.commandAction(jp.getExitCommand(), d);
		assertNull(in.readLine());
		// No IO thread may outlive the exit.
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t instanceof IO);
		assertFalse(MIDletBridge.getCurrentMIDlet() == jp);
	}
}
