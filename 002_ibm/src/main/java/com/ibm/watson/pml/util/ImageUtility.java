package com.ibm.watson.pml.util;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This is a utility class for shrinking, converting and sharpening images,
 * producing jpeg data with Java.
 * 
 */
public class ImageUtility
{

	/**
	 * Transforms the input image (per bImageData) into a jpeg format and
	 * shrinks it.
	 * 
	 * @param bImageData -
	 *            The data associated with the input image.
	 * @param scale -
	 *            The scale of the stretching, clamped to 0..1, meaning shrink
	 *            to a size of scale * original.
	 * @param jpegQuality -
	 *            The scale, 0..100, of jpeg compression, where 100 denotes
	 *            perfect quality and least compression and 0 denotes minimal
	 *            quality and maximal compression.
	 * @throws InterruptedException
	 * @throws ImageFormatException
	 * @throws IOException
	 * @return bImageData transformed into a scaled jpeg byte array.
	 */
	public static byte[] strechImage(byte[] bImageData, float scale, int jpegQuality)
			throws InterruptedException,
			ImageFormatException, IOException
	{
		Image img = Toolkit.getDefaultToolkit().createImage(bImageData);
		// MediaTracker blocks until the asynchronously decoded toolkit image is loaded, so
		// getWidth and getHeight stop returning -1.
		MediaTracker mediaTracker = new MediaTracker(new java.awt.Container());
		mediaTracker.addImage(img, 0);
		mediaTracker.waitForID(0);
		return strechImage(img, scale, jpegQuality);
	}


	/**
	 * Transforms and shrinks the input image into a jpeg format
	 * 
	 * @param img -
	 *            The input image.
	 * @param scale -
	 *            The scale of the stretching, clamped to 0..1, meaning shrink
	 *            to a size of scale * original.
	 * @param jpegQuality -
	 *            The scale, 0..100, of jpeg compression, where 100 denotes
	 *            perfect quality and least compression and 0 denotes minimal
	 *            quality and maximal compression.
	 * @throws InterruptedException
	 * @throws ImageFormatException
	 * @throws IOException
	 * @return img transformed into a scaled jpeg byte array.
	 */
	public static byte[] strechImage(Image img, float scale, int jpegQuality)
			throws InterruptedException,
			ImageFormatException, IOException
	{
		// Clamped so the output is never larger than the input; each side is kept at least one
		// pixel below, since BufferedImage rejects a zero size.
		scale = Math.max(0, Math.min(scale, 1));
		// Adding 0.5 before truncating rounds to nearest, e.g. 0.5 * 301 = 150.5 becomes 151.
		int w = Math.max(1, (int) ((scale * img.getWidth(null)) + 0.5));
		int h = Math.max(1, (int) ((scale * img.getHeight(null)) + 0.5));

		// TYPE_INT_RGB drops any alpha channel, so transparent areas are rendered as black.
		BufferedImage workImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D workGraphics = workImage.createGraphics();
	    workGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		workGraphics.drawImage(img, 0, 0, w, h, null);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedOutputStream basOutputStream = new BufferedOutputStream(bos);
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(basOutputStream);
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(workImage);
		jpegQuality = Math.max(0, Math.min(jpegQuality, 100));
		// The encoder takes quality in 0.0 to 1.0, so 75 becomes 0.75; the false leaves the
		// default quantization tables unforced.
		param.setQuality(jpegQuality / 100.0F, false);

		encoder.setJPEGEncodeParam(param);

		encoder.encode(workImage);

		// Closing the buffered wrapper flushes it into bos; reading bos before this could return
		// truncated data.
		basOutputStream.close();
		return bos.toByteArray();
	}
	
	
	/**
	 * Decodes the bytes fully, then converts them as the Image overload does.
	 */
	public static byte[] colorToBlackWhite(byte[] bImageData, int jpegQuality, boolean deleteColor)
			throws InterruptedException,
			ImageFormatException, IOException
			{
		Image img = Toolkit.getDefaultToolkit().createImage(bImageData);
		MediaTracker mediaTracker = new MediaTracker(new java.awt.Container());
		mediaTracker.addImage(img, 0);
		mediaTracker.waitForID(0);
		return colorToBlackWhite(img, jpegQuality, deleteColor);
			}
	public static byte[] colorToBlackWhite(Image img, int jpegQuality, boolean deleteColor)
			throws InterruptedException,
			ImageFormatException, IOException
	{
		
		int w = img.getWidth(null);
		int h = img.getHeight(null);

		BufferedImage workImage = new BufferedImage(w, h, 
				(deleteColor)? BufferedImage.TYPE_BYTE_BINARY: BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D workGraphics = workImage.createGraphics();
	    workGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		workGraphics.drawImage(img, 0, 0, w, h, null);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedOutputStream basOutputStream = new BufferedOutputStream(bos);
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(basOutputStream);
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(workImage);
		jpegQuality = Math.max(0, Math.min(jpegQuality, 100));
		param.setQuality(jpegQuality / 100.0F, false);

		encoder.setJPEGEncodeParam(param);

		encoder.encode(workImage);

		basOutputStream.close();
		return bos.toByteArray();
	}
	
	
	/**
	 * The weights sum to 1, so flat areas keep their brightness while edges are boosted against
	 * their four neighbours.
	 */
	static float[] sharpKernel = {
		0.0f, -1.0f, 0.0f,
		-1.0f, 5.f, -1.0f,
		0.0f, -1.0f, 0.0f
	};
	public static byte[] sharpen(Image img, int jpegQuality)
	throws ImageFormatException, InterruptedException, IOException
	{
		// EDGE_NO_OP copies the one-pixel border unchanged, because the 3x3 kernel cannot be
		// centred there.
		BufferedImageOp sharpen = new ConvolveOp( new Kernel(3, 3, sharpKernel),ConvolveOp.EDGE_NO_OP, null );	
		return filter(img, jpegQuality, sharpen);
	}
	
	public static byte[] sharpen(byte[] bImageData, int jpegQuality)
	throws InterruptedException,
	ImageFormatException, IOException 
	{
		Image img = Toolkit.getDefaultToolkit().createImage(bImageData);
		MediaTracker mediaTracker = new MediaTracker(new java.awt.Container());
		mediaTracker.addImage(img, 0);
		mediaTracker.waitForID(0);
		return sharpen(img, jpegQuality);
	}
	

	private static byte[] filter(Image img, int jpegQuality, BufferedImageOp op)
			throws InterruptedException,
			ImageFormatException, IOException
	{

		int w = img.getWidth(null);
		int h = img.getHeight(null);

		BufferedImage workImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D workGraphics = workImage.createGraphics();
		workGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		workGraphics.drawImage(img, 0, 0, w, h, null);

		// A null destination makes the op allocate a new image rather than writing in place, which
		// a convolution cannot do.
		workImage = op.filter(workImage, null);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedOutputStream basOutputStream = new BufferedOutputStream(bos);
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(basOutputStream);
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(workImage);
		jpegQuality = Math.max(0, Math.min(jpegQuality, 100));
		param.setQuality(jpegQuality / 100.0F, false);

		encoder.setJPEGEncodeParam(param);

		encoder.encode(workImage);

		basOutputStream.close();
		return bos.toByteArray();
	}


	public static Image getImage(byte[] bImageData)
	throws InterruptedException
	{
		Image img = Toolkit.getDefaultToolkit().createImage(bImageData);
		MediaTracker mediaTracker = new MediaTracker(new java.awt.Container());
		mediaTracker.addImage(img, 0);
		mediaTracker.waitForID(0);
		return img;
	}

	public static byte[] readImageBytes(String relativePath)
	throws IOException
	{
		File imgPath = new File(relativePath);
		// The cast limits files to 2 GB, and a single read call may fill fewer bytes than
		// requested.
		byte[] bImageData = new byte[(int) imgPath.length()];
		FileInputStream fis = new FileInputStream(imgPath);
		fis.read(bImageData, 0, bImageData.length);
		fis.close();
		return bImageData;
	}

	public static Image readImage(String relativePath)
	throws IOException, InterruptedException
	{
		File imgPath = new File(relativePath);
		byte[] bImageData = new byte[(int) imgPath.length()];
		FileInputStream fis = new FileInputStream(imgPath);
		fis.read(bImageData, 0, bImageData.length);
		fis.close();
		return getImage(bImageData);
	}


	public static void saveImageBytes(byte[] imgByteVal, String relativePath)
	throws IOException
	{
		File f = new File(relativePath);
		FileOutputStream ps = new FileOutputStream(f);
		try {
			ps.write(imgByteVal, 0, imgByteVal.length);
		} finally {
			ps.close();
		}
	}

	public static void main(String args[])
	{
		try {
			byte[] bImageData = readImageBytes(args[0]);
			// Halves each dimension at full JPEG quality; args[0] is the input path and args[1]
			// the output path.
			byte[] bResizeImgData = strechImage(bImageData, 0.5f, 100);
			saveImageBytes(bResizeImgData, args[1]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
