package com.dalmevex.unity.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.seventeenbullets.offerwall.OfferObj;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The device, Unity and the studio's server as the tests and the example meet them.
 */

class Hosts {
	/** Waits (bounded) for a non-null answer, running what is posted to the main looper meanwhile. */
	static <T> T await(Supplier<T> answer) throws InterruptedException {
		// The answer is tried once before any waiting, so one that is already there returns at
		// once.
		T found = answer.get();
		// The wait is bounded at 500 rounds of 20 ms, about 10 seconds plus the time spent running
		// posted work.
		for (int i = 0; i < 500 && found == null; i++) {
			// Under Robolectric the main looper runs posted work only when idled, so answers
			// posted there would otherwise never arrive.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			found = answer.get();
		}
		assertTrue("no answer in time", found != null);
		return found;
	}

	/** The message that Unity's OfferManager object got for this method. */
	static String awaitUnity(String method) throws InterruptedException {
		String prefix = "OfferManager." + method + ": ";
		return await(() -> {
			// The first matching message wins, so tests clear the log before asking again or they
			// get the earlier answer.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				if (item.msg.startsWith(prefix)) {
					return item.msg.substring(prefix.length());
				}
			}
			return null;
		});
	}

	/** Puts a game on the device at the given build, with a launcher activity if asked. */
	static void installGame(Activity activity, String packageName, int build, boolean launcher) throws PackageManager.NameNotFoundException {
		ShadowPackageManager device = shadowOf(activity.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = build;
		device.installPackage(info);
		// Without the MAIN/LAUNCHER filter the package has no launch activity; MoreGamesTest
		// installs its racer this way.
		if (launcher) {
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			device.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			device.addIntentFilterForActivity(main, filter);
		}
	}

	/** An offer as the offer wall would hand it on. */
	static OfferObj offer(String name, int amount) {
		OfferObj offer = new OfferObj();
		offer.cost = "free";
		offer.name = name;
		offer.appURL = "market://details?id=com.dalmevex." + name.toLowerCase();
		offer.iconURL = name + ".png";
		offer.description = "Install " + name;
		offer.amount = amount;
		offer.maxTimesToDisplay = 3;
		offer.terms = "Play one level";
		offer.buttonText = "Get";
		offer.windowTitle = "Free coins";
		return offer;
	}

	/**
	 * The port was free and the socket is closed on return, so connecting to it is refused unless
	 * another process takes it meanwhile.
	 */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** stubs/MoreGamesServer.java started as the README does, on a free port, with what it prints. */
	static class Server {
		final int port;
		private final Process process;
		/**
		 * The reader thread adds while tests read, so iteration must hold the list's lock, as
		 * awaitRequest does.
		 */
		private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

		Server(String... salt) throws IOException {
			List<String> command = new ArrayList<String>(Arrays.asList(
					System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"stubs/MoreGamesServer.java", "0", "stubs/games.json"));
			command.addAll(Arrays.asList(salt));
			// Errors are merged into the output, so a failed start puts an error on the first line
			// and parseInt below throws.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			port = Integer.parseInt(out.readLine().replace("listening on ", ""));
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null; ) {
						requests.add(line);
					}
				} catch (IOException e) { }
			});
			// As a daemon the reader never keeps the JVM alive after the tests end.
			reader.setDaemon(true);
			reader.start();
		}

		/** The printed request whose line holds this text. */
		String awaitRequest(String part) throws InterruptedException {
			return await(() -> {
				synchronized (requests) {
					for (String line : requests) {
						if (line.contains(part)) {
							return line;
						}
					}
				}
				return null;
			});
		}

		/**
		 * This counts every printed line, including any merged error output.
		 */
		int requestCount() {
			return requests.size();
		}

		void stop() {
			process.destroy();
		}
	}
}
