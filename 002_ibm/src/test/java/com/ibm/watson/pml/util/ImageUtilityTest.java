/*
 * Tests ImageUtility. main reads an input image and writes a half-size JPEG, and strechImage
 * scales an image by a factor into JPEG bytes. Each output is read back with ImageIO to check its
 * format, its size and, for the sample, a pixel's colour.
 */
package com.ibm.watson.pml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ImageUtility halves the sample image into a JPEG.
 */
public class ImageUtilityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void halvesIntoJPEG() throws Exception
	{
		// Headless mode lets the AWT image code run without a display.
		System.setProperty("java.awt.headless", "true");
		File out = new File(tmp.getRoot(), "half.jpg");
		ImageUtility.main(new String[] { "samples/image.png", out.getPath() });
		try (ImageInputStream in = ImageIO.createImageInputStream(out))
		{
			ImageReader r = ImageIO.getImageReaders(in).next();
			// The format is taken from the reader chosen for the bytes, not from the .jpg file
			// name.
			assertEquals("jpeg", r.getFormatName().toLowerCase());
			r.setInput(in);
			BufferedImage img = r.read(0);
			// These are the halved dimensions; (30, 20) below is their centre.
			assertEquals(60, img.getWidth());
			assertEquals(40, img.getHeight());
			// The red disc in the middle of the sample stays red.
			int rgb = img.getRGB(30, 20);
			// Shifts and masks the packed RGB to get red (bits 16 to 23) and blue (bits 0 to 7);
			// the tolerance of 12 allows for JPEG loss.
			assertEquals(255.0, (rgb >> 16) & 0xff, 12);
			assertEquals(0.0, rgb & 0xff, 12);
		}
	}

	@Test
	public void shrinksAOnePixelImage() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		// A factor of 0.25 applied to one pixel would round to zero, yet the result stays 1 by 1.
		byte[] jpeg = ImageUtility.strechImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), 0.25f, 75);
		BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
		assertEquals(1, img.getWidth());
		assertEquals(1, img.getHeight());
	}

	@Test
	public void missingInputWritesNothing() throws Exception
	{
		File out = new File(tmp.getRoot(), "none.jpg");
		PrintStream err = System.err;
		// Silences whatever main prints to stderr about the missing file.
		System.setErr(new PrintStream(new java.io.ByteArrayOutputStream()));
		try
		{
			ImageUtility.main(new String[] { "samples/no-such-image.png", out.getPath() });
		}
		finally
		{
			System.setErr(err);
		}
		assertFalse(out.exists());
	}
}
