package pump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the air-bed pump's Wi-Fi module (a device, not rebuilt here). It listens on TCP
 * port 8899 on every address, so on any loopback address, streams its status as
 * "DA0:" + 24 hex digits every second, and answers the "CMD:" lines the app sends.
 * Status bytes: flag0, flag1 (low nibble: a memory run, 1 left, 2 right), flag2, max pressure,
 * pressures A-D, memories A-D. Channels 0-3 are A-D; L is A and B, R is C and D.
 * Run alone: java stubs/pump/PumpStandIn.java [device name]
 */
public class PumpStandIn implements AutoCloseable {
	public static final int PORT = 8899;
	static final int STEP = 3;

	public final String name;
	public final List<String> received = new CopyOnWriteArrayList<>();
	final int[] press = {30, 24, 36, 12};
	final int[] memory = {20, 20, 20, 20};
	int max = 60;
	int flag1 = 0;
	/** False makes the module take the save commands without answering or restarting. */
	public volatile boolean answersSave = true;
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;

	public PumpStandIn(String name) throws IOException {
		this.name = name;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(PORT));
		Thread accept = new Thread(this::acceptLoop, "pump-accept");
		accept.setDaemon(true);
		accept.start();
		Thread status = new Thread(this::statusLoop, "pump-status");
		status.setDaemon(true);
		status.start();
	}

	public static void main(String[] args) throws Exception {
		PumpStandIn pump = new PumpStandIn(args.length > 0 ? args[0] : "AIRBED STAND-IN");
		System.out.println("pump stand-in on port " + PORT + ", name " + pump.name);
		Thread.currentThread().join();
	}

	/** The lines received so far that start with the given text. */
	public List<String> receivedStartingWith(String prefix) {
		List<String> out = new ArrayList<>();
		for (String line : received)
			if (line.startsWith(prefix))
				out.add(line);
		return out;
	}

	public synchronized String status() {
		int[] bytes = {0, flag1, 0, max, press[0], press[1], press[2], press[3],
				memory[0], memory[1], memory[2], memory[3]};
		StringBuilder sb = new StringBuilder("DA0:");
		for (int b : bytes)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** Applies one received line and returns the reply line, or null for none. */
	synchronized String handle(String line) {
		if (!line.startsWith("CMD:"))
			return null;
		String cmd = line.substring(4);
		if (cmd.matches("[FE]\\.[0-3]")) {
			int ch = cmd.charAt(2) - '0';
			int delta = cmd.charAt(0) == 'F' ? STEP : -STEP;
			press[ch] = Math.max(0, Math.min(max, press[ch] + delta));
		} else if (cmd.matches("[SM]\\.[LR]")) {
			int first = cmd.charAt(2) == 'L' ? 0 : 2;
			if (cmd.charAt(0) == 'S') {
				memory[first] = press[first];
				memory[first + 1] = press[first + 1];
			} else {
				flag1 = first == 0 ? 1 : 2;
			}
		} else if (cmd.equals("STOP")) {
			flag1 = 0;
		} else if (cmd.equals("WIFI.READ_SSID")) {
			return "RET:DE_SSID:" + name;
		} else if (cmd.equals("WIFI.SAVE_AP") || cmd.equals("WIFI.SAVE_DIRECT")) {
			if (!answersSave)
				return null;
			// The module restarts after saving: the link drops a second after the reply.
			Thread restart = new Thread(() -> {
				sleep(1000);
				dropLinks();
			});
			restart.setDaemon(true);
			restart.start();
			return "RET:WIFI_SET_SUC";
		}
		return null;
	}

	/** One memory-run step: each pressure of the running side moves toward its memory. */
	synchronized void runMemory() {
		if ((flag1 & 0x0F) == 0)
			return;
		int first = flag1 == 1 ? 0 : 2;
		boolean done = true;
		for (int ch = first; ch < first + 2; ch++) {
			int diff = memory[ch] - press[ch];
			press[ch] += Math.max(-STEP, Math.min(STEP, diff));
			done &= press[ch] == memory[ch];
		}
		if (done)
			flag1 = 0;
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket client = server.accept();
				clients.add(client);
				Thread reader = new Thread(() -> readLoop(client), "pump-client");
				reader.setDaemon(true);
				reader.start();
				send(client, status());
			} catch (IOException e) {
				return;
			}
		}
	}

	private void readLoop(Socket client) {
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty())
					continue;
				System.out.println("pump got: " + line);
				received.add(line);
				String reply = handle(line);
				if (reply != null)
					send(client, reply);
			}
		} catch (IOException e) {
			// the link dropped
		}
		clients.remove(client);
	}

	private void statusLoop() {
		while (running) {
			sleep(1000);
			runMemory();
			String line = status();
			for (Socket client : clients)
				send(client, line);
		}
	}

	private void send(Socket client, String line) {
		try {
			OutputStream out = client.getOutputStream();
			synchronized (client) {
				out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			clients.remove(client);
		}
	}

	/** Closes every open link, as the module does when it restarts; it keeps listening. */
	public void dropLinks() {
		for (Socket client : clients) {
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
		clients.clear();
	}

	@Override
	public void close() throws IOException {
		running = false;
		server.close();
		dropLinks();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
