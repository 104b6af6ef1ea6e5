// Stand-in for com.sun.image.codec.jpeg.ImageFormatException, gone from the JDK since Java 7.
package com.sun.image.codec.jpeg;

/**
 * Raised when an image cannot be written as JPEG.
 */
public class ImageFormatException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ImageFormatException(String message)
	{
		super(message);
	}
}
