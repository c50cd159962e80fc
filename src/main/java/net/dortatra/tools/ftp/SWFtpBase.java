/*
 * Holds the login and address that one FTP connection needs. The four values are fixed by the
 * constructor and only read back, and the tests pass them as the source and target of a
 * server-to-server copy.
 */
package net.dortatra.tools.ftp;

/**
 * 一个FTP服务器的账号信息
 */
public class SWFtpBase {

	private String userName;
	private String pwd;
	private String serverHost;
	private int port;

	public SWFtpBase(String userName, String pwd, String serverHost, int port) {
		this.userName = userName;
		this.pwd = pwd;
		this.serverHost = serverHost;
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPwd() {
		return pwd;
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getPort() {
		return port;
	}
}
