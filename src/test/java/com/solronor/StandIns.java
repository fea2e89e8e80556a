package com.solronor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Starts a stand-in of stubs/ (a python3 script taking its port first) and waits until it listens; its log goes to target/. */
final class StandIns {

	private StandIns() {
	}

	static Process start(int port, String script, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", "stubs/" + script, String.valueOf(port)));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target", script + ".log")).start();
		// Polls up to 100 times, 100 ms apart, about 10 s. It stops early if the script exits.
		for (int i = 0; i < 100 && process.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		// Kills the script so a failed start leaves nothing holding the port.
		process.destroy();
		throw new IllegalStateException(script + " did not start on port " + port);
	}
}
