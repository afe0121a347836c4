/*
 * Drives one cold start of the app against the local game server and prints the screen it reaches,
 * so the console shows the activity class and its view tree.
 */
package jp.co.obraria.appli.android.ozs;

import android.app.Activity;

import java.io.File;

import gameserver.GameServer;
import jp.co.obraria.android.lib.social.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the game-server stand-in on this machine (serving the folder given by
 * -Dgameserver.folder), the app from its launcher, the 3 s splash, then what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		File folder = new File(System.getProperty("gameserver.folder", "target/gameserver"));
		folder.mkdirs();
		GameServer server = TestApp.startServer(folder);
		try {
			Activity activity = TestApp.launch();
			TestApp.idle(3000);
			System.out.println("Screen: " + activity.getClass().getName());
			System.out.print(TestApp.describe(activity.findViewById(android.R.id.content)));
		} finally {
			// Shutting down in finally stops the server even when launching or idling throws.
			server.shutdown();
		}
	}
}
