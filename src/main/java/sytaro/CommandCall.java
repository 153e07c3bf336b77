/*
 * Starts an external command, optionally in a working directory, and closes its standard input.
 * Two threads drain stdout and stderr into the caller's buffers. The exit status is then polled
 * once a second until the timeout. The call returns the exit code, or -1 after destroying a
 * process that ran too long. The buffers are only appended to, so reusing them accumulates output
 * across calls.
 */
package sytaro;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommandCall {
	
	private StringBuffer outBuffer;
	private StringBuffer errorBuffer;
	private int timeout = 30;
    
	public CommandCall(StringBuffer outBuffer, StringBuffer errorBuffer)
	{
		this.outBuffer = outBuffer;
		this.errorBuffer = errorBuffer;
	}
	
	public int call(String command) throws IOException, InterruptedException
	{
		return call(command, null);
	}

	public int call(String command, String workingDirectory) throws IOException, InterruptedException
	{
		Process process=null;
		if (workingDirectory == null) {
			// Runtime.exec(String) splits the command on whitespace, so quotes do not group an
			// argument.
			process = Runtime.getRuntime().exec(command);
		}
		else {
			process = Runtime.getRuntime().exec(command, null, new File(workingDirectory));
		}
		// With stdin closed, a command that reads input sees end of stream instead of waiting.
		process.getOutputStream().close();
		// Reading both streams at once keeps the process from blocking on a full pipe.
		InputStreamThread out = new InputStreamThread(process.getInputStream(), outBuffer);
		InputStreamThread err = new InputStreamThread(process.getErrorStream(), errorBuffer);
		Thread thread1 = new Thread(out);
		Thread thread2 = new Thread(err);
		thread1.start();
		thread2.start();
		int seconds = 0;
		int ret = 0;
		
		while (true) {
			try {
				ret = process.exitValue();
				// The output of a process that ends at once may still be unread.
				thread1.join();
				thread2.join();
				return ret;
			}
			catch (IllegalThreadStateException itse) {
				// Polled once a second, so the process is destroyed after about timeout+1 seconds,
				// and -1 tells that it was killed.
				if (seconds > timeout) {
					process.destroy();
					return -1;
				}
				
				Thread.sleep(1000);
				seconds++;
			}
		}
	}
	
    public class InputStreamThread implements Runnable{
    	private InputStream inputStream;
    	private StringBuffer outBuffer;
    	
    	public InputStreamThread(InputStream inputStream, StringBuffer outBuffer)
    	{
    		this.inputStream = inputStream;
    		this.outBuffer = outBuffer;
    	}

		/**
		 * Lines are joined with "\r\n" using the platform default charset. An IOException ends
		 * reading quietly, keeping what was read so far.
		 */
		public void run()
		{
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				
				String str;
				
				while((str=in.readLine())!=null) {
					// A buffer that already holds text gets a separator before the first new line
					// too.
					if (outBuffer.length() > 0) {
						outBuffer.append("\r\n");
					}
					outBuffer.append(str);
				}
				
				inputStream.close();
			}
			catch (IOException ioe) {
				try {
					inputStream.close();
				}
				catch (IOException ioex) {
				}
			}
		}
    }


	public int getTimeout() {
		return timeout;
	}


	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
