/*
 * Moves files over FTP with Apache Commons Net. It downloads from the configured server into a
 * local directory, uploads a stream or local file to it, and copies a file from one server to
 * another. Each public operation opens its own connection through init and closes it in release,
 * so no connection is shared between calls. Every transfer writes to prefixForTempFile plus the
 * target name and renames it only after success, and a leftover temp file is resumed from its
 * size. Encoding, hidden-file listing and the prefix are read at each init, so setters affect
 * later calls only.
 */
package net.dortatra.tools.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dortatra.tools.springutils.Assert;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SWFtpClient {

	private final Logger log = LoggerFactory.getLogger(SWFtpClient.class);

	/**
	 * Control-channel charset given to each new FTPClient; it decides how non-ASCII file and
	 * directory names are sent and listed.
	 */
	private String encoding = "gbk";

	/**
	 * Passed to setListHiddenFiles, so the listings used by download and search include hidden
	 * entries when true.
	 */
	private boolean listHiddenFiles = false;

	/**
	 * Temp names are this prefix plus the target name, e.g. "temp_a.ts" for "a.ts"; a partial file
	 * is only found for resume if the same prefix is used on the next run.
	 */
	private String prefixForTempFile = "temp_";
	/**
	 * Connection details used by download and upload; serverToServer takes its servers as
	 * arguments instead.
	 */
	private String serverHost;
	private String userName;
	private String pwd;
	private int port = 21;
	
	/**
	 * Leaves host, user and password null and port 21, and no setter in this class fills them, so
	 * download and upload need one of the other constructors.
	 */
	public SWFtpClient(){
		
	}

	/**
	 * Copies the four values once; later changes to ftpBase are not seen.
	 */
	public SWFtpClient(SWFtpBase ftpBase) {

		Assert.notNull(ftpBase, "Illegal Argument Exception! 'SWFtpBase' is required!");
		this.serverHost = ftpBase.getServerHost();
		this.port = ftpBase.getPort();
		this.userName = ftpBase.getUserName();
		this.pwd = ftpBase.getPwd();
	}

	public SWFtpClient(String serverHost, int port, String userName, String pwd) {

		this.serverHost = serverHost;
		this.port = port;
		this.userName = userName;
		this.pwd = pwd;
	}
	
	/**
	 * Sample run copying one file between two servers with override off, so an existing
	 * destination file is kept.
	 */
	public static void main(String[] args) {
		try {
			SWFtpClient ftp = new SWFtpClient("localhost", 21, "demo", "<password>");
			ftp.setEncoding("gbk");
			SWFtpBase ftp_origin = new SWFtpBase("demo", "<password>", "localhost", 21);
			SWFtpBase ftp_dest = new SWFtpBase("guest", "<password>", "172.16.7.49", 21);
			ftp.serverToServer(ftp_origin, "测试/whcl.ts", ftp_dest, "卧虎藏龙.ts", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overload used by serverToServer, where each side has its own server details.
	 */
	private FTPClient init(SWFtpBase ftpBase) throws Exception {
		Assert.notNull(ftpBase, "Illegal Argument Exception! 'SWFtpBase' is required!");
		return init(ftpBase.getUserName(), ftpBase.getPwd(), ftpBase.getServerHost(), ftpBase.getPort());
	}

	/**
	 * 创建并连接FTPClient
	 */
	private FTPClient init(String userName, String pwd, String serverHost, int port) throws Exception {

		// Returns a connected, logged-in client or null; callers check for null, though connect
		// can still throw on network errors.
		FTPClient conn = new FTPClient();
		// Set before connect, because the control channel's reader and writer are created when the
		// connection opens.
		conn.setControlEncoding(encoding);
		conn.setListHiddenFiles(listHiddenFiles);
		conn.connect(serverHost, port);

		int reply = conn.getReplyCode();
		// Any non-2xx reply after connect or login closes the socket and yields null.
		if (!FTPReply.isPositiveCompletion(reply)) {
			log.error("FTP server({}:{}) refused connection.", serverHost, port);
			conn.disconnect();
			return null;
		}
		conn.login(userName, pwd);
		reply = conn.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			log.error("login ftpServer({}:{}) failure!!!", serverHost, port);
			conn.disconnect();
			return null;
		}

		FTPClientConfig ftpConf = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
		ftpConf.setServerLanguageCode("zh");

		conn.configure(ftpConf);
		// In passive mode the server opens the data port, so the client needs no inbound
		// connection for listings and transfers.
		conn.enterLocalPassiveMode();
		// Binary type keeps bytes unchanged, so a temp file's byte length matches the offset used
		// to resume.
		conn.setFileType(FTP.BINARY_FILE_TYPE);

		return conn;
	}

	/**
	 * Accepts null and never throws: it sends NOOP, logs out and disconnects, printing any error,
	 * so it can run in finally blocks.
	 */
	private void release(FTPClient conn) {

		try {

			if (conn != null && conn.isConnected()) {
				conn.noop();
				conn.logout();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将文件从服务器端复制到客户端
	 * 
	 * @param remotePath
	 *            文件在FTP上的路径
	 * @param fileName
	 *            文件在FTP上的名称
	 * @param localPath
	 *            文件在本地的路径
	 * @return 复制的文件个数
	 */
	public int download(String localPath, String fileName, String remotePath,boolean override) {

		// Counts files fetched, plus files skipped because they already exist without override; a
		// blank localPath returns 0 before connecting.
		int downloadCount = 0;
		if (StringUtils.isBlank(localPath)) {
			return downloadCount;
		}

		if (StringUtils.isBlank(remotePath)) {
			remotePath = "/";
		}

		FTPClient ftp = null;
		try {

			// 尝试三次
			for (int i = 0; i < 3; i++) {
				// Reconnects up to three times when the directory change fails; a null from init
				// stops the loop at once and the method returns 0.
				ftp = init(userName, pwd, serverHost, port);
				if (ftp == null || ftp.changeWorkingDirectory(remotePath)) {
					break;
				}
				ftp.logout();
				ftp.disconnect();
				ftp = null;
			}
			if (ftp == null) {
				return downloadCount;
			}

			// Only the working directory is listed and subdirectories are skipped, so nothing is
			// fetched recursively.
			FTPFile[] fs = ftp.listFiles();
			for (FTPFile ff : fs) {
				if (ff.getType() != FTPFile.DIRECTORY_TYPE) {
					MCopyStreamListener listener = new MCopyStreamListener();
					listener.setTotalSize(ff.getSize());
					ftp.setCopyStreamListener(listener);
					// With a fileName, only an exact case-sensitive match is fetched and the loop
					// then stops; with a blank one, every plain file is fetched, e.g. three files
					// with one failure returns 2.
					if (StringUtils.isNotBlank(fileName)) {
						if (ff.getName().equals(fileName)) {
							if (_download(ftp, localPath, ff.getName(),override)) {
								downloadCount++;
							}
							break;
						}
					} else {
						if (_download(ftp, localPath, ff.getName(),override)) {
							downloadCount++;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(ftp);
		}
		return downloadCount;
	}

	/**
	 * True on success or when the file exists and override is false; on failure the partial temp
	 * file stays for the next resume.
	 */
	private boolean _download(FTPClient ftp, String localPath, String fileName,boolean override) {

		OutputStream ous = null;
		try {

			File local = new File(localPath.trim());
			if (!local.exists()) {
				local.mkdirs();
			}
			// 注：上面未创建文件，将文件转到本地使用 FileOutputStream 会报错
			File localFile = new File(local, fileName);
			File tempFile = new File(local, prefixForTempFile + fileName);
			// Rejects names such as "../x" whose canonical path leaves the local directory,
			// checking both the final and the temp file.
			if (!isInsideDir(local, localFile) || !isInsideDir(local, tempFile)) {
				log.error("download file({}) failure!file name is outside of local path.", fileName);
				return false;
			}
			if (localFile.exists()) {
				if(!override){
					log.debug("本地已存在{}.",fileName);
					return true;
				}else {
					log.debug("删除原文件{}",localFile.delete()?"成功":"失败");
				}
			} 
			
			// An existing temp file is appended to and its length becomes the REST offset, e.g.
			// 4096 bytes on disk makes the server start at byte 4096.
			if (tempFile.exists()) {
				log.info("[下载续传]breakpoint resume...");
				ous = new FileOutputStream(tempFile, true);
				ftp.setRestartOffset(tempFile.length());
			}else {
				ous = new FileOutputStream(tempFile);
			}
			
			boolean isSuc = ftp.retrieveFile(fileName, ous);

			if (!isSuc) {
				int reply = ftp.getReplyCode();
				String msg = ftp.getReplyString();
				log.error("download file({}) failure!replycode={},msg={}", new Object[]{fileName, reply, msg});
				return false;
			}
			// Closed before renameTo so every byte is flushed to the temp file before it takes the
			// final name.
			ous.close();
			if (!tempFile.renameTo(localFile)) {
				log.error("下载完成，临时文件重命名时失败.");
				return false;
			}else {
				log.debug("{} download successfull", fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (ous != null) {
					ous.close();
				}
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * Adds a trailing separator before comparing canonical paths, so a sibling such as /data2 does
	 * not pass as inside /data.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * 将文件从客户端复制到服务器
	 * 
	 * @param remotePath
	 *            文件在FTP上的路径
	 * @param local
	 *            本地文件
	 * @param override
	 *            是否覆盖已存在的文件
	 * @return 上传结果
	 */
	public boolean upload(String remotePath, File local,boolean override){
		
		// The remote name is the local file's name; the delegate closes the stream once it has
		// passed its argument checks.
		try {
			return upload(remotePath, local.getName(), new FileInputStream(local),override);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns false without connecting on a null stream or blank remoteName; missing remote
	 * directories are created.
	 */
	public boolean upload(String remotePath, String remoteName, InputStream local,boolean override) {

		if (local == null || StringUtils.isBlank(remoteName)) {
			return false;
		}
		if (StringUtils.isBlank(remotePath)) {
			remotePath = "/";
		}

		FTPClient ftp = null;
		try {

			ftp = init(userName, pwd, serverHost, port);
			if (ftp == null) {
				return false;
			}
			
			if (!changeWorkingDir(remotePath, ftp, true)) {
				log.error("change working dir({}) failure when upload.", remotePath);
				return false;
			}
			
			// search matches case-insensitively, so an existing "A.ts" counts as present when
			// uploading "a.ts".
			FTPFile ffile = search(remoteName, ftp);
			if (ffile != null) {
				if (!override) {
					log.debug("服务器上已存在{}.return true.", remoteName);
					return true;
				} else {
					log.debug("删除原文件{}", ftp.deleteFile(remoteName) ? "成功" : "失败");
				}
			}

			// The stream is advanced by the temp file's size and the same size is sent as REST,
			// which assumes the stream started at byte 0.
			FTPFile ffile_temp = search(prefixForTempFile+remoteName, ftp);
			if (ffile_temp != null) {
				log.info("[上传续传]breakpoint resume...");
				local.skip(ffile_temp.getSize());
				ftp.setRestartOffset(ffile_temp.getSize());
			}
			
			MCopyStreamListener listener = new MCopyStreamListener();
			// For a file stream, available() estimates the bytes left after any skip, and that
			// becomes the listener's total.
			listener.setTotalSize(local.available());   
			ftp.setCopyStreamListener(listener);
			
			boolean isSuc = ftp.storeFile(prefixForTempFile+remoteName, local);

			if (isSuc) {
				if (!ftp.rename(prefixForTempFile+remoteName, remoteName)) {
					log.error("上传完成，临时文件重命名时失败.");
					return false;
				}else {
					log.debug("{} upload successfull!", remoteName);
				}
			} else {
				int reply = ftp.getReplyCode();
				String msg = ftp.getReplyString();
				log.error("upload file({}) failure!replycode={},msg={}", new Object[]{remoteName, reply, msg});
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Reached on every path inside the try, including early returns, so the stream and
			// connection are always closed there.
			try {
				local.close();
				release(ftp);
			} catch (IOException e) {

			}
		}

		return true;
	}

	/**
	 * 进入路径的工作目录
	 * */
	private boolean changeWorkingDir(String workingDir, FTPClient ftpClient, boolean isAutoCreateDir) {

		// On failure with isAutoCreateDir it walks the path one segment at a time, creating each
		// missing one, e.g. "/a/b" enters "/", then "a", then "b". Without isAutoCreateDir a
		// failed change still returns true.
		try {
			if (StringUtils.isBlank(workingDir)) {
				workingDir = "/";
			}
			// Backslashes become slashes so Windows-style paths split into segments.
			workingDir = workingDir.trim().replace("\\","/");
			boolean isChangeSuccess = ftpClient.changeWorkingDirectory(workingDir);
			if (!isChangeSuccess && isAutoCreateDir) {
				// An absolute path is made from the root, not from the login directory.
				if (workingDir.startsWith("/")) {
					ftpClient.changeWorkingDirectory("/");
				}
				String[] p = workingDir.split("/");
				for (String subDir : p) {
					// Skips the empty segments produced by leading or doubled slashes.
					if(StringUtils.isBlank(subDir)){
						continue;
					}
					if (!ftpClient.changeWorkingDirectory(subDir)) {
						boolean isMakeSuccess = ftpClient.makeDirectory(subDir);
						if (!isMakeSuccess) {
							return false;
						} else if (!ftpClient.changeWorkingDirectory(subDir)) {
							return false;
						}
					}
				}

				return true;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 从FTP服务器上搜索文件
	 * 
	 * @param fileName
	 *            文件名
	 * @return 找到的文件，未找到时为null
	 * @throws Exception
	 */
	private FTPFile search(String fileName, FTPClient ftp)
			throws Exception {
		// Lists the current working directory and returns the first case-insensitive name match.
		FTPFile[] files = ftp.listFiles();
		for (FTPFile ffile : files) {
			if (ffile.getName().equalsIgnoreCase(fileName)) {
				return ffile;
			}
		}

		return null;
	}

	/**
	 * 
	 * @param from
	 *            源服务器信息
	 * @param filePath_from
	 *            源文件路径
	 * @param to
	 *            目标服务器信息
	 * @param filePath_to
	 *            目标文件路径
	 * @return 成功:true
	 */
	public boolean serverToServer(SWFtpBase from, String filePath_from, SWFtpBase to, String filePath_to, boolean override) {

		// True on success or when the destination exists without override; the bytes pass through
		// this process from the origin's data stream into the destination's store.
		FTPClient origin = null;
		FTPClient dest = null;
		InputStream in_origin = null;
		try {

			Assert.notNull(from, "origin ftpserver is requied!");
			Assert.notNull(to, "dest ftpserver is requied!");
			Assert.isTrue(StringUtils.isNotBlank(filePath_from), "源文件路径不为能空!");
			Assert.isTrue(StringUtils.isNotBlank(filePath_to), "目标文件路径不为能空!");
			
			// 格式化路径
			filePath_from = filePath_from.replace("\\", "/");
			filePath_to = filePath_to.replace("\\", "/");

			// 连接FTP
			origin = init(from);
			if (origin == null) {
				return false;
			}
			
			dest = init(to);
			if (dest == null) {
				return false;
			}

			// source是源服务器信息，dest是目标服务器信息
			int index_origin = filePath_from.lastIndexOf("/");
			// Splits at the last slash, keeping it with the directory: "a/b.ts" gives "a/" and
			// "b.ts"; a bare name uses "/" as the directory.
			String dir_origin = index_origin == -1 ? "/" : filePath_from.substring(0, index_origin + 1);
			String name_origin = index_origin == -1 ? filePath_from : filePath_from.substring(index_origin + 1);
			log.debug("from:{}{}",dir_origin,name_origin);
			// Unlike the destination, the origin directory is not created and must already exist.
			if (!origin.changeWorkingDirectory(dir_origin)) {
				log.error("failure when change working dir on origin server.");
				return false;
			}

			FTPFile file_origin = search(name_origin, origin);
			if (file_origin == null) {
				log.error("Couldn't initiate transfer.  Check that filenames are valid.");
				return false;
			}

			int index_dest = filePath_to.lastIndexOf("/");
			String dir_dest = index_dest == -1 ? "/" : filePath_to.substring(0, index_dest + 1);
			String name_dest = index_dest == -1 ? filePath_to : filePath_to.substring(index_dest + 1);
			log.debug("to:{}{}",dir_dest,name_dest);
			if (!changeWorkingDir(dir_dest, dest, true)) {
				log.error("failure when change working dir on dest server.");
				return false;
			}

			// 先检查目标服务器上文件是否已存在
			FTPFile file_dest = search(name_dest, dest);
			if (file_dest != null) {
				if (!override) {
					log.debug("服务器上已存在{}.return true.", name_dest);
					return true;
				} else {
					log.debug("删除原文件{}", dest.deleteFile(name_dest)?"成功":"失败");
				}
			}

			// 检查目标服务器上的临时文件是否存在（断点续传）
			FTPFile file_dest_temp = search(prefixForTempFile+name_dest, dest);
			if (file_dest_temp != null) {
				log.info("[上传续传]breakpoint resume...");
				// Both sides get the same offset, e.g. a 1000-byte temp file makes the origin read
				// from byte 1000 and dest write from byte 1000.
				origin.setRestartOffset(file_dest_temp.getSize());
				dest.setRestartOffset(file_dest_temp.getSize());
			}

			// retrieveFileStream leaves RETR open; completePendingCommand must follow the stream's
			// close to read the origin's final reply.
			in_origin = origin.retrieveFileStream(name_origin);
			if (in_origin == null) {
				log.error("Couldn't initiate transfer.  Check that filenames are valid.");
				return false;
			}

			// The temp file is renamed to the final name only when storeFile succeeds and the origin
			// confirms that it sent the whole file.
			boolean isSuc = dest.storeFile(prefixForTempFile+name_dest, in_origin);
			in_origin.close();
			isSuc = origin.completePendingCommand() && isSuc;

			if (isSuc) {

				if (!dest.rename(prefixForTempFile+name_dest, name_dest)) {
					log.error("上传完成，临时文件重命名时失败.");
					return false;
				}else {
					log.debug("server to server transfer success!");
				}
			} else {
				// The reply shown is dest's, even when only the origin reported the failure.
				int reply = dest.getReplyCode();
				String msg = dest.getReplyString();
				log.error("server to server transfer failure!replycode={},msg={}", new Object[]{reply, msg});
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				in_origin.close();
			} catch (Exception e) {
			}
			release(origin);
			release(dest);
		}

		return true;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isListHiddenFiles() {
		return listHiddenFiles;
	}

	public void setListHiddenFiles(boolean listHiddenFiles) {
		this.listHiddenFiles = listHiddenFiles;
	}

	
	public String getPrefixForTempFile() {
		return prefixForTempFile;
	}

	public void setPrefixForTempFile(String prefixForTempFile) {
		this.prefixForTempFile = prefixForTempFile;
	}

}
