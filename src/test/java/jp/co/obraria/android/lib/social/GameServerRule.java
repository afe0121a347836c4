/*
 * JUnit rule that gives each test its own temporary folder, seeded with bgm/0001.zip and served by
 * a GameServer, and shuts both down afterwards. Tests add or delete served files through file()
 * while the server runs.
 */
package jp.co.obraria.android.lib.social;

import java.io.File;
import java.io.IOException;

import gameserver.GameServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** The game-server stand-in for one test, serving a new folder that holds one bgm zip. */
public class GameServerRule extends ExternalResource {
	public final TemporaryFolder folder = new TemporaryFolder();
	public GameServer server;

	@Override
	protected void before() throws Throwable {
		folder.create();
		TestApp.zip(new File(folder.getRoot(), "bgm/0001.zip"), "bgm_title.ogg", "bgm");
		server = TestApp.startServer(folder.getRoot());
		TestApp.mountStorage();
	}

	@Override
	protected void after() {
		try {
			server.shutdown();
		} catch (IOException e) {
			// A failed shutdown fails the test instead of being lost.
			throw new AssertionError(e);
		}
		folder.delete();
	}

	public File file(String path) {
		return new File(folder.getRoot(), path);
	}
}
