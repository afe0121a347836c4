/*
 * Helpers shared by the tests: launch resolves and starts the launcher activity, idle and waitFor
 * move the main looper's clock, nextStarted and withText read what an activity started or shows,
 * and dataDir, zip and startServer prepare files and a server. Storage is mounted before launch
 * and data-folder work, since dataDir is on external storage.
 */
package jp.co.obraria.android.lib.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gameserver.GameServer;
import jp.co.obraria.android.lib.social.file.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as Android does, runs its looper and reads its screen. */
public final class TestApp {

	private TestApp() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The manifest's launcher activity, created and resumed with the launcher's intent. */
	public static Activity launch() throws ClassNotFoundException {
		mountStorage();
		// Resolving the launcher intent through the package manager tests the manifest entry
		// itself, and the same intent is handed to the activity; setup then creates, starts and
		// resumes it.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
		// A manifest without a launcher entry gives null here and the next line throws
		// NullPointerException.
		ResolveInfo launcher = context().getPackageManager().resolveActivity(main, 0);
		main.setClassName(context(), launcher.activityInfo.name);
		Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(activityClass, main).setup().get();
	}

	/** External storage is mounted, as on a phone. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The app's data folder on external storage. */
	public static File dataDir() {
		return new File(FileUtil.getExternalStoragePackageDataDir(context(), true));
	}

	/** Writes a zip holding each name with its text. */
	public static File zip(File zip, String... namesAndTexts) throws IOException {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Names and texts alternate, so an odd count throws ArrayIndexOutOfBoundsException on
			// the last name; entries are written as UTF-8 in the given order.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return zip;
	}

	/** The next activity that the activity started, waiting for it. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		final Intent[] started = new Intent[1];
		// The lambda cannot assign a local, so the one-slot array carries the intent out; each
		// poll takes one entry off the shadow's queue.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
		return started[0];
	}

	/** The view under the root whose text is the given one. */
	public static View withText(View root, String text) {
		// Depth-first in child order: the root itself, then each child subtree; the first exact
		// match wins and null means none.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The game-server stand-in on the port of the app's setting, serving the folder. */
	public static GameServer startServer(File folder) throws Exception {
		GameServer server = new GameServer(folder);
		// The port comes from the api_url_fqdn string read as an https host; without a port in it,
		// Uri.getPort gives -1.
		server.start(Uri.parse("https://" + context().getString(R.string.api_url_fqdn)).getPort());
		return server;
	}

	public static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs what falls due; idle(0) runs
		// only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper, its clock 100 ms on every 20 ms, until the condition holds (background
	 * threads go on meanwhile).
	 */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// The timeout is wall-clock time; each round adds 100 ms to the looper clock and sleeps 20
		// ms so background threads move on, so a 10000 ms limit allows about 500 rounds, 50 s of
		// looper time.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// A last idle runs tasks already due, including any posted by the work that made the
		// condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each view of the screen: id, class, text, visibility, enabled and clickable. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out) {
		// A view without an id prints "-"; each nesting level adds two spaces of indent.
		String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
		out.append(indent).append(id).append(" ").append(view.getClass().getSimpleName());
		if (view instanceof TextView) {
			out.append(" text=\"").append(((TextView) view).getText()).append('"');
		}
		out.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible")
				.append(view.isEnabled() ? " enabled" : " disabled")
				.append(view.isClickable() ? " clickable" : " not-clickable").append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
			}
		}
	}
}
