/*
 * Sends one plain-text mail with optional file attachments over authenticated SMTP. The caller
 * sets host, user name, password and a MailAttrs carrying sender, recipients, subject, body and
 * files, then calls sendMessage. sendMessage builds the message through createMessage, whose first
 * step init opens the SMTP transport. It then sends to every TO and CC address and closes the
 * transport whether or not sending worked. Failures are printed and reported as a false return
 * instead of being thrown.
 */
package net.dortatra.tools.mail;

import java.io.File;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.dortatra.tools.string.StringUtils;

/**
 * 
 * <p>
 * Title: JavaMail
 * </p>
 * <p>
 * Description: Java发送邮件处理类
 * </p>
 * 
 */
public class JavaMail {

	private final String MAIL_SMTP_HOST = "mail.smtp.host";

	private final String MAIL_SMTP_AUTH = "mail.smtp.auth";

	private final String MAIL_TIME_OUT = "mail.smtp.timeout";

	private MailAttrs attrs;

	private String host;

	private String userName;

	private String password;

	private Transport ts;

	private Session session;

	public static void main(String args[]) {

		MailAttrs atts = new MailAttrs();

		atts.setSubject("Mail测试");

		atts.setFrom("user@mail.example");

		atts.setTo(new String[] { "user@mail.example" });

		atts.setCc(new String[] { "user@mail.example" });

		atts.setContents("测试邮件");

		JavaMail jm = new JavaMail();

		jm.setAttrs(atts);

		jm.setHost("mail.example");

		jm.setUserName("user");

		jm.setPassword("PASSWORD");

		jm.sendMessage();
	}

	/**
	 * Host, user name and password must all be non-blank before anything connects; the server is
	 * asked for authentication with a 3000 ms timeout.
	 */
	private void init() throws MessagingException {

		if (StringUtils.isBlank(host) || StringUtils.isBlank(userName) || StringUtils.isBlank(password)) {

			throw new MessagingException("The MAIL.SMTP.HOST" + " and " + "MAIL.USERNAME" + " and " + "MAIL.PASSWORD is required!!!");

		}

		Properties props = new Properties();

		props.put(MAIL_SMTP_HOST, host);

		// 验证SMTP的登录用户和密码是否正确
		props.put(MAIL_SMTP_AUTH, "true");
		// 邮件发送超时时间(毫秒)
		props.put(MAIL_TIME_OUT, "3000");
		MAuthenticator auth = new MAuthenticator(userName, password);

		this.session = Session.getDefaultInstance(props, auth);

		this.ts = session.getTransport("smtp");

		// The transport is connected before the message is built, so if a later check in
		// createMessage throws, the open connection is still released by close in sendMessage.
		ts.connect(host, userName, password);

	}

	private Message createMessage() throws Exception {

		// init must run first because the MimeMessage below needs the session it creates.
		init();

		Message msg = new MimeMessage(session);

		msg.setSentDate(new Date());

		if (StringUtils.isBlank(attrs.getFrom()))

			throw new Exception("没有指定发件人!");

		msg.setFrom(new InternetAddress(attrs.getFrom()));

		if (StringUtils.isNotBlank(attrs.getSubject()))

			msg.setSubject(attrs.getSubject());

		// A sender and at least one TO address are required; subject and CC are optional.
		if (attrs.getTo() == null || attrs.getTo().length == 0)

			throw new Exception("没有指定收件人!");

		msg.addRecipients(Message.RecipientType.TO, getAddress(attrs.getTo()));

		if (attrs.getCc() != null && attrs.getCc().length != 0)

			msg.addRecipients(Message.RecipientType.CC, getAddress(attrs.getCc()));

		Multipart mpart = new MimeMultipart();

		// A blank body adds no text part, so a message may carry only attachments.
		if (StringUtils.isNotBlank(attrs.getContents())) {

			BodyPart contentsPart = new MimeBodyPart();

			contentsPart.setContent(attrs.getContents(), "text/plain;charset=GBK");

			mpart.addBodyPart(contentsPart);

		}

		File[] attachments = attrs.getAttachFiles();

		if (attachments != null && attachments.length != 0) {

			for (File file : attachments) {

				BodyPart attachPart = new MimeBodyPart();

				attachPart.setDataHandler(new DataHandler(new FileDataSource(file)));

				// 附件名按RFC 2047以GBK编码
				String fileName = "=?GBK?B?" + Base64.getEncoder().encodeToString(file.getName().getBytes("GBK")) + "?=";

				attachPart.setFileName(fileName);

				mpart.addBodyPart(attachPart);

			}

		}

		msg.setContent(mpart);

		// saveChanges fills in derived headers such as the multipart content types before the
		// message is sent.
		msg.saveChanges();

		return msg;

	}

	public boolean sendMessage() {
		boolean isSuccess = true;
		try {
			Message msg = createMessage();

			// getAllRecipients returns both the TO and the CC addresses added in createMessage.
			ts.sendMessage(msg, msg.getAllRecipients());
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			close();
		}
		return isSuccess;
	}

	/**
	 * Converts each string in order; the first malformed address stops the conversion with
	 * AddressException.
	 */
	public Address[] getAddress(String[] address) throws AddressException {

		Address[] addrs = new InternetAddress[address.length];

		for (int i = 0; i < address.length; i++)

			addrs[i] = new InternetAddress(address[i]);

		return addrs;

	}

	public void close() {

		if (ts != null) {

			try {

				ts.close();

			} catch (MessagingException e) {

				// A failed close is only printed, so sendMessage's result still reflects the send
				// itself.
				e.printStackTrace();

			}

		}

	}

	public MailAttrs getAttrs() {

		return attrs;

	}

	public void setAttrs(MailAttrs attrs) {

		this.attrs = attrs;

	}

	public String getHost() {

		return host;

	}

	public void setHost(String host) {

		this.host = host;

	}

	public String getUserName() {

		return userName;

	}

	public void setUserName(String userName) {

		this.userName = userName;

	}

	public String getPassword() {

		return password;

	}

	public void setPassword(String password) {

		this.password = password;

	}

}
