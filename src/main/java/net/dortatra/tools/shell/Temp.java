/*
 * Tries out two ways of running a child process. The static execute copies stdout into a byte
 * buffer with IOUtils.copy while RunTimeUtil.printLines echoes stderr, then prints progress
 * markers and the decoded result. executeCommand starts a command list and reads stdout and stderr
 * on the instance's two-thread executor. It uses how long the child ran to decide whether to stop
 * or start it again, and the fields state, quitFlag and p carry that loop's state.
 */
package net.dortatra.tools.shell;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class Temp {
	private int state;
	private boolean quitFlag;
	private Process p;
	private ExecutorService executor = Executors.newFixedThreadPool(2);

	public static void main(String[] args) {
		execute("notepad");
	}
	/**
	 * Reads all of stdout while stderr is printed on its own thread, then waits for exit. Result
	 * stays null if start fails.
	 */
	public static void execute(String... cmd){
		String result = null;
		Process process = null;
		try {
		    ProcessBuilder builder = new ProcessBuilder(cmd);
		    process = builder.start();
		    System.out.println("start之后");
		    InputStream in = process.getInputStream();
		    System.out.println("get p.inputstream");
		    InputStream errIn = process.getErrorStream();
		    System.out.println("get p.errorstream");
		    Thread errReader = RunTimeUtil.printLines(errIn, "shell exe error: ");
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    IOUtils.copy(in, out);
		    result = new String(out.toByteArray());
		    errReader.join();
		    System.out.println("waitFor...");
		    process.waitFor();
		    in.close();
		    out.close();
		 } catch (Exception e) {
		    e.printStackTrace();
		 }finally {
			 if(process!=null){
				 process.destroy();
			 }
		}
		 System.out.println("result====" + result);
	}

	/**
	 * 执行命令
	 * @param cmd
	 */

	private void executeCommand(List<String> cmd) {
		// The joined string, which ends with a space, is only printed; ProcessBuilder gets the
		// list itself, so an argument with spaces stays one argument.
		String c = "";
		for (int i = 0; i < cmd.size(); i++) {
			c += cmd.get(i) + " ";
		}
		System.out.println("prepare execute:" + c);
		int retryCount = 0;

		while (true) {
			try {
				ProcessBuilder pb = new ProcessBuilder(cmd);
				p = pb.start();
				System.out.println("after start()");
			} catch (IOException e1) {
				e1.printStackTrace();
				// If the start fails the loop ends at once, before any reader task is submitted.
				break;
			}
			InputStream in = p.getInputStream();
			System.out.println("getinput");
			InputStream err = p.getErrorStream();
			System.out.println("geterrorinput");
			// The executor has a thread for each reader, so stdout and stderr are read together.
			executor.execute(new Runnable() {
				public void run() {
					System.out.println("exe.in...........");
					BufferedReader br = new BufferedReader(
							new InputStreamReader(in));
					String line = null;
					try {
						while ((line = br.readLine()) != null) {
							System.out.println("OUT: " + line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			executor.execute(new Runnable() {
				public void run() {
					System.out.println("exe.errin...........");
					BufferedReader br = new BufferedReader(
							new InputStreamReader(err));
					String line = null;
					try {
						long timer = System.currentTimeMillis();
						while ((line = br.readLine()) != null) {
							// Every line is printed in both branches; a line containing "frame="
							// also resets the timer once at least 10000 ms have passed since the
							// last reset.
							if (line.indexOf("frame=") >= 0
									&& (System.currentTimeMillis() - timer) >= 10000) {
								System.out.println(line);
								timer = System.currentTimeMillis();
							} else {
								System.out.println(line);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});

			// 开始等待执行结果
			try {
				long t1 = System.currentTimeMillis();
				state = 0;
				p.waitFor();
				// A child that exits within 3000 ms ends the loop, for example after 1200 ms. One
				// that ran 5000 ms leads to a 100 ms pause, destroy and another start unless
				// quitFlag is true.
				if ((System.currentTimeMillis() - t1) < 3000) {
					state = -1;
					break;
				} else {
					state = -1;
					retryCount++;
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				break;
			}
			p.destroy();
			if (quitFlag){
				break;
			}
		}
		if(!quitFlag){
			System.out.println("执行失败") ;
			state = -1;
		}else{
			System.out.println("用户关闭线程池！") ;
		}
		// After shutdown the executor rejects new tasks, so a second executeCommand call on the
		// same instance fails at its first execute.
		executor.shutdown();
		System.out.println("程序退出..........");
		quitFlag = true;
	}
}
