/*
 * Checks the rules the jobs rest on. Some tests hold a fresh game at the notice, set private
 * fields and call private scoring, reel and save methods by reflection. Others play real keys to
 * cover bet caps, win counting, setup skipping, failed version checks, menu resets and missing
 * banners. Phone keeps a single running game, so each test launches its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.smaato.soma.BannerItem;
import com.smaato.soma.SomaLibrary;
import com.smaato.soma.SynchronizationException;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules and branches the jobs rest on.
 */
public class RulesTest
{
	/** A fresh game held at the notice, so its rules can be worked by hand. */
	private static SlotGame bench() throws Exception
	{
		launch(true);
		waitForAlert("Important Notice");
		return game;
	}

	private static void line(final int mode, final int bet, final int s0, final int s1, final int s2)
	{
		// Writes the three symbols into entry 0 of each reel. It then sets every position to 1,
		// the multiplier to 10 for the alien or 2 for the bunny, and winAmount to 0, so each call
		// scores only its own case.
		final int[][] symbols = (int[][]) get(game, "reelSymbols");
		symbols[0][0] = s0;
		symbols[1][0] = s1;
		symbols[2][0] = s2;
		set(game, "gameMode", mode);
		set(game, "payMultiplier", mode == 1 ? 10 : 2);
		((TextCounter) get(game, "betCounter")).setValue(bet);
		set(game, "reelPos0", 1);
		set(game, "reelPos1", 1);
		set(game, "reelPos2", 1);
		set(game, "winAmount", 0);
		call(game, mode == 1 ? "scoreReelLine" : "scoreReelLineNudged");
	}

	@Test
	public void paytablesOfBothMachines() throws Exception
	{
		bench();
		// mode, bet, symbols, win: alien (1, wild x10) then bunny (2, wild x2).
		final int[][] cases = {
			{1, 2, 7, 7, 7, 10000}, {1, 1, 12, 12, 12, 50}, {1, 1, 10, 10, 10, 30},
			{1, 1, 9, 9, 9, 20}, {1, 1, 8, 8, 8, 10}, {1, 1, 11, 11, 11, 10},
			{1, 1, 12, 7, 7, 5000}, {1, 1, 8, 9, 10, 5}, {1, 1, 11, 11, 8, 5},
			{1, 1, 11, 8, 9, 2}, {1, 1, 12, 12, 8, 0},
			{2, 1, 7, 7, 7, 800}, {2, 2, 7, 7, 7, 1600}, {2, 3, 7, 7, 7, 2500},
			{2, 1, 12, 12, 12, 80}, {2, 1, 10, 10, 10, 40}, {2, 1, 9, 9, 9, 25},
			{2, 1, 8, 8, 8, 10}, {2, 1, 11, 11, 11, 10}, {2, 1, 12, 7, 7, 320},
			{2, 1, 17, 18, 19, 5}, {2, 1, 11, 7, 8, 10}, {2, 1, 8, 11, 9, 2},
			{2, 1, 12, 12, 8, 0}};
		// Alien three 7s at bet 2 pay 10000. Bunny three 7s pay 800, 1600 and 2500 at bets 1 to 3,
		// and bunny three 12s pay 80 per credit, which is the 240 seen at bet 3.
		for (int i = 0; i < cases.length; i++)
		{
			final int[] c = cases[i];
			line(c[0], c[1], c[2], c[3], c[4]);
			assertEquals("case " + i, c[5], ((Integer) get(game, "winAmount")).intValue());
		}
	}

	@Test
	public void bunnyNudgesSeventeenToNineteenOntoTheLine() throws Exception
	{
		bench();
		// Builds the bunny reels first, since the nudged scorer moves positions on them.
		call(game, "buildBunnyReels");
		set(game, "gameMode", 2);
		set(game, "payMultiplier", 2);
		((TextCounter) get(game, "betCounter")).setValue(1);
		// In the first case every reel steps forward one and the line pays 5, the bunny value for
		// 17, 18, 19 at bet 1. In the second the middle reel stays put and nothing pays.
		final int[][] stops = {{14, 2, 18}, {24, 16, 24}};
		final int[][] after = {{15, 3, 19}, {25, 16, 25}};
		final int[] wins = {5, 0};
		for (int i = 0; i < stops.length; i++)
		{
			set(game, "reelPos0", stops[i][0]);
			set(game, "reelPos1", stops[i][1]);
			set(game, "reelPos2", stops[i][2]);
			set(game, "winAmount", 0);
			call(game, "scoreReelLineNudged");
			assertEquals(after[i][0], get(game, "reelPos0"));
			assertEquals(after[i][1], get(game, "reelPos1"));
			assertEquals(after[i][2], get(game, "reelPos2"));
			assertEquals(wins[i], get(game, "winAmount"));
		}
	}

	@Test
	public void reelStopsMoveOntoSevensAndTwelvesOnly() throws Exception
	{
		bench();
		final int[][] symbols = (int[][]) get(game, "reelSymbols");
		final int[] kinds = {7, 12, 8};
		for (int k = 0; k < kinds.length; k++)
		{
			for (int i = 0; i < 13; i++)
			{
				symbols[0][i] = kinds[k];
			}
			for (long seed = 0; seed < 60; seed++)
			{
				final Random r = new Random(seed);
				// Replays the game's draws from the same seed: a stop from 0 to 24, then, only for
				// an even stop, one more draw. On 7 a draw from 0 to 2 moves the stop up one
				// unless it gives 1; on 12 a draw of 0 or 1 moves it unless it gives 0; 8 never
				// moves it.
				int expected = r.nextInt(25);
				if (expected % 2 == 0 && kinds[k] == 7 && r.nextInt(3) != 1
						|| expected % 2 == 0 && kinds[k] == 12 && r.nextInt(2) != 0)
				{
					expected++;
				}
				GameBase.seedRandom(seed);
				assertEquals("symbol " + kinds[k] + " seed " + seed, expected, call(game, "pickReelStop", 1));
			}
		}
	}

	@Test
	public void saveRecordRoundTripAndNoSave() throws Exception
	{
		bench();
		set(game, "noticeAccepted", true);
		set(game, "sfxEnabled", false);
		((TextCounter) get(game, "balanceCounter")).setValue(1250);
		game.leftKeyCode = -6;
		game.rightKeyCode = -7;
		// Sets notice accepted, sound off and balance 1250, and expects YNA1250.
		call(game, "saveState", true);
		assertEquals("YNA1250", record("absdata"));
		set(game, "noticeAccepted", false);
		set(game, "sfxEnabled", true);
		((TextCounter) get(game, "balanceCounter")).setValue(0);
		// Fields are scrambled first, so the load itself must restore each one.
		game.leftKeyCode = 0;
		call(game, "loadSavedState");
		assertTrue((Boolean) get(game, "noticeAccepted"));
		assertFalse((Boolean) get(game, "sfxEnabled"));
		assertEquals(1250, balance());
		assertEquals(-6, game.leftKeyCode);
		assertEquals(-7, game.rightKeyCode);

		// With no stores, loading falls back to a balance of 500, a left key of 0, the notice
		// unaccepted and sound on.
		MIDletBridge.getRecordStoreManager().deleteStores();
		call(game, "loadSavedState");
		assertEquals(500, balance());
		assertEquals(0, game.leftKeyCode);
		assertFalse((Boolean) get(game, "noticeAccepted"));
		assertTrue((Boolean) get(game, "sfxEnabled"));
	}

	@Test
	public void betIsCappedPerMachineAndALowBalanceGoesToZero() throws Exception
	{
		toTitle();
		play(1);
		GameBase.seedRandom(5); // Stops 12, 24, 24: a blank line.
		press('4');
		waitFor("the bet", () -> balance() == 496);
		waitForSpinEnd();
		((TextCounter) get(game, "balanceCounter")).setValue(2);
		GameBase.seedRandom(5);
		// With only 2 left, a bet of 5 still shows as 5 but takes the balance to 0, not below.
		press('5');
		waitFor("the spin", () -> (Boolean) get(game, "reelSpinning2"));
		assertEquals(5, ((TextCounter) get(game, "betCounter")).value);
		assertEquals(0, balance());
		waitForSpinEnd();
		press('0');
		waitFor("the title", () -> GameBase.screenMode == 1);

		play(2);
		press('4');
		waitFor("the spin", () -> (Boolean) get(game, "reelSpinning2"));
		// The bunny machine caps a bet of 4 at 3.
		assertEquals(3, ((TextCounter) get(game, "betCounter")).value);
	}

	@Test
	public void winCountsUpInStepsAndAKeyAddsTheRest() throws Exception
	{
		toTitle();
		play(2);
		GameBase.seedRandom(337); // Three 12s at bet 3: 240.
		press('3');
		waitFor("the bet", () -> balance() == 497);
		final List<Long> steps = new ArrayList<Long>();
		long last = 497;
		while (steps.size() < 6)
		{
			final long now = balance();
			if (now != last)
			{
				steps.add(now - last);
				last = now;
			}
			pause(5);
		}
		// The 240 win counts in as 100, 100, 10, 10, 10 and 1, reaching 728; the key then adds the
		// remaining 9 at once, to 737.
		assertEquals("[100, 100, 10, 10, 10, 1]", steps.toString());
		press('9');
		waitFor("the rest", () -> balance() == 737);
		pause(300);
		assertFalse((Boolean) get(game, "reelSpinning0"));
		assertEquals(737, balance());
	}

	@Test
	public void setupSkipsAKeyWithPound() throws Exception
	{
		launch(true);
		waitForAlert("Important Notice");
		command("acceptCommand");
		waitForSetup();
		press('#');
		waitFor("right key step", () -> (Integer) get(game, "setupStep") == 2);
		press(RIGHT_SOFT);
		waitFor("title", () -> (Integer) get(game, "gameMode") == -1);
		// The skipped left key is stored as 0.
		assertEquals("0", record("SGNS2_SKL"));
		assertEquals("-7", record("SGNS2_SKR"));
	}

	@Test
	public void noticeQuitAndUnansweredVersionCheck() throws Exception
	{
		launch(true);
		waitForAlert("Important Notice");
		command("quitCommand");
		waitFor("the MIDlet to end", () -> !running());

		// Opens and closes a socket to get a local port that nothing listens on, so the version
		// request fails.
		final int closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		proxy(closed);
		try
		{
			launch(true);
			// An unanswered check brings up the same upgrade alert as a different version.
			waitForAlert("Upgrade Required!");
		}
		finally
		{
			proxy(versionPort);
		}
	}

	@Test
	public void menuResetSetUpNoAndExitFromPlay() throws Exception
	{
		toTitle();
		play(2);
		openMenu();
		press('6');
		waitForAlert("Reset Set Up");
		command("noCommand");
		waitFor("the game", () -> current() == GameBase.displayCanvas);
		press('2');
		// From play, menu 2 goes back to the title and the MIDlet keeps running.
		waitFor("the title", () -> (Integer) get(game, "gameMode") == -1);
		assertTrue(running());

		openMenu();
		press('6');
		waitForAlert("Reset Set Up");
		// From the title, confirming Reset Set Up ends the MIDlet and leaves the left key stored
		// as 0.
		command("yesCommand");
		waitFor("the MIDlet to end", () -> !running());
		assertEquals("0", record("SGNS2_SKL"));
	}

	@Test
	public void noBannerOffersTheUpgradeAndAFailedFetchQuits() throws Exception
	{
		toTitle();
		// With no banner returned, the left soft key offers the upgrade, and pressing it opens the
		// download page.
		midlet.somaLibrary = new SomaLibrary()
		{
			public BannerItem getBanner(final long adSpace)
			{
				return null;
			}
		};
		play(2);
		assertEquals("Upgrade Free", get(game, "softKeyLeftLabel"));
		requests.clear();
		press(LEFT_SOFT);
		waitForRequest(DOWNLOAD);
		waitFor("the MIDlet to end", () -> !running());

		launch(false);
		waitFor("title", () -> (Integer) get(game, "gameMode") == -1);
		// When the banner fetch throws, starting the bunny machine ends the MIDlet.
		midlet.somaLibrary = new SomaLibrary()
		{
			public BannerItem getBanner(final long adSpace) throws SynchronizationException
			{
				throw new SynchronizationException(SynchronizationException.REASON_IO);
			}
		};
		press('2');
		waitFor("the MIDlet to end", () -> !running());
	}
}
