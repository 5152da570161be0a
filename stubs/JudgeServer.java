/*
 * Stand-in for the competition's judging server, which is not part of Judge Pad: for runs by
 * hand only. Run with `java stubs/JudgeServer.java`. It listens on port 17475, sends HELO:2 to
 * each pad that connects, sends each line typed on standard input to every connected pad, and
 * prints each line a pad sends (but PING) with the pad's address. No scoring.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JudgeServer {
	private static final List<Socket> pads = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(17475);
		System.out.println("listening on port 17475");
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket pad = server.accept();
					send(pad, "HELO:2");
					pads.add(pad);
					System.out.println(pad.getInetAddress().getHostAddress() + " connected");
					new Thread(() -> listen(pad)).start();
				} catch (Exception ex) {
					System.out.println("accept failed: " + ex);
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = stdin.readLine()) != null; )
			for (Socket pad : pads)
				send(pad, line);
		System.exit(0);
	}

	private static void listen(Socket pad) {
		String from = pad.getInetAddress().getHostAddress();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(pad.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; )
				if (!line.equals("PING"))
					System.out.println(from + ": " + line);
		} catch (Exception ex) {
		}
		pads.remove(pad);
		System.out.println(from + " disconnected");
	}

	private static void send(Socket pad, String line) {
		try {
			OutputStream out = pad.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (Exception ex) {
			pads.remove(pad);
		}
	}
}
