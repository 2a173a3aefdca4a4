/*
 * Runs the banner end to end against a local promo server and prints what it does: the request the
 * view sent, the game and text shown at 0, 10, 20 and 30 seconds, the Intent a tap opens, and the
 * click report. The game list is read from a protobuf text file, and each icon path is rewritten
 * to a full URL on the server before the list is handed to it.
 */
package com.dorlalio.featuregame;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import promo.PromoServer;

/**
 * The example host: Robolectric plays the app, the promo server is the stand-in in stubs/ with the
 * games of stubs/games.txt. Run with: mvn -q test -Dtest=FeatureViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureViewExample {

	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the real one back from the bound
		// address.
		PromoServer server = new PromoServer(0, new File("stubs/icons"));
		Featuregame.FeatrueGameResponse.Builder answer = Featuregame.FeatrueGameResponse.newBuilder();
		TextFormat.merge(new String(Files.readAllBytes(Paths.get("stubs/games.txt")), StandardCharsets.UTF_8), answer);
		for (Featuregame.App.Builder game : answer.getGamesBuilderList()) {
			if (game.hasIconuri()) {
				game.setIconuri(server.url(game.getIconuri()));
			}
		}
		server.games = answer.build().getGamesList();
		// The fetch and click addresses are static, so they are set before the view starts its
		// fetch.
		FetchManager.uri = server.url("/feature/f");
		FetchManager.uri2 = server.url("/feature/c");

		// The view's AsyncTasks run at once on this thread, so each step below shows its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.setupActivity(Activity.class);
		FeatureView banner = new FeatureView(activity, null);
		activity.setContentView(banner);
		// Runs the pending main-thread work so the first fetch finishes and the first game is on
		// screen.
		shadowOf(getMainLooper()).idle();
		System.out.println("promo server got: " + TextFormat.shortDebugString(server.requests.get(0)));
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				// The first pass prints without waiting; each later one advances the looper clock
				// ten seconds, one rotation step.
				shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
			}
			System.out.println(i * 10 + " s: " + ((TextView) banner.findViewById(R.id.feature_gamename)).getText()
					+ " - " + ((TextView) banner.findViewById(R.id.feature_text)).getText());
		}
		// Taps the bar while the last printed game is shown, which opens its uri and posts a click
		// report.
		banner.findViewById(R.id.featurebar).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		System.out.println("tap opened: " + opened.getAction() + " " + opened.getData());
		System.out.println("promo server got click: " + TextFormat.shortDebugString(server.clicks.get(0)));
		server.stop();
	}
}
