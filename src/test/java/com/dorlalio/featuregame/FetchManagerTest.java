/*
 * Exercises FetchManager's three network calls against a local promo server: posting a game
 * request, posting a click, and getting icon bytes. Each gives the parsed answer or the bytes on
 * success, and null on an HTTP error status or a refused connection.
 */
package com.dorlalio.featuregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class FetchManagerTest {

	private PromoServer server;
	/**
	 * Small fixed messages, so the copies the server logs can be compared to them with equals.
	 */
	private final Featuregame.FeatrueGameRequest request = Featuregame.FeatrueGameRequest.newBuilder().setPackagename("host").build();
	private final Featuregame.FeatrueGameClickRequest click = Featuregame.FeatrueGameClickRequest.newBuilder().setPackagename("host").setClickname("market://details?id=alpha").build();

	@Before
	public void setUp() throws Exception {
		server = new PromoServer(0, new File("stubs/icons"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void postsEachMessageAndParsesTheAnswer() throws Exception {
		server.games = Arrays.asList(Featuregame.App.newBuilder().setGamename("Alpha").build());
		FetchManager.uri = server.url("/feature/f");
		FetchManager.uri2 = server.url("/feature/c");
		assertEquals(server.games, FetchManager.connect(request).getGamesList());
		assertEquals(Arrays.asList(request), server.requests);
		// The click answer is an empty message, so only its being non-null shows it was parsed.
		assertNotNull(FetchManager.connect(click));
		assertEquals(Arrays.asList(click), server.clicks);
		assertArrayEquals(Files.readAllBytes(new File("stubs/icons/icon.png").toPath()), FetchManager.getImageFromNet(server.url("/icon.png")));
	}

	@Test
	public void answersNullOnAnErrorStatusOrWhenNothingListens() {
		String missing = server.url("/missing");
		// The first pass gets a 404 from the running server; stop() at its end makes the second
		// pass find nothing listening.
		for (int i = 0; i < 2; i++) {
			FetchManager.uri = missing;
			FetchManager.uri2 = missing;
			assertNull(FetchManager.connect(request));
			assertNull(FetchManager.connect(click));
			assertNull(FetchManager.getImageFromNet(missing));
			server.stop();
		}
	}
}
