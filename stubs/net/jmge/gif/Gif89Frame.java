/*
 * Stand-in for the Gif89Encoder library's net.jmge.gif.Gif89Frame, which no registry serves:
 * one frame of the stand-in Gif89Encoder.
 */
package net.jmge.gif;

import java.awt.image.BufferedImage;

public class Gif89Frame {
	final BufferedImage image;
	int delay;

	Gif89Frame(BufferedImage image) {
		this.image = image;
	}

	public void setInterlaced(boolean b) {
	}

	/** delay in hundredths of a second */
	public void setDelay(int hundredths) {
		delay = hundredths;
	}
}
