/*
 * Sends real mail through JavaMail to a mail server started as a child process, then reads each
 * recipient's inbox over POP3 to check the subject, body and attachment. A second test checks that
 * a missing sender or an empty recipient list makes sendMessage return false.
 */
package net.dortatra.tools.mail;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs GreenMail's standalone server, copied into target/ by the build, on 127.0.0.1:25 and :3110. */
public class JavaMailTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static Process greenMail;

	@BeforeClass
	public static void startGreenMail() throws Exception {
		// Runs a separate JVM from the current java.home, with its output sent to
		// target/greenmail.log.
		greenMail = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dgreenmail.smtp.hostname=127.0.0.1", "-Dgreenmail.smtp.port=25",
				"-Dgreenmail.pop3.hostname=127.0.0.1", "-Dgreenmail.pop3.port=3110",
				"-Dgreenmail.users=mailer:s3cret@example.test,to:pw@example.test,cc:pw@example.test",
				"-jar", "target/greenmail-standalone.jar")
				.redirectErrorStream(true).redirectOutput(new File("target/greenmail.log")).start();
		// Waits for each port to accept a TCP connection, retrying every 200 ms. The assertion
		// gives up after 150 tries, about 30 seconds, or as soon as the process has exited.
		for (int port : new int[] { 25, 3110 }) {
			for (int i = 0;; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					assertTrue("GreenMail did not start", i < 150 && greenMail.isAlive());
					Thread.sleep(200);
				}
			}
		}
	}

	@AfterClass
	public static void stopGreenMail() throws Exception {
		// Destroys the process by its pid, then waits until it has really ended.
		ProcessHandle.of(greenMail.pid()).ifPresent(ProcessHandle::destroy);
		greenMail.waitFor();
	}

	/**
	 * No port is set here, and the server listens for SMTP on 25.
	 */
	private JavaMail mailer(MailAttrs attrs) {
		JavaMail mail = new JavaMail();
		mail.setHost("127.0.0.1");
		mail.setUserName("mailer");
		mail.setPassword("s3cret");
		mail.setAttrs(attrs);
		return mail;
	}

	/**
	 * Subject, body and one Cc are fixed, while the sender and recipients vary between tests.
	 */
	private static MailAttrs attrs(String from, String... to) {
		MailAttrs attrs = new MailAttrs();
		attrs.setSubject("月报");
		attrs.setFrom(from);
		attrs.setTo(to);
		attrs.setCc(new String[] { "cc@example.test" });
		attrs.setContents("这是正文");
		return attrs;
	}

	/**
	 * Expects exactly one message, so the inbox must hold only this test's mail.
	 */
	private static Message lastMessage(Store store, String user) throws Exception {
		store.connect("127.0.0.1", 3110, user, "pw");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		Message[] messages = inbox.getMessages();
		assertEquals(1, messages.length);
		return messages[0];
	}

	@Test
	public void sendsSubjectBodyAndAttachmentToToAndCc() throws Exception {
		File attachment = tmp.newFile("report-1.txt");
		Files.write(attachment.toPath(), "附件内容 bytes".getBytes("UTF-8"));
		MailAttrs attrs = attrs("mailer@example.test", "to@example.test");
		attrs.setAttachFiles(new File[] { attachment });
		assertTrue(mailer(attrs).sendMessage());

		// The Cc recipient must receive the same message as the To recipient.
		for (String user : new String[] { "to", "cc" }) {
			Store store = Session.getInstance(new Properties()).getStore("pop3");
			Message msg = lastMessage(store, user);
			assertEquals("月报", msg.getSubject());
			Multipart parts = (Multipart) msg.getContent();
			assertEquals("这是正文", parts.getBodyPart(0).getContent());
			Part file = parts.getBodyPart(1);
			// decodeText undoes any MIME encoding of the file name before the comparison.
			assertEquals(attachment.getName(), MimeUtility.decodeText(file.getFileName()));
			assertArrayEquals(Files.readAllBytes(attachment.toPath()), IOUtils.toByteArray(file.getInputStream()));
			store.close();
		}
	}

	@Test
	public void missingFromOrToFails() {
		assertFalse(mailer(attrs(null, "to@example.test")).sendMessage());
		// No recipient addresses at all.
		assertFalse(mailer(attrs("mailer@example.test")).sendMessage());
	}
}
