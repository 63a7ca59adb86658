/*
 * Runs as a thread that keeps emptying one output stream of a running process. run polls once a
 * second, reading only the bytes already available so that a read never waits. It stops when the
 * process has exited, the stream reports its end, a read throws, or cancel interrupts the thread.
 */
package com.fentanix.engine.content.thumbnail;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;

/**
 * Drains an output stream of a process in the background while the process runs,
 * optionally writing what it reads to the trace log.
 */

public class StreamGobbler extends Thread{
	
	private static final Logger logger = Logger.getLogger(StreamGobbler.class, SubSystem.ThumbnailGeneration);
	
	InputStream is = null;
	Process process = null;
	
	boolean showStreamInLogs = false;
	
	public StreamGobbler(InputStream is, Process p, boolean showStreamInLogs){
		this.is = is;
		this.process = p;
		this.showStreamInLogs = showStreamInLogs;
	}
	
	@Override
	public void run() {
		int bytesRead = -1;
		
		// Both a stream and a process are needed; without either, the thread ends at once.
		if(is == null || this.process == null) return;
		
		if(logger.isDetailTraceEnabled()){
			logger.traceDetail("Start Thumbnail Generation Stream Consumer Thread " + this.getId());			
		}
		
		while(true){
			// Checked before each read, so the loop ends as soon as the process has exited or the
			// thread is interrupted.
			if(interrupted() || !isProcessAlive()){
				if(logger.isDetailTraceEnabled()){
					if(!isProcessAlive()){
						logger.traceDetail("Thumbnail Generation Stream Consumer Thread " + this.getId() + " terminated after process finished.");
					}else{
						logger.traceDetail("Thumbnail Generation Stream Consumer Thread " + this.getId() + " terminated after interruption.");
					}
				}
				break;
			}
			
			try {
				// readStream returns 0 when nothing is available, so only a real end of stream
				// ends the loop here.
				bytesRead = this.readStream();
				if(bytesRead == -1){
					break;
				}else{
					try {
						sleep(1000); // wake up every seconds to empty the buffer unless the process have exit 
					} catch (InterruptedException ie) {
						if(logger.isDetailTraceEnabled()){
							logger.traceDetail("Thumbnail Generation Stream Consumer Thread " + this.getId() + " is interrupted.");
						}	
						if(this.showStreamInLogs){
							// What is left is read only when it is being logged; otherwise it
							// stays in the stream.
							this.readStream(); // before exist, read anything left in the buffer
						}
						if(logger.isDetailTraceEnabled()){
							logger.traceDetail("Thumbnail Generation Stream Consumer Thread " + this.getId() + " is stopped.");
						}	
						break;
					}
				}								
			}catch (Throwable e) {
				if(logger.isDetailTraceEnabled()){
					logger.traceDetail("Thumbnail Generation Stream Consumer Thread " + this.getId() + " is terminated by exception " + e.getMessage());
				}	
				break;
			}			
		}
		
		if(logger.isDetailTraceEnabled()){
			logger.traceDetail("Exit Thumbnail Generation Stream Consumer Thread: " + this.getId());
		}
		
		return;
	}
	
	public void cancel(){
		interrupt();
	}
	
	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, and that
	 * exception is the only sign of being alive; a missing process counts as not alive.
	 */
	private boolean isProcessAlive(){
		boolean isAlive = false;
		if(this.process == null){
			return isAlive;
		}
		
		try{
			this.process.exitValue();
		}catch(IllegalThreadStateException itse){
			isAlive = true;
		}		
		
		return isAlive;
	}
	
	/**
	 * Reads exactly as many bytes as available() reports. Returns 0 when none are available and -1
	 * when the stream has ended; bytes are decoded as UTF-8 only for logging.
	 */
	private int readStream() throws Exception{
		int bytesAva = is.available();
		int bytesRead = 0;
		if(bytesAva > 0){
			byte[] b = new byte[bytesAva];
			bytesRead = is.read(b, 0, bytesAva);
			if(bytesRead == -1){
				if(logger.isDetailTraceEnabled()){
					logger.traceDetail("Thumbnail Generation Stream Consumer Thread " + this.getId() + " finsihed reading.");	
				}
			}else{
				if(this.showStreamInLogs){
					if(logger.isDetailTraceEnabled()){
						logger.traceDetail("Thumbnail Generation Stream Conumser Thread " + this.getId() + " read: " + new String(b, 0, bytesRead, "UTF-8"));
					}
				}
			}
		}
		
		return bytesRead;
	}

}
