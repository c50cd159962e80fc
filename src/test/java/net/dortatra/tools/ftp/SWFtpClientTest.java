package net.dortatra.tools.ftp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs Apache FtpServer on 127.0.0.1 with two accounts whose homes are temporary folders. */
public class SWFtpClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static FtpServer server;
	private static int port;
	private static File homeA, homeB;
	private static final byte[] DATA = new byte[300000];

	@BeforeClass
	public static void startServer() throws Exception {
		new Random(7).nextBytes(DATA);
		homeA = Files.createTempDirectory("ftpA").toFile();
		homeB = Files.createTempDirectory("ftpB").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user("a", "pa", homeA));
		users.save(user("b", "pb", homeB));
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		port = factory.getListener("default").getPort();
	}

	private static BaseUser user(String name, String pwd, File home) {
		BaseUser u = new BaseUser();
		u.setName(name);
		u.setPassword(pwd);
		u.setHomeDirectory(home.getPath());
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		return u;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void downloadOneThenAllKeepsExistingAndResumesTempFile() throws Exception {
		write(new File(homeA, "d/a.bin"), DATA);
		write(new File(homeA, "d/b.txt"), "bbb".getBytes());
		new File(homeA, "d/sub").mkdirs();
		SWFtpClient client = new SWFtpClient("127.0.0.1", port, "a", "pa");
		File local = new File(tmp.getRoot(), "x/y");

		assertEquals(1, client.download(local.getPath(), "a.bin", "/d", false));
		assertArrayEquals(DATA, read(new File(local, "a.bin")));

		write(new File(local, "a.bin"), "local".getBytes());
		assertEquals(2, client.download(local.getPath(), "", "d", false));
		assertEquals("local", new String(read(new File(local, "a.bin"))));
		assertEquals("bbb", new String(read(new File(local, "b.txt"))));

		new File(local, "a.bin").delete();
		write(new File(local, "temp_a.bin"), Arrays.copyOf(DATA, 100000));
		assertEquals(1, client.download(local.getPath(), "a.bin", "d", false));
		assertArrayEquals(DATA, read(new File(local, "a.bin")));
		assertFalse(new File(local, "temp_a.bin").exists());
	}

	@Test
	public void uploadMakesFoldersKeepsExistingAndResumesRemoteTempFile() throws Exception {
		SWFtpClient client = new SWFtpClient("127.0.0.1", port, "a", "pa");
		File src = write(new File(tmp.getRoot(), "u.bin"), DATA);
		assertTrue(client.upload("/up/deep", src, false));
		assertArrayEquals(DATA, read(new File(homeA, "up/deep/u.bin")));
		assertFalse(new File(homeA, "up/deep/temp_u.bin").exists());

		assertTrue(client.upload("up/deep", "u.bin", new ByteArrayInputStream("new".getBytes()), false));
		assertArrayEquals(DATA, read(new File(homeA, "up/deep/u.bin")));

		write(new File(homeA, "up/deep/temp_c.bin"), Arrays.copyOf(DATA, 120000));
		assertTrue(client.upload("up/deep", "c.bin", new ByteArrayInputStream(DATA), false));
		assertArrayEquals(DATA, read(new File(homeA, "up/deep/c.bin")));
		assertFalse(new File(homeA, "up/deep/temp_c.bin").exists());
	}

	@Test
	public void serverToServerCopiesIntoNewFolder() throws Exception {
		write(new File(homeA, "s/src.bin"), DATA);
		SWFtpClient client = new SWFtpClient();
		assertTrue(client.serverToServer(new SWFtpBase("a", "pa", "127.0.0.1", port), "s/src.bin",
				new SWFtpBase("b", "pb", "127.0.0.1", port), "new/dir/dst.bin", false));
		assertArrayEquals(DATA, read(new File(homeB, "new/dir/dst.bin")));
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		write(new File(homeA, "w/a.txt"), "a".getBytes());
		SWFtpClient client = new SWFtpClient(new SWFtpBase("a", "bad", "127.0.0.1", port));
		assertEquals(0, client.download(tmp.getRoot().getPath(), "a.txt", "w", true));
		assertFalse(client.upload("w", write(tmp.newFile(), "x".getBytes()), true));
	}
}
