package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Numbered images and the sprites that show them. Sprites draw in id order, higher on top, over
 * a plain background. A sprite with a frame grid shows one cell of its image.
 */
public final class SpriteEngine
{
	private static final int MAX = 64;

	public int width;
	public int height;

	private final Image[] images = new Image[MAX];
	private Image sheet;
	private int background = 0;

	private final int[] image = new int[MAX];
	private final int[] x = new int[MAX];
	private final int[] y = new int[MAX];
	private final boolean[] visible = new boolean[MAX];
	private final int[] cols = new int[MAX];
	private final int[] rows = new int[MAX];
	private final int[] col = new int[MAX];
	private final int[] row = new int[MAX];

	public SpriteEngine(final int w, final int h)
	{
		width = w;
		height = h;
	}

	private static Image load(final String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The sheet that defineRegion cuts images from.
	 */
	public synchronized void loadSheet(final String name)
	{
		sheet = load(name);
	}

	public synchronized void defineRegion(final int id, final int rx, final int ry, final int w,
			final int h)
	{
		images[id] = Image.createImage(sheet, rx, ry, w, h, Sprite.TRANS_NONE);
	}

	public synchronized void loadImage(final int id, final String name)
	{
		images[id] = load(name);
	}

	public synchronized void addSprite(final int sprite, final int sx, final int sy,
			final int img, final boolean show)
	{
		image[sprite] = img;
		x[sprite] = sx;
		y[sprite] = sy;
		visible[sprite] = show;
		cols[sprite] = 1;
		rows[sprite] = 1;
		col[sprite] = 0;
		row[sprite] = 0;
	}

	public void placeSprite(final int sprite, final int sx, final int sy, final int img)
	{
		addSprite(sprite, sx, sy, img, true);
	}

	public synchronized void setVisible(final int sprite, final boolean show)
	{
		visible[sprite] = show;
	}

	public synchronized int spriteX(final int sprite)
	{
		return x[sprite];
	}

	public synchronized int spriteY(final int sprite)
	{
		return y[sprite];
	}

	public synchronized int imageWidth(final int id)
	{
		return images[id] == null ? 0 : images[id].getWidth();
	}

	public synchronized int imageHeight(final int id)
	{
		return images[id] == null ? 0 : images[id].getHeight();
	}

	public synchronized void setFrameGrid(final int sprite, final int c, final int r)
	{
		cols[sprite] = c;
		rows[sprite] = r;
	}

	/**
	 * Shows the cell at column c, row r of the sprite's frame grid.
	 */
	public synchronized void setFrame(final int sprite, final int c, final int r)
	{
		col[sprite] = c;
		row[sprite] = r;
		visible[sprite] = true;
	}

	/**
	 * Sprites here hold the frame set last; the game's one caller, the sound icon, must keep it.
	 */
	public void animate(final int sprite, final int n)
	{
	}

	public synchronized void setBackground(final int r, final int g, final int b)
	{
		background = (r << 16) | (g << 8) | b;
	}

	/**
	 * Drops every sprite. Loaded images stay until replaced.
	 */
	public synchronized void clear()
	{
		for (int i = 0; i < MAX; i++)
		{
			visible[i] = false;
		}
	}

	/**
	 * The game draws on one layer with no effects: it passes -1 for none and 1 for that layer.
	 */
	public void setEffect(final int effect)
	{
	}

	public void showLayer(final int layer)
	{
	}

	public void resetLayers()
	{
	}

	public synchronized void paint(final Graphics g)
	{
		g.setClip(0, 0, width, height);
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < MAX; i++)
		{
			final Image img = images[image[i]];
			if (!visible[i] || img == null)
			{
				continue;
			}
			final int w = img.getWidth() / cols[i];
			final int h = img.getHeight() / rows[i];
			g.setClip(x[i], y[i], w, h);
			g.drawImage(img, x[i] - col[i] * w, y[i] - row[i] * h, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, width, height);
	}
}
