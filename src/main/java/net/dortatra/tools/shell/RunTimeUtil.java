/*
 * Runs an external command and returns what it writes to stdout as text. exec(String) splits the
 * command into tokens for exec(String[]), which reads stdout line by line and ends each line with
 * CRLF. execute hands its arguments to ProcessBuilder and copies the raw stdout bytes through
 * FileHandle.FileRWHandle.transIOStream. Both start printLines on stderr before reading stdout,
 * join that thread once stdout ends, wait for exit and destroy the process in finally. Failures
 * are printed rather than thrown.
 */
package net.dortatra.tools.shell;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import net.dortatra.tools.file.FileHandle;

public class RunTimeUtil {
	public static final String CRLF = System.getProperty("line.separator");

	public static void main(String[] args) {

		String winRoot = System.getenv("windir");
		String processcmd = winRoot
				+ "\\system32\\wbem\\wmic.exe process get Caption,CommandLine,"
				+ "KernelModeTime,ReadOperationCount,ThreadCount,UserModeTime,WriteOperationCount";
		String s1 = "cmd /c sqlplus";
		String s2 = "cmd /c ipconfig /all";
		String s3 = "cmd /c dir c:";
		String s4 = "cmd /c netstat -a -n";
		
		// java -version writes its text to stderr, so that text is printed through printLines with
		// the execute prefix and value is usually empty.
		String value = execute("java","-version");
		System.out.println(value);

	}

	public static String exec(String command) {
		// Tokens are split on any whitespace with no quoting, so "cmd /c dir c:" becomes four
		// arguments and a path containing a space becomes two.
		StringTokenizer st = new StringTokenizer(command);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			cmdarray[i] = st.nextToken();
		}
		return exec(cmdarray);
	}

	public static String exec(String[] cmds) {
		int ret = 0;
		Process porc = null;
		InputStream perr = null;
		InputStream pin = null;
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader br = null;
		try {
			porc = Runtime.getRuntime().exec(cmds);
			// Closing the child's stdin at once means any read from it gets end-of-file instead of
			// waiting for input.
			porc.getOutputStream().close();
			perr = porc.getErrorStream();
			pin = porc.getInputStream();
			// The error stream is read on its own thread while stdout is read here. Its lines are
			// printed, not returned.
			Thread errReader = printLines(perr, "exec()Error: ");
			br = new BufferedReader(new InputStreamReader(pin));

			while ((line = br.readLine()) != null) {
				sb.append(line).append(CRLF);
			}
			// Joining here means every stderr line is printed before the exit code is checked and
			// the process destroyed.
			errReader.join();

			porc.waitFor();
			ret = porc.exitValue();

			if (ret != 0) {
				System.err.println("porc.exitValue() = " + ret);
			}

			if (br != null) {
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (porc != null) {
				porc.destroy();
			}
		}
		return sb.toString();
	}
	public static String execute(String... cmd) {
		String result = null;
		Process process = null;
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd);
			process = builder.start();
			InputStream in = process.getInputStream();
			InputStream errIn = process.getErrorStream();
			Thread errReader = printLines(errIn, "shell exe error: ");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileHandle.FileRWHandle.transIOStream(in, out);
			// The bytes are decoded with the platform default charset.
			result = new String(out.toByteArray());
			
			errReader.join();
			process.waitFor();
			in.close();
			out.close();
		} catch (Exception e) {
			System.err.println(e.toString());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}

	/**
	 * Prints each line of a child's error stream to System.err behind prefix, on a thread of its
	 * own, so that a full stderr pipe cannot stop the child while its stdout is read.
	 */
	static Thread printLines(final InputStream err, final String prefix) {
		Thread t = new Thread() {
			public void run() {
				BufferedReader br = new BufferedReader(new InputStreamReader(err));
				String line = null;
				try {
					while ((line = br.readLine()) != null) {
						System.err.println(prefix + line);
					}
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}

}
