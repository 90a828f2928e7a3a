package com.smaato.soma;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for an ad service banner: a blank strip at the top with a labelled action.
 */
public class BannerItem
{
	private final Command command = new Command("Visit Ad", Command.ITEM, 1);

	public void paint(final int x, final int y, final int w, final int h, final Graphics g)
	{
		g.setColor(64, 64, 64);
		g.fillRect(x, y, w, 20);
	}

	public Command getCommand()
	{
		return command;
	}
}
