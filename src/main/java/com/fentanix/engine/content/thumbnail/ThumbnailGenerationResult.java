package com.fentanix.engine.content.thumbnail;

/**
 * 
 * Simple class to encapsulate Thumbnail generation information.
 *
 * 
 */
public class ThumbnailGenerationResult
{
	// byte[] of thumbnail file if result is successful, otherwise null
	private byte[] thumbImageResult;

	// Exception object if thumbnail generation is failed
	private Exception thumbGenerationException;

	// boolean shows whether the exception can be retried
	private boolean isExceptionRetriable;

	// boolean shows whether the thumbnail has been processed
	private boolean hasBeenProcessed;

	/**
	 * Success result: never retriable and always processed. Passing null bytes gives a result
	 * where isResultNull() is true.
	 */
	public ThumbnailGenerationResult(byte[] imageBytes)
	{
		this.thumbImageResult = imageBytes;
		this.thumbGenerationException = null;
		this.isExceptionRetriable = false;
		this.hasBeenProcessed = true;
	}

	public ThumbnailGenerationResult(Exception exception, boolean isRetriable)
	{
		// Failure result marked as processed.
		this(exception, isRetriable, true);
	}

	/**
	 * processed=false marks an input that was never attempted, as opposed to one that failed.
	 */
	public ThumbnailGenerationResult(Exception exception, boolean isRetriable, boolean processed)
	{
		this.thumbGenerationException = exception;
		this.isExceptionRetriable = isRetriable;
		this.thumbImageResult = null;
		this.hasBeenProcessed = processed;
	}

	/**
	 * Get the byte array of the particular thumbnail 
	 * @return the byte array of the appropriate thumbnail
	 */
	public byte[] getThumbImageResult()
	{
		return this.thumbImageResult;
	}

	/**
	 * Get the exception if there is any
	 * @return the generation exception, or null
	 */
	public Exception getThumbGenerationException()
	{
		return this.thumbGenerationException;
	}

	public boolean isExceptionRetriable()
	{
		return this.isExceptionRetriable;
	}

	public boolean isResultImageBytes()
	{
		return (this.thumbImageResult != null);
	}

	public boolean isResultException()
	{
		return (this.thumbGenerationException != null);
	}

	/**
	 * True when neither bytes nor an exception were set.
	 */
	public boolean isResultNull()
	{
		return ((this.thumbImageResult == null) && (this.thumbGenerationException == null));
	}

	public boolean hasBeenProcessed()
	{
		return this.hasBeenProcessed;
	}
}
