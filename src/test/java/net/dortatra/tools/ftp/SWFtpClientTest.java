/*
 * Drives SWFtpClient end to end against an in-process FTP server. Class setup starts one server on
 * a free loopback port, shared by every test. Each test writes fixtures straight into the account
 * homes and checks the results on disk. Coverage includes download of one file or a whole folder,
 * upload with folder creation, temp_ partial files on either side, server-to-server copy, aborted
 * transfers and failed login.
 */
package net.dortatra.tools.ftp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import net.dortatra.tools.OpenFiles;

import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Apache FtpServer on 127.0.0.1 with two accounts whose homes are temporary folders, and a
 * third, c, that logs in to b's home at /in. Downloads of any cut.bin stop after 1000 bytes with 426.
 */
public class SWFtpClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static FtpServer server;
	private static int port;
	private static File homeA, homeB;
	/**
	 * 300000 bytes, so the partial copies of 100000 and 120000 bytes used below are clearly
	 * shorter.
	 */
	private static final byte[] DATA = new byte[300000];

	@BeforeClass
	public static void startServer() throws Exception {
		// A fixed seed keeps the payload the same on every run.
		new Random(7).nextBytes(DATA);
		homeA = Files.createTempDirectory("ftpA").toFile();
		homeB = Files.createTempDirectory("ftpB").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 asks for any free port, and the real port is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user("a", "pa", homeA));
		users.save(user("b", "pb", homeB));
		users.save(user("c", "pc", homeB));
		new File(homeB, "in").mkdirs();
		factory.setUserManager(users);
		// Builds a native view for each login, and only for c changes into in before the session
		// uses it.
		factory.setFileSystem(u -> {
			FileSystemView view = new NativeFileSystemFactory().createFileSystemView(u);
			if (u.getName().equals("c"))
				view.changeWorkingDirectory("in");
			return view;
		});
		factory.getFtplets().put("cut", new DefaultFtplet() {
			@Override
			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// Other downloads take the server's normal path.
				if (!request.getArgument().endsWith("cut.bin"))
					return FtpletResult.DEFAULT;
				session.write(new DefaultFtpReply(150, "Opening"));
				try {
					// Sends only the first 1000 payload bytes over the data connection.
					session.getDataConnection().openConnection().transferToClient(session, new ByteArrayInputStream(DATA, 0, 1000));
				} catch (Exception e) {
					// Wrapped because this callback may only throw FtpException or IOException.
					throw new IOException(e);
				}
				session.getDataConnection().closeDataConnection();
				session.write(new DefaultFtpReply(426, "Transfer aborted"));
				// After the 426 reply, SKIP keeps the server from running its own download for
				// this request.
				return FtpletResult.SKIP;
			}
		});
		server = factory.createServer();
		server.start();
		port = factory.getListener("default").getPort();
	}

	private static BaseUser user(String name, String pwd, File home) {
		BaseUser u = new BaseUser();
		u.setName(name);
		u.setPassword(pwd);
		u.setHomeDirectory(home.getPath());
		// Write permission is needed for uploads and new folders.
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

		// Returns the count of files fetched, 1 here. The remote folder has a leading slash here
		// and none later, and the local x/y is created.
		assertEquals(1, client.download(local.getPath(), "a.bin", "/d", false));
		assertArrayEquals(DATA, read(new File(local, "a.bin")));

		write(new File(local, "a.bin"), "local".getBytes());
		// An empty name fetches the folder's files and gives 2. The local a.bin written above must
		// be left as it was.
		assertEquals(2, client.download(local.getPath(), "", "d", false));
		assertEquals("local", new String(read(new File(local, "a.bin"))));
		assertEquals("bbb", new String(read(new File(local, "b.txt"))));

		new File(local, "a.bin").delete();
		write(new File(local, "temp_a.bin"), Arrays.copyOf(DATA, 100000));
		// The partial temp_a.bin of 100000 bytes must end as the full a.bin, with no temp_ file
		// left.
		assertEquals(1, client.download(local.getPath(), "a.bin", "d", false));
		assertArrayEquals(DATA, read(new File(local, "a.bin")));
		assertFalse(new File(local, "temp_a.bin").exists());
	}

	@Test
	public void uploadMakesFoldersKeepsExistingAndResumesRemoteTempFile() throws Exception {
		SWFtpClient client = new SWFtpClient("127.0.0.1", port, "a", "pa");
		File src = write(new File(tmp.getRoot(), "u.bin"), DATA);
		// The missing remote folders up/deep are created, and no temp_u.bin may remain.
		assertTrue(client.upload("/up/deep", src, false));
		assertArrayEquals(DATA, read(new File(homeA, "up/deep/u.bin")));
		assertFalse(new File(homeA, "up/deep/temp_u.bin").exists());

		// Uploading to an existing name with overwrite off still returns true, but the remote file
		// stays unchanged.
		assertTrue(client.upload("up/deep", "u.bin", new ByteArrayInputStream("new".getBytes()), false));
		assertArrayEquals(DATA, read(new File(homeA, "up/deep/u.bin")));

		// A remote partial temp_c.bin of 120000 bytes must end as the full c.bin and then
		// disappear.
		write(new File(homeA, "up/deep/temp_c.bin"), Arrays.copyOf(DATA, 120000));
		assertTrue(client.upload("up/deep", "c.bin", new ByteArrayInputStream(DATA), false));
		assertArrayEquals(DATA, read(new File(homeA, "up/deep/c.bin")));
		assertFalse(new File(homeA, "up/deep/temp_c.bin").exists());

		client = new SWFtpClient("127.0.0.1", port, "c", "pc");
		// For c, whose session starts in /in, the leading slash still resolves to homeB/abs/dir.
		assertTrue(client.upload("/abs/dir", "f.txt", new ByteArrayInputStream("f".getBytes()), false));
		assertEquals("f", new String(read(new File(homeB, "abs/dir/f.txt"))));
	}

	@Test
	public void serverToServerCopiesIntoNewFolder() throws Exception {
		write(new File(homeA, "s/src.bin"), DATA);
		SWFtpClient client = new SWFtpClient();
		// Reads from account a and writes to account b, and the missing new/dir on b is created.
		assertTrue(client.serverToServer(new SWFtpBase("a", "pa", "127.0.0.1", port), "s/src.bin",
				new SWFtpBase("b", "pb", "127.0.0.1", port), "new/dir/dst.bin", false));
		assertArrayEquals(DATA, read(new File(homeB, "new/dir/dst.bin")));
	}

	@Test
	public void abortedTransfersFail() throws Exception {
		write(new File(homeA, "c/cut.bin"), DATA);
		SWFtpClient client = new SWFtpClient("127.0.0.1", port, "a", "pa");
		// The 426 cut makes the copy return false and leaves no destination file.
		assertFalse(client.serverToServer(new SWFtpBase("a", "pa", "127.0.0.1", port), "c/cut.bin",
				new SWFtpBase("b", "pb", "127.0.0.1", port), "cut/cut.bin", false));
		assertFalse(new File(homeB, "cut/cut.bin").exists());
		// The cut download gives 0, and its local temp_cut.bin must be closed.
		assertEquals(0, client.download(tmp.getRoot().getPath(), "cut.bin", "c", false));
		assertFalse(OpenFiles.isOpen(new File(tmp.getRoot(), "temp_cut.bin")));
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		write(new File(homeA, "w/a.txt"), "a".getBytes());
		SWFtpClient client = new SWFtpClient(new SWFtpBase("a", "bad", "127.0.0.1", port));
		// A bad password gives 0 for the download and false for the upload, without throwing.
		assertEquals(0, client.download(tmp.getRoot().getPath(), "a.txt", "w", true));
		assertFalse(client.upload("w", write(tmp.newFile(), "x".getBytes()), true));
		FtpStatistics stats = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
		// Polls for up to 5 seconds until the server's live connection count reaches 0, which
		// shows both failed logins disconnected.
		for (int i = 0; i < 50 && stats.getCurrentConnectionNumber() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, stats.getCurrentConnectionNumber());
	}
}
