// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, gone from the JDK since Java 7.
package com.sun.image.codec.jpeg;

/**
 * Settings of a JPEG encoding: only the quality, from 0.0 (smallest) to 1.0 (best).
 */
public class JPEGEncodeParam
{
	private float quality = 0.75f;

	/**
	 * @param forceBaseline kept for the callers; javax.imageio writes baseline JPEG anyway
	 */
	public void setQuality(float quality, boolean forceBaseline)
	{
		if (quality < 0f || quality > 1f)
			throw new IllegalArgumentException("JPEG quality must be in 0.0 to 1.0: " + quality);
		this.quality = quality;
	}

	public float getQuality()
	{
		return quality;
	}
}
