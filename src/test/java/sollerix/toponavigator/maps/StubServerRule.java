package sollerix.toponavigator.maps;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/**
 * Starts stubs/StubServer.java (the local stand-ins for the outside servers) on a free port
 * before the test and stops it after. Its request log goes to target/stub-server.log.
 */
public class StubServerRule extends ExternalResource {
	private Process process;
	private int port;

	@Override
	protected void before() throws IOException {
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		process = new ProcessBuilder(java, "stubs/StubServer.java", "0")
				.redirectError(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log")))
				.start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
		if (line == null || !line.startsWith("STUB PORT ")) {
			process.destroy();
			throw new IOException("stub server did not start: " + line);
		}
		port = Integer.parseInt(line.substring("STUB PORT ".length()).trim());
	}

	@Override
	protected void after() {
		if (process != null) {
			process.destroy();
		}
	}

	/** "127.0.0.1:<port>" */
	public String host() {
		return "127.0.0.1:" + port;
	}

	/** Points the app's outside hosts (read through Preferences.getServerHost) at the stub server. */
	public void pointAppAt(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("server_203.0.113.10", host())
				.putString("server_wxs.ign.fr", host())
				.commit();
	}
}
