/*
 * Decodes a whole GIF stream into the frames of an AnimationDrawable inside the constructor. The
 * stream is read fully into data, then parsed in order with pos as the one shared cursor: the
 * logical screen, the optional global color table, then a loop over blocks. Graphic control
 * extensions set disposal, delay and transparency for the next image, and each image is
 * LZW-decoded by decode and drawn onto a screen-sized canvas. Each frame is a full-screen bitmap
 * of that canvas, so an image changes only the pixels it covers.
 */
package com.galdeto.mudrunfun;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An AnimationDrawable of every frame of a GIF, each shown for its own delay.
 */
public class GifAnimationDrawable extends AnimationDrawable {

	private byte[] data;
	private int pos;

	public GifAnimationDrawable(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) > 0)
			out.write(buffer, 0, n);
		is.close();
		data = out.toByteArray();

		//Logical screen after the 6 byte signature
		pos = 6;
		int width = readShort();
		int height = readShort();
		int packed = read();
		pos += 2;
		// The low three bits give the table size as 2 << n entries: n = 1 gives 4 colors, n = 7
		// gives 256.
		int[] globalTable = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : null;
		int[] canvas = new int[width * height];
		// transparent starts at -1 so that no color index, 0 to 255, matches it.
		int delay = 0, disposal = 0, transparent = -1;

		while (pos < data.length)
		{
			int block = read();
			if (block == 0x21) //extension
			{
				if (read() == 0xF9) //graphic control: disposal, delay, transparency
				{
					pos++;
					int p = read();
					disposal = (p >> 2) & 7;
					// GIF delays are in hundredths of a second: a stored 15 becomes 150 ms.
					delay = readShort() * 10;
					int index = read();
					transparent = (p & 1) != 0 ? index : -1;
				}
				// Consumes the data sub-blocks up to their zero terminator; after a graphic
				// control block's fields only the terminator is left.
				readBlocks();
			}
			else if (block == 0x2C) //image
			{
				int left = readShort(), top = readShort(), w = readShort(), h = readShort();
				int p = read();
				int[] table = (p & 0x80) != 0 ? readTable(2 << (p & 7)) : globalTable;
				byte[] pixels = decode(w * h);
				// Disposal 3 needs the canvas as it was before this image, so it is copied before
				// drawing.
				int[] before = disposal == 3 ? canvas.clone() : null;

				int[] rows = new int[h];
				int line = 0;
				if ((p & 0x40) != 0) //interlaced
				{
					// Maps each stored row to its canvas row by the four interlace passes: for h =
					// 10, rows becomes 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
					int[] starts = { 0, 4, 2, 1 }, steps = { 8, 8, 4, 2 };
					for (int pass = 0; pass < 4; pass++)
						for (int r = starts[pass]; r < h; r += steps[pass])
							rows[line++] = r;
				}
				else
					for (; line < h; line++)
						rows[line] = line;

				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++)
					{
						int index = pixels[y * w + x] & 0xFF;
						int cx = left + x, cy = top + rows[y];
						// Transparent pixels keep what earlier frames drew; indexes past the table
						// and pixels beyond the screen are dropped.
						if (index != transparent && index < table.length && cx < width && cy < height)
							canvas[cy * width + cx] = table[index];
					}
				}
				// A missing or zero delay shows the frame for 100 ms.
				addFrame(new BitmapDrawable(Resources.getSystem(), Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888)), delay > 0 ? delay : 100);

				if (disposal == 2) //restore the frame's area to the background
				{
					for (int y = top; y < top + h && y < height; y++)
						for (int x = left; x < left + w && x < width; x++)
							canvas[y * width + x] = 0;
				}
				else if (disposal == 3) //restore to the previous frame
					canvas = before;
				delay = 0;
				disposal = 0;
				transparent = -1;
			}
			else
				break; //trailer
		}
	}

	private int read()
	{
		return pos < data.length ? data[pos++] & 0xFF : 0;
	}

	private int readShort()
	{
		// Little-endian: the bytes 0x40 then 0x01 give 0x140, which is 320.
		return read() | (read() << 8);
	}

	private int[] readTable(int size)
	{
		int[] table = new int[size];
		for (int i = 0; i < size; i++)
			table[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
		return table;
	}

	/**
	 * Reads data sub-blocks up to their terminator and returns their bytes joined.
	 */
	private byte[] readBlocks()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = read()) > 0)
		{
			size = Math.min(size, data.length - pos);
			out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	/**
	 * Decodes the LZW coded color indexes of one image.
	 */
	private byte[] decode(int count)
	{
		int minSize = read();
		byte[] code = readBlocks();
		// For a minimum size of 2, codes 0 to 3 are colors, 4 clears, 5 ends, new strings start at
		// 6, and codes begin 3 bits wide.
		int clear = 1 << minSize, end = clear + 1;
		int codeSize = minSize + 1, next = clear + 2, old = -1, first = 0;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;

		byte[] pixels = new byte[count];
		int n = 0, bit = 0;
		// Stops once every pixel is filled or too few bits remain for a full code; pixels that are
		// never reached stay 0.
		while (n < count && bit + codeSize <= code.length * 8)
		{
			int c = 0;
			// Codes are packed least significant bit first: a first byte of 0x8C read as a 3-bit
			// code gives 4.
			for (int i = 0; i < codeSize; i++, bit++)
				c |= ((code[bit >> 3] >> (bit & 7)) & 1) << i;
			if (c == clear)
			{
				codeSize = minSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (c == end)
				break;
			if (old == -1)
			{
				pixels[n++] = suffix[c];
				old = first = c;
				continue;
			}
			int in = c, top = 0;
			if (c >= next) //the code being defined: the old string and its first index
			{
				stack[top++] = (byte) first;
				c = old;
			}
			// Pushes the suffixes in reverse until the root code below clear, which is the
			// string's first index.
			while (c >= clear)
			{
				stack[top++] = suffix[c];
				c = prefix[c];
			}
			first = suffix[c] & 0xFF;
			stack[top++] = (byte) first;
			while (top > 0 && n < count)
				pixels[n++] = stack[--top];
			if (next < 4096)
			{
				prefix[next] = old;
				suffix[next] = (byte) first;
				next++;
				// Codes widen when the next free code no longer fits: with 3-bit codes, reaching 8
				// makes them 4 bits, and they stop at 12.
				if (next == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			old = in;
		}
		return pixels;
	}
}
