package jp.co.obraria.android.lib.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does, runs its looper and reads its screen. */
public final class TestApp {

	private TestApp() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The manifest's launcher activity, created and resumed with the launcher's intent. */
	public static Activity launch() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
		ResolveInfo launcher = context().getPackageManager().resolveActivity(main, 0);
		main.setClassName(context(), launcher.activityInfo.name);
		Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(activityClass, main).setup().get();
	}

	/** The game-server stand-in on the port of the app's setting, serving the folder. */
	public static GameServer startServer(File folder) throws Exception {
		GameServer server = new GameServer(folder);
		server.start(Uri.parse("https://" + context().getString(R.string.api_url_fqdn)).getPort());
		return server;
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (background threads go on meanwhile). */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each view of the screen: id, class, text, visibility, enabled and clickable. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out) {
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
