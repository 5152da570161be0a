/*
 * A background thread keeps a line-based text connection to the scoring server on port 17475,
 * retrying every second until close() is called. Incoming lines are collected in a fixed buffer,
 * decoded with the charset chosen by the server's HELO version, and dispatched by process() to
 * JudgePad. Two silent seconds trigger a PING. Other threads act only through sendAward(), which
 * raises a flag that the loop checks between reads, and close(), which sets exit and closes the
 * socket. Both of these synchronize with closeSocket over the shared sock field.
 */
package raltavio.io.judgepad;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class IO extends Thread {
	private final JudgePad judgepad;
	private volatile boolean exit;	// Treated as constant by IO thread
	/**
	 * This is set by sendAward on another thread and cleared by the IO loop after the award is
	 * written; it is volatile so that the polling in read sees the change.
	 */
	private volatile boolean send;
	private SocketConnection sock = null;
	private final byte[] inbuf = new byte[256];
	private int inbufPos = 0;
	/**
	 * Both decoding and encoding use this charset; a HELO line with version 1 keeps ISO-8859-1 and
	 * version 2 switches it to UTF-8.
	 */
	private String charset = "ISO-8859-1";

	IO(JudgePad host) { judgepad = host; }
	
	private static final int READ_CLOSED = 0;
	private static final int READ_INPUT = 1;
	private static final int READ_SEND = 2;
	private static final int READ_TIMEOUT = 3;

	/**
	 * Polls up to four times at half-second intervals for data, then reads bytes into inbuf up to
	 * a newline, which is not stored. It returns READ_SEND as soon as a send is requested while
	 * idle, and READ_TIMEOUT after about two seconds of silence.
	 */
	private int read(InputStream in) throws IOException {
		int timeout = 0;
		while (!send && !exit && in.available() <= 0) {
			if (timeout == 4)
				return READ_TIMEOUT;
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex)
			{}
			++timeout;
		}
		if (send)
			return READ_SEND;
		while (!exit) {
			// A line longer than 256 bytes is reported and the buffer restarts, so only the tail
			// of that line survives.
			if (inbufPos == inbuf.length) {
				judgepad.ioError(new IOException("too long message from server"));
				inbufPos = 0;
			}
			int ch = in.read();
			if (ch == -1)
				return READ_CLOSED;
			if (ch == '\n')
				return READ_INPUT;
			inbuf[inbufPos++] = (byte)ch;
		}
		return READ_CLOSED;
	}
	
	public void run() {
		SocketConnection sock = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			while (!exit) {
				sock = null;
				// The address is fetched again on every reconnect, so a changed server address
				// takes effect with the next connection.
				String url = new StringBuffer().append("socket://").append(judgepad.getServerAddress()).append(":").append(17475).toString();
				while (!exit && sock == null) {
					try {
						sock = (SocketConnection)Connector.open(url, Connector.READ_WRITE, /*timeouts =*/true);
					} catch (IOException ex) {
						try {
							// Waits one second before the next attempt, repeating until a
							// connection opens or exit is set.
							Thread.sleep(1000);
						} catch (InterruptedException iex)
						{}
					}
				}
				if (sock != null) {
					// Lets closeSocket() reach the open connection
					synchronized (this) {
						this.sock = sock;
					}
					// A DELAY of 0 turns off write batching so that short lines go out at once.
					sock.setSocketOption(SocketConnection.DELAY, 0);
					judgepad.connected();
					in = sock.openInputStream();
					out = sock.openOutputStream();
					boolean disc = false;
					while (!exit && !disc) {
						// A pending award is written before any further read, and a failed write
						// ends this connection.
						if (send) {
							disc = doSendAward(out);
							send = false;
							continue;
						}
						// The position is reset here so that each read starts a fresh line.
						inbufPos = 0;
						int status;
						try {
							status = read(in);
						} catch (IOException ex) {
							status = READ_CLOSED;
						}
						if (status == READ_INPUT) {
							String msg = new String(inbuf, 0, inbufPos, charset);
							disc = process(msg, out);
						} else if (status == READ_CLOSED) {
							disc = true;
						} else if (status == READ_TIMEOUT) {
							// Two idle seconds produce a PING, so a dead link shows up as a failed
							// write.
							disc = send(out, "PING\n");
						}
					}
					if (sock != null) {
						judgepad.disconnected();
						// The connection is held open until its streams are closed too.
						in.close();
						out.close();
						closeSocket();
					}
				}
			}
		} catch (Throwable ex) {
			// Any unexpected error ends the thread for good; the streams and socket are closed and
			// JudgePad is told, unless close() caused it, so that no new IO thread outlives an exit.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (sock != null)
					sock.close();
			} catch (Throwable ex0) 
			{}
			if (!exit)
				judgepad.ioFail(ex);
		}
	}

	/**
	 * Closes whichever socket is published in the field and then clears it, so a later call from
	 * close() or from the IO loop does nothing.
	 */
	private synchronized void closeSocket() {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException ex) {
				judgepad.ioError(ex);
			}
			sock = null;
		}
	}

	/**
	 * Callable from another thread: the exit flag stops both loops and closing the socket ends the
	 * current connection.
	 */
	synchronized void close() {
		exit = true;
		closeSocket();
	}

	synchronized void sendAward() {
		send = true;
	}

	/**
	 * Splits at every colon and keeps empty pieces; for example, "DIVE:a::b" gives DIVE, a, an
	 * empty string and b, while text with no colon becomes a single piece.
	 */
	private String[] split(String str) {
		String[] result = new String[0];
		while (str != null) {
			String val;
			int colon = str.indexOf(':');
			if (colon == -1) {
				val = str;
				str = null;
			} else {
				val = str.substring(0, colon);
				str = str.substring(colon + 1);
			}
			String[] nres = new String[result.length + 1];
			System.arraycopy(result, 0, nres, 0, result.length);
			nres[nres.length - 1] = val;
			result = nres;
		}
		return result;
	}

	/**
	 * Handles one received line and returns true when the connection should be dropped: on EXIT,
	 * on an unsupported HELO version, or when a reply fails to send.
	 */
	private boolean process(String msg, OutputStream out) throws IOException {
		if (msg.startsWith("HELO:")) {
			int protv;
			try {
				protv = Integer.parseInt(msg.substring(5));
			} catch (NumberFormatException ex) {
				protv = 0;
			}
			if (protv == 1)
				charset = "ISO-8859-1";
			else if (protv == 2)
				charset = "UTF-8";
			else {
				judgepad.ioWarnUnsupportedVersion(msg);
				return true;
			}
			// The HELO reply is sent only when a judge is chosen, because 0 means no judge.
			if (judgepad.getJudgeNumber() > 0)
				return send(out, new StringBuffer().append("HELO:").
						append(judgepad.getJudgeNumber()).
						append("\n").toString());
		} else if (msg.equals("EXIT")) {
			return true;
		} else if (msg.equals("CLEAR"))
			judgepad.clear();
		else if (msg.equals("AWARD"))
			judgepad.startAward();
		else if (msg.equals("STOP"))
			judgepad.stopAward();
		else if (msg.startsWith("JUDGE:"))
			judgepad.setName(msg.substring(6));
		else if (msg.startsWith("DIVE:")) {
			// Fields 1 to 4 are passed on as they are, and the optional fields 5 and 6 become the
			// last two arguments, or null when absent.
			String[] info = split(msg);
			String[] posAndRound;
			if (info.length > 5)
				posAndRound = new String[] { info[5], info.length > 6 ? info[6] : null };
			else
				posAndRound = new String[] { null, null };
			judgepad.showDive(info[1], info[2], info[3], info[4], posAndRound[0], posAndRound[1]);
		} else if (msg.startsWith("SDIVE:")) {
			String[] info = split(msg);
			String dive = info[3];
			String otherDive = info[4];
			String height = info[5];
			String otherHeight = info[6];
			// Differing pair values are joined; for example, 105B and 107B give "105B / 107B", and
			// equal values appear once.
			if (!dive.equals(otherDive))
				dive = new StringBuffer(dive).
					append(" / ").
					append(otherDive).toString();
			if (!height.equals(otherHeight))
				height = new StringBuffer(height).
					append(" / ").
					append(otherHeight).toString();
			String[] posAndRound;
			if (info.length > 7)
				posAndRound = new String[] { info[7], info.length > 8 ? info[8] : null };
			else
				posAndRound = new String[] { null, null };
			judgepad.showDive(info[1], info[2], dive, height, posAndRound[0], posAndRound[1]);
		} else if (msg.startsWith("RESULT:"))
			judgepad.showResults(split(msg.substring(7)));
		else if (msg.equals("PING"))
			;
		else
			judgepad.ioWarnUnsupportedCommand(msg);
		return false;
	}
	/**
	 * The judge number and award are read at send time; for example, judge 3 with award 7 sends
	 * "AWARD:3:7".
	 */
	private boolean doSendAward(OutputStream out) throws IOException {
		int judge = judgepad.getJudgeNumber();
		int award = judgepad.getAward();
		return send(out, new StringBuffer().
					append("AWARD:").
					append(judge).
					append(":").
					append(award).
					append("\n").
					toString());
	}
	/**
	 * A write failure is reported to JudgePad and returns true so the caller drops the connection,
	 * but an encoding failure from getBytes still propagates.
	 */
	private boolean send(OutputStream out, String msg) throws IOException {
		byte[] buf = msg.getBytes(charset);
		try {
			out.write(buf);
			out.flush();
		} catch (IOException ex) {
			judgepad.ioError(ex);
			return true;
		}
		return false;
	}
}
