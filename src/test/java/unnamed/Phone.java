package unnamed;

import static org.junit.Assert.fail;

import ABSlots.GameMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import publisher.VersionServer;

/**
 * Runs GameMIDlet in MicroEmulator's headless emulator, one at a time, with the version
 * stand-in as its HTTP proxy, and works its keys and commands.
 */
final class Phone
{
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final String DOWNLOAD = "http://wap.publisher.example/GamePages/Download/ABSlots/Auto.php";

	/** What the MIDlet asked the phone to open. */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	static int versionPort;
	static GameMIDlet midlet;
	static SlotGame game;
	private static Common common;
	private static Thread gameThread;

	static
	{
		try
		{
			versionPort = VersionServer.start(0, GameMIDlet.VersionNumber).getAddress().getPort();
		}
		catch (final java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
		proxy(versionPort);
		Message.addListener((level, title, text, e) -> requests.add(text));
	}

	private Phone()
	{
	}

	static void proxy(final int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Ends the running game, then starts the MIDlet; fresh starts with no record stores.
	 */
	static SlotGame launch(final boolean fresh) throws Exception
	{
		if (common == null)
		{
			Headless.main(new String[] {"--appclassloader", "system", "ABSlots.GameMIDlet"});
			common = (Common) get(Common.class, null, "instance");
		}
		else
		{
			if (running())
			{
				midlet.quit();
			}
			// A game in play saves as it stops: let it finish first.
			gameThread.join(1000);
			if (fresh)
			{
				MIDletBridge.getRecordStoreManager().deleteStores();
			}
			common.initMIDlet(true);
		}
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		game = (SlotGame) get(midlet, "game");
		gameThread = (Thread) get(game, "gameThread");
		return game;
	}

	/** A fresh first run taken through the notice and the soft-key setup to the title. */
	static SlotGame toTitle() throws Exception
	{
		launch(true);
		waitForAlert("Important Notice");
		command("acceptCommand");
		waitForSetup();
		press(LEFT_SOFT);
		waitFor("right key step", () -> (Integer) get(game, "setupStep") == 2);
		press(RIGHT_SOFT);
		waitFor("title", () -> (Integer) get(game, "gameMode") == -1 && game.lastKey == 0);
		return game;
	}

	/** Waits until setup reads the left soft key. */
	static void waitForSetup()
	{
		waitFor("setup", () -> "Select Left".equals(get(game, "softKeyLeftLabel")));
	}

	/** From the title into machine 1 or 2, idle and waiting for a bet. */
	static void play(final int machine)
	{
		press('0' + machine);
		waitFor("play", () -> GameBase.screenMode == 2 && game.bannerReady
				&& ((String) get(game, "statusText")).startsWith("Bet up to"));
	}

	/** Waits until the reels stop and play reads keys again. */
	static void waitForSpinEnd()
	{
		waitFor("the spin", () -> !(Boolean) get(game, "reelSpinning2"));
		pause(300); // The spin clears the keys as it ends.
	}

	static boolean running()
	{
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	static void press(final int keyCode)
	{
		GameBase.displayCanvas.keyPressed(keyCode);
		GameBase.displayCanvas.keyReleased(keyCode);
	}

	/** Holds the key down until the game has seen it. */
	static void hold(final int keyCode, final BooleanSupplier seen)
	{
		GameBase.displayCanvas.keyPressed(keyCode);
		waitFor("key " + keyCode, seen);
		GameBase.displayCanvas.keyReleased(keyCode);
	}

	/** Opens the pause menu and waits until it reads keys. */
	static void openMenu()
	{
		press('#');
		waitFor("menu", () -> "Cancel".equals(get(game, "softKeyRightLabel")) && game.lastKey == 0);
	}

	static void waitForAlert(final String title)
	{
		waitFor(title, () -> current() instanceof Alert && title.equals(((Alert) current()).getTitle()));
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Sends one of the game's own commands, as its alerts would. */
	static void command(final String name)
	{
		GameBase.displayCanvas.commandAction((Command) get(game, name), current());
	}

	static long balance()
	{
		return ((TextCounter) get(game, "balanceCounter")).value;
	}

	static String record(final String store) throws Exception
	{
		final RecordStore rs = RecordStore.openRecordStore(store, false);
		try
		{
			return new String(rs.getRecord(1));
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	static boolean spriteVisible(final int sprite)
	{
		return ((boolean[]) get(GameBase.sprites, "visible"))[sprite];
	}

	static void waitFor(final String what, final BooleanSupplier condition)
	{
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			pause(10);
		}
	}

	static void pause(final long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (final InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Object get(final Object o, final String name)
	{
		return get(o.getClass(), o, name);
	}

	static Object get(final Class<?> c, final Object o, final String name)
	{
		try
		{
			final Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (final ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void set(final Object o, final String name, final Object value)
	{
		try
		{
			final Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		}
		catch (final ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Calls one of the game's private methods by name. */
	static Object call(final Object o, final String name, final Object... args)
	{
		for (final Method m : o.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				try
				{
					m.setAccessible(true);
					return m.invoke(o, args);
				}
				catch (final ReflectiveOperationException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	static void waitForRequest(final String url)
	{
		waitFor("request for " + url, () -> requests.toString().contains(url));
	}
}
