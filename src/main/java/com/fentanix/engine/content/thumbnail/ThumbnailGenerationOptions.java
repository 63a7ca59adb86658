package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;

/**
 * Mutable holder for generation options. Any field may be null; generate() treats null options, a
 * null format or a null color as the defaults.
 */
public class ThumbnailGenerationOptions
{
	private ThumbnailImageColor color;

	private ThumbnailImageFormat format;

	private ThumbnailImageSize size;

	public ThumbnailGenerationOptions(ThumbnailImageSize size, ThumbnailImageFormat format, ThumbnailImageColor color)
	{
		this.size = size;
		this.format = format;
		this.color = color;
	}

	/**
	 * Get the color
	 * 
	 * @return the image color
	 */
	public ThumbnailImageColor getColor()
	{
		return color;
	}

	/**
	 * Set the color.
	 * 
	 * @param color
	 * 
	 */
	public void setColor(ThumbnailImageColor color)
	{
		this.color = color;
	}

	/**
	 * Get the image format.
	 * 
	 * @return the image format
	 */
	public ThumbnailImageFormat getFormat()
	{
		return format;
	}

	/**
	 * Set the image format
	 * 
	 * @param format
	 * 
	 */
	public void setFormat(ThumbnailImageFormat format)
	{
		this.format = format;
	}

	/**
	 * Get the Size of the image.
	 * 
	 * @return the image size
	 */
	public ThumbnailImageSize getSize()
	{
		return size;
	}

	/**
	 * Set the size of the image.
	 * 
	 * @param size
	 * 
	 */
	public void setSize(ThumbnailImageSize size)
	{
		this.size = size;
	}

}
