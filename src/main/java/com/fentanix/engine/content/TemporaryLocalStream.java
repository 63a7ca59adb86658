package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for a temporary file to convert it into an InputStream.
 *
 */
public class TemporaryLocalStream extends InputStream {
    
	private static Logger logger = Logger.getLogger(TemporaryLocalStream.class,SubSystem.ContentStorage);

	private File file;
	private InputStream input;

	/**
	 * bufferLength starts at -1, so the first read() fills the 32 KB (32,768 byte) buffer.
	 */
	private byte[] buffer;
	private int bufferOffset = 0, bufferLength = -1;
	
	/**
	 * @param file temporary file to read; it is deleted on close
	 * @throws IOException if the file cannot be opened
	 */
	protected TemporaryLocalStream(File file) throws IOException {
		this.file = file;
		this.input = new FileInputStream(file);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		
		if(bufferOffset>=bufferLength){
			if(null==buffer){
				buffer = new byte[1024*32];
			}
			// Returns -1 at end of file, which makes every later read() return -1.
			bufferLength = read(buffer);
			bufferOffset = 0;
		}
		
		if(bufferLength<0){
			return -1;
		}
		
		// The mask maps a signed byte to 0..255, for example -1 becomes 255. This way only end of
		// file returns -1.
		int value = ((int)buffer[bufferOffset])&0xff;
		bufferOffset++;
		
		return value;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] data) throws IOException {
		// Returns bytes left in the read() buffer first, then reads straight from the file.
		if(bufferOffset<bufferLength){
			int count = Math.min(data.length, bufferLength-bufferOffset);
			System.arraycopy(buffer, bufferOffset, data, 0, count);
			bufferOffset += count;
			return count;
		}
		return input.read(data);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		// The file is deleted even if closing the input fails. A failed delete is only logged.
		try {
			input.close();
		}
		finally {
			if(false==file.delete()){
				logger.warn("Unable to delete temporary file: "+file.getPath()+" : "+file.getName());
			}
		}
	}

}
