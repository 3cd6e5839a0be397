/*
 * Stand-in for the Gif89Encoder library's net.jmge.gif.Gif89Encoder, which no registry serves:
 * keeps the frames, their delays and an exact transparent colour, and writes them with madgag's AnimatedGifEncoder.
 */
package net.jmge.gif;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

public class Gif89Encoder {
	private final List<Gif89Frame> frames = new ArrayList<Gif89Frame>();
	private Color transparent;

	public Gif89Encoder(Image img) throws IOException {
		addFrame(img);
	}

	public void addFrame(Image img) throws IOException {
		if (!(img instanceof BufferedImage))
			throw new IOException("not a BufferedImage");
		frames.add(new Gif89Frame((BufferedImage) img));
	}

	public void setComments(String comments) {
	}

	public void setTransparentColor(Color c) {
		transparent = c;
	}

	public Gif89Frame getFrameAt(int i) {
		return frames.get(i);
	}

	public void encode(OutputStream out) throws IOException {
		AnimatedGifEncoder e = new AnimatedGifEncoder() {
			protected void analyzePixels() {
				super.analyzePixels();
				if (transparent == null)
					return;
				transIndex = -1;
				for (int i = 0; i < indexedPixels.length && transIndex < 0; i++)	// the entry of the pixels of exactly that colour
					if (((image.getRGB(i % width, i / width) ^ transparent.getRGB()) & 0xffffff) == 0)
						transIndex = indexedPixels[i] & 0xff;
				for (int i = 0; i < usedEntry.length && transIndex < 0; i++)	// else an unused entry, so nothing is erased
					if (!usedEntry[i])
						transIndex = i;
			}
		};
		if (!e.start(out))
			throw new IOException("gif start failed");
		if (transparent != null)
			e.setTransparent(transparent, true);
		for (Gif89Frame f : frames) {
			e.setDelay(f.delay * 10);
			if (!e.addFrame(f.image))
				throw new IOException("gif frame failed");
		}
		if (!e.finish())
			throw new IOException("gif finish failed");
	}
}
