package net.dortatra.tools.shell;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
		
		String value = execute("java","-version");
		System.out.println(value);

	}

	/**
	 * Splits on whitespace only, so an argument containing spaces becomes several tokens and
	 * quotes are kept as literal characters. An empty command gives a zero-length array.
	 */
	public static String exec(String command) {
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
			// Closing the child's stdin at once means a command that reads input sees end of input
			// instead of waiting for it.
			porc.getOutputStream().close();
			perr = porc.getErrorStream();
			pin = porc.getInputStream();
			br = new BufferedReader(new InputStreamReader(pin));

			while ((line = br.readLine()) != null) {
				sb.append(line).append(CRLF);
			}

			// The error stream is read only after stdout has reached end of stream. Its lines are
			// printed, not returned.
			br = new BufferedReader(new InputStreamReader(perr));

			while ((line = br.readLine()) != null) {
				System.err.println("exec()Error: " + line);
			}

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
		// Holds stdout with every line ended by the platform separator. It is an empty string if
		// the process could not be started.
		return sb.toString();
	}
	/**
	 * Stdout bytes are decoded with the platform default charset. Returns null if anything throws
	 * before the result is built.
	 */
	public static String execute(String... cmd) {
		String result = null;
		Process process = null;
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd);
			process = builder.start();
			InputStream in = process.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileHandle.FileRWHandle.transIOStream(in, out);
			result = new String(out.toByteArray());
			
			InputStream errIn = process.getErrorStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(errIn));
			String line = "";
			while ((line = br.readLine()) != null) {
				System.err.println("shell exe error: " + line);
			}
			process.waitFor();
			in.close();
			out.close();
			br.close();
		} catch (Exception e) {
			System.err.println(e.toString());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}

}
