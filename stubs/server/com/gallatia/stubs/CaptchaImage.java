package com.gallatia.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Part of the cloud stand-in (CloudStub): draws a picture code as a PNG, each digit from a 3x5
 * grid of blocks, so that no font is needed.
 */
class CaptchaImage {
	private static final String[] DIGITS = {
			"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
			"111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };
	private static final int CELL = 4;

	/** The PNG of code, which holds digits only. */
	static byte[] png(String code) throws IOException {
		int width = CELL * 2 + code.length() * CELL * 4;
		int height = CELL * 7;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < code.length(); i++) {
			String glyph = DIGITS[code.charAt(i) - '0'];
			for (int cell = 0; cell < glyph.length(); cell++) {
				if (glyph.charAt(cell) == '1')
					g.fillRect(CELL + (i * 4 + cell % 3) * CELL, CELL + (cell / 3) * CELL, CELL, CELL);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
