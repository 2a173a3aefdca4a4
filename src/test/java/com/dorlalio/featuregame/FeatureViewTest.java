/*
 * Tests FeatureView inside a Robolectric Activity against a local promo server: one game-list
 * fetch per process, rotation every ten seconds only while attached, a hidden bar when there is
 * nothing to show, opening and reporting a tapped game, and icons from the network or a storage
 * cache. Each test points FetchManager's static addresses at a fresh server and clears
 * FeatureView's static list, since both outlive a single view and would carry over between tests.
 * AsyncTasks run inline, so idling the main looper is enough to see each result.
 */
package com.dorlalio.featuregame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import promo.PromoServer;

/** FeatureView in an Activity against the promo server stand-in; the view's tasks run at once. */
@RunWith(RobolectricTestRunner.class)
public class FeatureViewTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder(new File("target"));
	private PromoServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new PromoServer(0, new File("stubs/icons"));
		FetchManager.uri = server.url("/feature/f");
		FetchManager.uri2 = server.url("/feature/c");
		// Runs AsyncTasks on the calling thread, so a fetch a view starts has completed when the
		// looper work returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.setupActivity(Activity.class);
		newProcess();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Forgets the list that an earlier view fetched, as a new process would. */
	private static void newProcess() {
		// Set by reflection: with hasFirstRequest false the next attached view fetches again, and
		// the empty featuregames leaves no list from an earlier test.
		ReflectionHelpers.setStaticField(FeatureView.class, "hasFirstRequest", false);
		ReflectionHelpers.setStaticField(FeatureView.class, "featuregames", new ArrayList<Featuregame.App>());
	}

	private static Featuregame.App game(String name, String uri, String iconuri) {
		Featuregame.App.Builder game = Featuregame.App.newBuilder().setGamename(name).setText(name + " text");
		if (uri != null) {
			game.setUri(uri);
		}
		if (iconuri != null) {
			game.setIconuri(iconuri);
		}
		return game.build();
	}

	private FeatureView banner(Featuregame.App... games) {
		// Sets the server's answer before the view exists, then attaches it and idles the looper,
		// so the fetch and first display are done on return.
		server.games = Arrays.asList(games);
		FeatureView view = new FeatureView(activity, null);
		activity.setContentView(view);
		shadowOf(getMainLooper()).idle();
		return view;
	}

	private static String shown(FeatureView view) {
		return ((TextView) view.findViewById(R.id.feature_gamename)).getText() + "/"
				+ ((TextView) view.findViewById(R.id.feature_text)).getText();
	}

	/**
	 * Advances the main looper's clock by one ten-second rotation step, running the refresh
	 * message that falls due.
	 */
	private static void tenSecondsPass() {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void bannerShowsEachGameInTurnWhileOnItsWindowAndLaterViewsReuseTheList() {
		server.games = Arrays.asList(game("Alpha", null, null), game("Beta", null, null));
		FeatureView view = new FeatureView(activity, null);
		activity.setContentView(view);
		View bar = view.findViewById(R.id.featurebar);
		// Until the main looper runs, nothing has been shown and the bar starts GONE.
		assertEquals(View.GONE, bar.getVisibility());
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Alpha/Alpha text", shown(view));
		tenSecondsPass();
		assertEquals("Beta/Beta text", shown(view));
		tenSecondsPass();
		// With two games the rotation wraps: after Beta comes Alpha again.
		assertEquals("Alpha/Alpha text", shown(view));

		// A view built later in the same process shows the first game at once from the static
		// list, without being attached and without a second server request.
		FeatureView later = new FeatureView(activity, null);
		assertEquals("Alpha/Alpha text", shown(later));
		assertEquals(View.VISIBLE, later.findViewById(R.id.featurebar).getVisibility());
		assertEquals(1, server.requests.size());

		activity.setContentView(later);
		// Replacing the content view detaches the first banner and its refresh message is gone, so
		// its game freezes while the attached one moves on.
		assertFalse(view.mRefreshHandler.hasMessages(FeatureView.HANDLER_REFRESH));
		tenSecondsPass();
		assertEquals("Alpha/Alpha text", shown(view));
		assertEquals("Beta/Beta text", shown(later));
		// Reattaching restarts that view's rotation from where it stopped: Alpha moves to Beta.
		activity.setContentView(view);
		tenSecondsPass();
		assertEquals("Beta/Beta text", shown(view));
	}

	@Test
	public void bannerStaysHiddenWithNoGamesOrNoServer() {
		// An empty answer still counts as the one request, and the bar stays GONE.
		FeatureView empty = banner();
		assertEquals(1, server.requests.size());
		assertEquals(View.GONE, empty.findViewById(R.id.featurebar).getVisibility());

		newProcess();
		// With the server stopped the fetch fails, and the bar stays GONE though games were set.
		server.stop();
		FeatureView failed = banner(game("Alpha", null, null));
		assertEquals(View.GONE, failed.findViewById(R.id.featurebar).getVisibility());
	}

	@Test
	public void tapOpensTheShownGameAndReportsItAndDoesNothingForAGameWithoutUri() {
		// Only the first game has a uri; Beta has none.
		FeatureView view = banner(game("Alpha", "market://details?id=alpha", null), game("Beta", null, null));
		view.findViewById(R.id.featurebar).performClick();
		// The tap starts an ACTION_VIEW Intent for the shown game's uri and posts a click carrying
		// the host package and that uri as clickname.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=alpha", opened.getDataString());
		assertEquals(activity.getPackageName(), server.clicks.get(0).getPackagename());
		assertEquals("market://details?id=alpha", server.clicks.get(0).getClickname());

		tenSecondsPass();
		// Beta, shown after ten seconds, has no uri, so a tap opens nothing and sends no second
		// click.
		view.findViewById(R.id.featurebar).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, server.clicks.size());
	}

	@Test
	public void iconComesFromTheNetworkWithoutStorageAndFromItsCacheWithStorage() throws Exception {
		// The query string is part of the cache key but not of the served path, so iconGets
		// records only /icon.png.
		String icon = server.url("/icon.png?size=48&density=xhdpi&game=alpha");
		File cache = new File(temp.getRoot(), "cache");
		SDCardUtils.setSDCARD(cache.getPath() + "/");
		// With storage removed the icon comes from the network and nothing is written, so the
		// cache folder is never made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FeatureView view = banner(game("Alpha", null, icon));
		ImageView image = view.findViewById(R.id.feature_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		assertEquals(Arrays.asList("/icon.png"), server.iconGets);
		assertFalse(cache.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tenSecondsPass();
		// With storage back, the next rotation writes the icon under the Base64 of its full URL,
		// query included; the pattern checks that the name holds no path separator.
		File cached = new File(cache, new String(Base64.encode(icon.getBytes())));
		assertTrue(cached.getName().matches("[\\w=-]+"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/icons/icon.png").toPath()), Files.readAllBytes(cached.toPath()));
		tenSecondsPass();
		// Two network gets in all: the first display with no storage, the second that filled the
		// cache; the third display reads the cache.
		assertEquals(2, server.iconGets.size());
	}

	@Test
	public void controlsActOnTheBanner() {
		// The controls work on a view that was never attached nor given a list.
		FeatureView view = new FeatureView(activity, null);
		View bar = view.findViewById(R.id.featurebar);
		view.show();
		assertEquals(View.VISIBLE, bar.getVisibility());
		view.hide();
		// hide and gone give two different states, INVISIBLE and GONE.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		view.gone();
		assertEquals(View.GONE, bar.getVisibility());
		view.setBackgroundColor(Color.RED);
		// The colour lands on the bar itself.
		assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
	}
}
