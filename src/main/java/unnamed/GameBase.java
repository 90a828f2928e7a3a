package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * State shared by the game and its display canvas, with the timing, random and record store
 * helpers the game calls.
 */
public abstract class GameBase
{
	public static GameDisplay displayCanvas;
	public static GameDisplay activeCanvas;
	public static SpriteEngine sprites;
	public static int screenMode;
	public static int screenWidth;
	public static int screenHeight;
	public static volatile boolean paused;

	private static Random rng = new Random();

	/**
	 * Set from the key and command thread and polled by the game thread.
	 */
	public volatile int lastKey;
	public volatile boolean stopRequested;
	public RecordStore store;

	public static void seedRandom(final long seed)
	{
		rng = new Random(seed);
	}

	/**
	 * A value from 0 to n - 1.
	 */
	public static int random(final int n)
	{
		return rng.nextInt(n);
	}

	public static void setPaused(final boolean value)
	{
		paused = value;
	}

	/**
	 * Empties the save store, so the record written next is the first one.
	 */
	public static void clearRecords()
	{
		deleteStore("absdata");
	}

	public static void deleteStore(final String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (final Exception e)
		{
			// Absent already.
		}
	}

	public final void delay(final long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (final InterruptedException e)
		{
		}
	}

	/**
	 * The first record of store as text, or "*" when there is none. Each store is deleted
	 * before it is written, so its first record has id 1.
	 */
	public final String readRecord()
	{
		try
		{
			final byte[] data = store.getRecord(1);
			if (data != null && data.length > 0)
			{
				return new String(data);
			}
		}
		catch (final Exception e)
		{
		}
		return "*";
	}

	public final void writeRecord(final String s)
	{
		try
		{
			final byte[] data = s.getBytes();
			store.addRecord(data, 0, data.length);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
}
