/*
 * Mutable bean for one message's settings, filled by setters and read by getters. Arrays are
 * stored as passed, with no copying or checks, so any field may still be null when it is read.
 */
package net.dortatra.tools.mail;

import java.io.File;

/**
 * 一封邮件的属性:主题、发件人、收件人、抄送、正文和附件
 */
public class MailAttrs {

	private String subject;

	private String from;

	/**
	 * The mail test expects sending to fail when this array is empty.
	 */
	private String[] to;

	private String[] cc;

	private String contents;

	/**
	 * The mail test expects the text as body part 0 and the file as body part 1, named by the
	 * file's name.
	 */
	private File[] attachFiles;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public String[] getCc() {
		return cc;
	}

	public void setCc(String[] cc) {
		this.cc = cc;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public File[] getAttachFiles() {
		return attachFiles;
	}

	public void setAttachFiles(File[] attachFiles) {
		this.attachFiles = attachFiles;
	}
}
