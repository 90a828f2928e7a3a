/*
 * Drives the whole game inside the headless emulator through Phone, one scenario per test. Each
 * scenario launches the MIDlet, presses keys or sends the game's own commands, then polls fields,
 * sprites, screen pixels and record stores until they match. A fresh launch starts with no stores,
 * while the other launches keep what the last run saved, which is how restarts are checked. Tests
 * that change the HTTP proxy restore it in a finally block so later launches reach the shared
 * version server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import ABSlots.GameMIDlet;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import publisher.VersionServer;

/**
 * One test for each job in JOBS.md, through the game as MicroEmulator runs it.
 */
public class JobsTest
{
	@Test
	public void startShowsCheckingVersionThenGoesOnWithTheSameVersion() throws Exception
	{
		// A listening socket that never replies on its own holds the version request open, so the
		// checking state can be inspected first.
		try (ServerSocket slow = new ServerSocket(0))
		{
			proxy(slow.getLocalPort());
			launch(true);
			try (Socket s = slow.accept())
			{
				final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads the request headers up to the blank line that ends them, so the request is
				// known to be complete and waiting.
				while (in.readLine().length() > 0)
				{
				}
				assertTrue(game.checkingVersion);
				// Paints one frame off screen and samples rows 2 to 13 across the full width; the
				// colour 0xfafafa there is taken as the checking text.
				final Image screen = Image.createImage(GameDisplay.canvasWidth, GameDisplay.canvasHeight);
				GameBase.displayCanvas.paint(screen.getGraphics());
				final int[] top = new int[GameDisplay.canvasWidth * 12];
				screen.getRGB(top, 0, GameDisplay.canvasWidth, 0, 2, GameDisplay.canvasWidth, 12);
				boolean text = false;
				for (int i = 0; i < top.length; i++)
				{
					text |= (top[i] & 0xffffff) == 0xfafafa;
				}
				assertTrue("Checking Version... drawn", text);
				final OutputStream out = s.getOutputStream();
				// A minimal HTTP/1.0 reply whose body is the MIDlet's own version, so the check
				// passes and the notice follows.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + GameMIDlet.VersionNumber.length()
						+ "\r\n\r\n" + GameMIDlet.VersionNumber).getBytes("UTF-8"));
				out.flush();
				waitForAlert("Important Notice");
			}
		}
		finally
		{
			proxy(versionPort);
		}
		assertFalse(game.checkingVersion);
	}

	@Test
	public void anotherVersionRequiresAnUpgradeThatOpensTheDownloadPage() throws Exception
	{
		// A server on a free port that reports version 9.9, which differs from the MIDlet's and
		// must bring up the upgrade alert.
		final HttpServer newer = VersionServer.start(0, "9.9");
		proxy(newer.getAddress().getPort());
		try
		{
			launch(true);
			waitForAlert("Upgrade Required!");
		}
		finally
		{
			proxy(versionPort);
			newer.stop(0);
		}
		// Emptied first so that only a request made by the OK command can match the download page.
		requests.clear();
		command("okCommand");
		waitForRequest(DOWNLOAD);
		waitFor("the MIDlet to end", () -> !running());
	}

	@Test
	public void acceptedNoticeIsSavedAndNotShownAgain() throws Exception
	{
		launch(true);
		waitForAlert("Important Notice");
		command("acceptCommand");
		waitFor("the game", () -> current() == GameBase.displayCanvas);
		assertEquals('Y', record("absdata").charAt(0));
		waitForSetup();

		// Closed before setup ends: the next launch skips the notice and sets up again.
		launch(false);
		waitForSetup();
		assertTrue(current() == GameBase.displayCanvas);
		press(LEFT_SOFT);
		waitFor("right key step", () -> (Integer) get(game, "setupStep") == 2);
		press(RIGHT_SOFT);
		waitFor("title", () -> GameBase.screenMode == 1);

		// A third launch, once setup is done, goes straight to the splash with no notice and no
		// setup.
		launch(false);
		waitFor("the splash", () -> GameDisplay.loadingState == 0);
		assertTrue(current() == GameBase.displayCanvas);
		assertEquals(0, GameBase.screenMode);
	}

	@Test
	public void splashShowsForThreeSecondsWithTheWebSite() throws Exception
	{
		launch(true);
		waitForAlert("Important Notice");
		command("acceptCommand");
		final long start = System.currentTimeMillis();
		waitFor("the splash", () -> GameBase.screenMode == 0 && spriteVisible(1));
		final Image screen = Image.createImage(GameDisplay.canvasWidth, GameDisplay.canvasHeight);
		GameBase.displayCanvas.paint(screen.getGraphics());
		// Samples the bottom-right 40 by 10 pixels for the colour 0xc8c8c8, taken as the web site
		// text.
		final int[] corner = new int[40 * 10];
		screen.getRGB(corner, 0, 40, GameDisplay.canvasWidth - 40, GameDisplay.canvasHeight - 10, 40, 10);
		boolean text = false;
		for (int i = 0; i < corner.length; i++)
		{
			text |= (corner[i] & 0xffffff) == 0xc8c8c8;
		}
		assertTrue("web site drawn", text);
		waitFor("setup", () -> GameBase.screenMode == 4);
		// Setup must not come before about three seconds; 100 ms of slack covers timer and polling
		// jitter.
		assertTrue(System.currentTimeMillis() - start >= 2900);
	}

	@Test
	public void setupTakesBothSoftKeysAndSavesThem() throws Exception
	{
		toTitle();
		assertEquals(LEFT_SOFT, game.leftKeyCode);
		assertEquals(RIGHT_SOFT, game.rightKeyCode);
		// Each soft key is stored in its own store as its key code in decimal text.
		assertEquals("-6", record("SGNS2_SKL"));
		assertEquals("-7", record("SGNS2_SKR"));
	}

	@Test
	public void titleSwapsBannerOpensMenuAndStartsTheAlienMachine() throws Exception
	{
		toTitle();
		// The live image array read by reflection, so the wait below sees sprite 2's image change.
		final int[] images = (int[]) get(GameBase.sprites, "image");
		final int first = images[2];
		waitFor("the banner swap", () -> images[2] != first);
		press(RIGHT_SOFT);
		waitFor("the menu", () -> "Cancel".equals(get(game, "softKeyRightLabel")));
		pause(300); // The menu clears its keys as it opens.
		press(RIGHT_SOFT);
		waitFor("the menu to close", () -> "Menu".equals(get(game, "softKeyRightLabel")));
		play(1);
		assertEquals(5, get(game, "maxBet"));
		assertEquals(10, get(game, "payMultiplier"));
	}

	@Test
	public void spinTakesTheBetAndCountsTheWinIn() throws Exception
	{
		toTitle();
		play(2);
		GameBase.seedRandom(337); // Stops 21, 5, 5: three 12s.
		press('5');
		// Pressing 5 on the bunny machine bets only its cap of 3: 500 - 3 = 497.
		waitFor("the bet", () -> balance() == 497);
		assertEquals(3, ((TextCounter) get(game, "betCounter")).value);
		waitFor("the win", () -> balance() == 497 + 240);
		assertEquals(240, ((TextCounter) get(game, "winCounter")).value);
		press('0');
		waitFor("the title", () -> GameBase.screenMode == 1);
		// Leaving play with 0 saves, and the record ends with the new balance, 737.
		assertEquals("YYA737", record("absdata"));
	}

	@Test
	public void bunnyPadBonusPaysTheFirstPairRevealed() throws Exception
	{
		toTitle();
		play(2);
		GameBase.seedRandom(14); // The third reel stops on the single 22.
		press('1');
		waitFor("the pad game", () -> "Find a Match.".equals(get(game, "statusText")));
		// Live arrays for the twelve pads; pad i is uncovered by keys.charAt(i), so pad 12 is '#'.
		final int[] prizes = (int[]) get(game, "bonusValues");
		final String[] labels = (String[]) get(game, "padLabels");
		final String keys = "123456789*0#";
		press('#');
		waitFor("pad 12", () -> labels[11].length() > 1);
		// A second press on the same pad must not count as a pair: the key is consumed and the
		// bonus stays active.
		press('#');
		waitFor("pad 12 again", () -> game.lastKey == 0);
		assertTrue(game.lastKey == 0 && (Boolean) get(game, "miniGameActive"));
		int pair = 0;
		// Finds the first other pad whose prize equals pad 12's, so pressing it completes the
		// first pair.
		while (prizes[pair] != prizes[11] || pair == 11)
		{
			pair++;
		}
		press(keys.charAt(pair));
		// After the 1-credit bet the balance is 499, and the pair adds its prize.
		waitFor("the prize", () -> balance() == 499 + prizes[11]);
		assertFalse((Boolean) get(game, "miniGameActive"));
	}

	@Test
	public void alienDropBonusPaysTheColumnsWhereItLands() throws Exception
	{
		toTitle();
		play(1);
		GameBase.seedRandom(14); // The third reel stops on the single 23.
		press('1');
		waitFor("the drop game", () -> String.valueOf(get(game, "statusText")).startsWith("Drop Alien"));
		// The prize for each landing column from 0 to 12; every odd column pays 0.
		final int[] prizes = {100, 0, 250, 0, 0, 0, 500, 0, 0, 0, 250, 0, 100};
		final int[] aim = {LEFT, RIGHT, 0};
		long won = 0;
		for (int drop = 0; drop < 3; drop++)
		{
			final int[] tries = (int[]) get(game, "bonusValues");
			final int left = 3 - drop;
			// Entry 7 of bonusValues counts the drops left, 3 - drop, and each drop starts at
			// column 6.
			waitFor("drop " + drop, () -> tries[7] == left && (Integer) get(game, "highlightIndex") == 6);
			for (int step = 0; step < 3 && aim[drop] != 0; step++)
			{
				final int before = (Integer) get(game, "highlightIndex");
				// Each hold releases the key as soon as the column changes, so the key is never
				// still down when the next step or the drop starts.
				hold(aim[drop], () -> (Integer) get(game, "highlightIndex") != before);
			}
			int at = (Integer) get(game, "highlightIndex");
			press('5');
			waitFor("the fall", () -> tries[7] == left - 1);
			// Each of the four pin rows moves one column, and an edge column can only move inward.
			// Four moves of one keep the column's parity, so a drop from 6 lands on 2, 4, 6, 8 or
			// 10.
			for (int step = 0; step < 4; step++)
			{
				final int from = at;
				waitFor("a pin row", () -> (Integer) get(game, "highlightIndex") != from);
				at = (Integer) get(game, "highlightIndex");
				assertEquals(1, Math.abs(at - from));
				assertTrue(from != 0 || at == 1);
				assertTrue(from != 12 || at == 11);
			}
			won += prizes[at];
		}
		final long total = won;
		waitFor("the prize", () -> balance() == 499 + total);
		// Once the prize is paid, every sprite from 30 to 56 must be hidden.
		for (int sprite = 30; sprite <= 56; sprite++)
		{
			assertFalse("sprite " + sprite, spriteVisible(sprite));
		}
	}

	@Test
	public void starFlipsTheSoundFlagShowsItsIconAndSavesIt() throws Exception
	{
		toTitle();
		press('*');
		// Checked with no wait, so the flag and the icon must change within the key press itself.
		assertFalse((Boolean) get(game, "sfxEnabled"));
		assertTrue(spriteVisible(50));
		assertEquals(1, ((int[]) get(GameBase.sprites, "row"))[50]);
		openMenu();
		press('2');
		waitFor("the MIDlet to end", () -> !running());
		// Menu 2 saves before it ends the MIDlet; with sound off the second letter is N.
		assertEquals("YNA500", record("absdata"));
	}

	@Test
	public void menuResetsWinningsAndCloses() throws Exception
	{
		toTitle();
		play(2);
		openMenu();
		press('7');
		waitForAlert("Reset Winnings");
		command("yesResetCommand");
		// The reset zeroes the balance and saves it before the alert closes.
		assertEquals(0, balance());
		assertEquals("YYA0", record("absdata"));
		waitFor("the game", () -> current() == GameBase.displayCanvas);
		press('0');
		waitFor("the menu to close", () -> !(Boolean) get(game, "menuRequested"));
	}

	@Test
	public void helpShowsAndReturnsToTheGame() throws Exception
	{
		toTitle();
		openMenu();
		press('1');
		waitForAlert("Help");
		final Alert help = (Alert) current();
		// Dismisses the alert through the emulator's display as the phone would; showHelp set the
		// canvas to follow it.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, help);
		waitFor("the game", () -> current() == GameBase.displayCanvas);
	}

	@Test
	public void balanceKeysAndFlagsSurviveARestart() throws Exception
	{
		toTitle();
		assertEquals(500, balance());
		play(2);
		GameBase.seedRandom(12); // Stops 16, 6, 8: a blank line.
		press('1');
		waitFor("the bet", () -> balance() == 499);
		waitForSpinEnd();
		press('0');
		waitFor("the title", () -> GameBase.screenMode == 1);

		// This relaunch keeps the stores, so the game goes straight to the title with the saved
		// values.
		launch(false);
		waitFor("the title", () -> (Integer) get(game, "gameMode") == -1);
		assertEquals(499, balance());
		assertEquals(LEFT_SOFT, game.leftKeyCode);
		assertEquals(RIGHT_SOFT, game.rightKeyCode);
		assertTrue((Boolean) get(game, "sfxEnabled"));
	}

	@Test
	public void bannerShowsItsActionAndTheLeftSoftKeyFollowsIt() throws Exception
	{
		toTitle();
		press(LEFT_SOFT); // Blank on the title: the next key in play must still spin.
		play(2);
		assertTrue(game.banner != null);
		// With a banner loaded, the left soft key offers the ad, and pressing it after the spin
		// ends the MIDlet.
		assertEquals("Visit Ad", get(game, "softKeyLeftLabel"));
		GameBase.seedRandom(12); // A blank line.
		press('1');
		waitFor("the bet", () -> balance() == 499);
		waitForSpinEnd();
		assertTrue(running());
		press(LEFT_SOFT);
		waitFor("the MIDlet to end", () -> !running());
		// That exit saves the balance, 499 after the bet.
		assertEquals("YYA499", record("absdata"));
	}
}
