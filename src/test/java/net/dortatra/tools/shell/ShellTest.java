/*
 * Runs real shell commands through RunTimeUtil, Temp and ShellProcess and checks their return
 * values or what they print to System.out. stdout swaps System.out for an in-memory stream around
 * a job and restores it in finally, so a failing job cannot leave output redirected. Temp's
 * private executeCommand is reached through ReflectionUtils.invokePrivateMethod with an explicit
 * List parameter type. The tests need a Unix-like system with sh, echo, seq, head, tr and touch.
 */
package net.dortatra.tools.shell;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import net.dortatra.tools.reflect.ReflectionUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShellTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String stdout(Runnable job) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void runTimeUtilReturnsStandardOutput() {
		// exec splits the string on whitespace, so echo gets a and b, and ends each line with
		// CRLF; execute keeps echo's own newline and gives null when the command cannot start.
		assertEquals("a b" + RunTimeUtil.CRLF, RunTimeUtil.exec("echo a   b"));
		assertEquals("x y" + RunTimeUtil.CRLF, RunTimeUtil.exec(new String[] { "echo", "x y" }));
		assertEquals("hi\n", RunTimeUtil.execute("echo", "hi"));
		assertNull(RunTimeUtil.execute("no-such-command-here"));
	}

	/**
	 * The timeout turns a blocked pipe into a test failure instead of a hung build.
	 */
	@Test(timeout = 30000)
	public void heavyErrorOutputDoesNotBlock() {
		// More than a pipe holds goes to stderr before stdout ends.
		String[] cmd = { "sh", "-c", "head -c 100000 /dev/zero | tr '\\0' e >&2; echo ok" };
		// Error output from the child that reaches System.err goes into a discarded buffer and is
		// restored in finally.
		PrintStream err = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try {
			assertEquals("ok" + RunTimeUtil.CRLF, RunTimeUtil.exec(cmd));
			assertEquals("ok\n", RunTimeUtil.execute(cmd));
			assertTrue(stdout(() -> Temp.execute(cmd)).contains("result====ok\n"));
			assertTrue(stdout(() -> executeCommand(Arrays.asList(cmd))).contains("程序退出"));
		} finally {
			System.setErr(err);
		}
	}

	/**
	 * List.class has to be given, because the runtime class of an Arrays.asList result is not List
	 * itself.
	 */
	private static void executeCommand(List<String> cmd) {
		ReflectionUtils.invokePrivateMethod(new Temp(), "executeCommand", new Object[] { cmd }, new Class[] { List.class });
	}

	@Test
	public void tempExecuteCommandEndsWhenStartFails() {
		assertTrue(stdout(() -> executeCommand(Arrays.asList("no-such-command-here"))).contains("执行失败"));
	}

	@Test
	public void shellStdShowsOutput() throws Exception {
		// 20000 lines exceed a pipe buffer, so seeing the last two lines shows that all output was
		// drained and printed.
		assertTrue(stdout(() -> ShellProcess.shellStd("seq 1 20000")).endsWith("\n19999\n20000\n"));
	}

	@Test
	public void shellRunsWithOutputDrained() throws Exception {
		File made = new File(tmp.getRoot(), "made");
		// touch prints nothing, so shell must add nothing to System.out, and the file existing
		// proves the command ran.
		assertEquals("", stdout(() -> ShellProcess.shell("touch " + made)));
		assertTrue(made.exists());
	}

	@Test
	public void tempExecutePrintsResult() throws Exception {
		assertTrue(stdout(() -> Temp.execute("echo", "done")).contains("result====done\n"));
	}
}
