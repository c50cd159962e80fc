/*
 * Runs a command string and drains both pipes of the child on threads of their own, as the class
 * comment explains. shellStd echoes each line of stdout and stderr to System.out through
 * ReadShowThread, while shell reads and discards both through ReadThread. Each closes the child's
 * stdin, waits for exit, joins both readers and destroys the process in finally. Exceptions are
 * printed, not thrown.
 */
package net.dortatra.tools.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 这个类分开写，是因为，java运行外部程序时，如果不处理好信息管道的读取，就会出现进程阻塞！
 * 
 */
public class ShellProcess {

	static class ReadShowThread extends Thread {
		BufferedReader pin;

		ReadShowThread(InputStream is) {
			pin = new BufferedReader(new InputStreamReader(is));
		}

		public void run() {
			String line = null;
			try {
				while ((line = pin.readLine()) != null) {
					System.out.println(line);
				}

				if (pin != null) {
					pin.close();
				}
			} catch (IOException e) {

			}
		}
	}

	static class ReadThread extends Thread {
		InputStream is;

		ReadThread(InputStream is) {
			this.is = is;
		}

		public void run() {
			try {
				// A null output makes transIOStream read to end-of-stream and drop the bytes,
				// which only keeps the pipe empty.
				transIOStream(is, null);
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 and flushes out once at the end; a null in
	 * is rejected with IOException.
	 */
	private static void transIOStream(InputStream in, OutputStream out)
			throws IOException {
		if (in == null) {
			throw new IOException("InputStream is required!");
		}
		byte[] buf = new byte[1024];
		int temp = 0;
		while ((temp = in.read(buf, 0, buf.length)) != -1) {
			if (out != null) {
				out.write(buf, 0, temp);
			}
		}
		if (out != null) {
			out.flush();
		}
	}

	/**
	 * Stdout and stderr are drained on their own threads so neither pipe fills while waitFor
	 * blocks. The reader threads are joined before destroy closes the streams.
	 */
	public static void shellStd(String cmd) {
		Process prc = null;
		try {
			prc = Runtime.getRuntime().exec(cmd);
			prc.getOutputStream().close();
			ReadShowThread rt = new ReadShowThread(prc.getInputStream());
			ReadShowThread et = new ReadShowThread(prc.getErrorStream());
			rt.start();
			et.start();
			prc.waitFor();
			rt.join();
			et.join();
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			if(prc!=null){
				prc.destroy();
			}
		}
	}

	public static void shell(String cmd) {
		Process prc = null;
		try {
			// Runtime.exec(String) splits cmd on whitespace, so the first word is taken as the
			// program.
			prc = Runtime.getRuntime().exec(cmd);
			prc.getOutputStream().close();
			ReadThread rt = new ReadThread(prc.getInputStream());
			ReadThread et = new ReadThread(prc.getErrorStream());
			rt.start();
			et.start();
			prc.waitFor();
			rt.join();
			et.join();
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			if(prc!=null){
				prc.destroy();
			}
		}
	}

	public static void main(String[] args) {
		shellStd("C:\\Program Files\\Notepad++\\notepad++.exe");
		
	}
}
