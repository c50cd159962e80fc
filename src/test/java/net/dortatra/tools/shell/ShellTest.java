package net.dortatra.tools.shell;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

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
		assertEquals("a b" + RunTimeUtil.CRLF, RunTimeUtil.exec("echo a   b"));
		assertEquals("x y" + RunTimeUtil.CRLF, RunTimeUtil.exec(new String[] { "echo", "x y" }));
		assertEquals("hi\n", RunTimeUtil.execute("echo", "hi"));
		assertNull(RunTimeUtil.execute("no-such-command-here"));
	}

	@Test
	public void shellStdShowsOutput() throws Exception {
		assertTrue(stdout(() -> ShellProcess.shellStd("seq 1 20000")).endsWith("\n19999\n20000\n"));
	}

	@Test
	public void shellRunsWithOutputDrained() throws Exception {
		File made = new File(tmp.getRoot(), "made");
		assertEquals("", stdout(() -> ShellProcess.shell("touch " + made)));
		assertTrue(made.exists());
	}

	@Test
	public void tempExecutePrintsResult() throws Exception {
		assertTrue(stdout(() -> Temp.execute("echo", "done")).contains("result====done\n"));
	}
}
