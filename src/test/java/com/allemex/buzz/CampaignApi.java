/*
 * Runs a JDK HttpServer on localhost that answers every request under the campaign URL's path with
 * the same campaigns body, counting requests in gets. The port and path come from the app's own
 * credentialData.json asset, so the app's fetch reaches this server without changes. logged and
 * waitForLog read Robolectric's captured log, and waitForLog moves app time forward through RunApp
 * until a message shows up.
 */
package com.allemex.buzz;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The tests' campaign API: serves campaigns on loopback at the URL that assets/credentialData.json names. */
class CampaignApi implements AutoCloseable
{
	/**
	 * Incremented on the server's thread once for each request.
	 */
	int gets;
	private final HttpServer server;

	CampaignApi(String campaigns) throws Exception
	{
		InputStream credentials = RuntimeEnvironment.getApplication().getAssets().open("credentialData.json");
		// The asset is a JSON array; the "App.ApiUrl" of its first object gives the port and the
		// path to serve.
		URL url = new URL(new JSONArray(new String(credentials.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).getString("App.ApiUrl"));
		// A backlog of 0 leaves the system default in place.
		server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			gets++;
			byte[] body = campaigns.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, not its character count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@Override
	public void close()
	{
		// A delay of 0 stops the server at once, so the port is released before the next test
		// binds it.
		server.stop(0);
	}

	static boolean logged(String message)
	{
		// A prefix match, so "campaign sync failed" also matches a message that has the exception
		// appended.
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(message));
	}

	/** Lets the app's time pass until it logs this message (at most 10 s). */
	static void waitForLog(RunApp app, String message) throws InterruptedException
	{
		// 100 steps of 0.1 s make at most 10 s of looper time.
		for (int i = 0; i < 100 && !logged(message); i++)
			app.play("wait 0.1");
		assertTrue("never logged: " + message, logged(message));
	}

	/** The campaign API stand-in's campaigns file. */
	static String campaigns() throws IOException
	{
		// Resolved relative to the working directory the tests run in.
		return Files.readString(Paths.get("stubs/campaign-api/campaigns.json"));
	}
}
