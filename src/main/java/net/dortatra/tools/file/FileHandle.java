/*
 * Static helpers for listing a directory's direct entries with optional suffix or exact-name
 * filters, deleting files and directory trees, building File comparators, and copying streams. The
 * listing methods return null for a null, empty or missing path or a plain file, otherwise the
 * array File.listFiles gives. State decides whether filter matches are kept or dropped.
 * FileRWHandle keeps one static buffer size used by every copy, so changing it affects all
 * callers.
 */
package net.dortatra.tools.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.logging.Logger;

public class FileHandle {
	/**
	 * contain keeps only entries that match a filter, ignore keeps only those that do not.
	 */
	public enum State{
		ignore,
		contain;
	}
	private static final Logger log = Logger.getLogger(FileHandle.class.getName());
	/**
	 * Keys accepted by getComparator; any other value sorts by name.
	 */
	public static final String Order_Field_MTIME = "mtime";
	public static final String Order_Field_SIZE = "size";
	public static final String Order_Field_NAME = "name";
	
	/**
	 * Counts direct entries, subdirectories and hidden ones included; -1 when the path is missing
	 * or a regular file.
	 */
	public static int getFileCount(String dir) {
		File file = new File(dir);
		if (file.exists() && !file.isFile()){
			return file.listFiles().length;
		}
		return -1;
	}
	
	public static File[] iterateFile(String dir) {
		if(dir==null || dir.length()==0){
			return null;
		}
		File file = new File(dir);
		return iterateFile(file);
	}
	
	public static File[] iterateFile(File dir) {
		if(dir==null || !dir.exists()){
			return null;
		}
        if (!dir.isFile()){
            return dir.listFiles();
        }
        return null;
	}
	
	/**
	 * Hidden entries are dropped, directories are kept only when isContentDir is true, and files
	 * are matched by name suffix; with no suffixes every visible file is kept. Example: contain
	 * with .txt keeps a.txt, ignore with .txt keeps a.log.
	 */
	public static File[] iterateFileByTypeFilter(String dir, final boolean isContentDir, final State ignoreOrContainFilterType, final String... filterType) {
		if(dir==null || dir.length()==0){
			return null;
		}
		File file = new File(dir);
        if (file.exists() && !file.isFile()){
			return file.listFiles(new FileFilter(){
				@Override
				public boolean accept(File pathname) {
					if (pathname.isHidden())
						return false;
					if (pathname.isDirectory())
						return isContentDir;
					else {
						if (filterType!=null && filterType.length!=0) {
							boolean isMatched = false;
							for (String type : filterType) {
								if (pathname.getName().endsWith(type)) {
									isMatched = true;
									break;
								}
							}
							// Keep when a contain filter matched or an ignore filter did not.
							if ((ignoreOrContainFilterType==State.contain && isMatched) || (!isMatched && ignoreOrContainFilterType==State.ignore))
								return true;
							return false;
						} else {
							return true;
						}
					}
				}
			});
		} else {
			log.warning("路径不存在或不是目录！");
			return null;
		}
	}

	/**
	 * Case-sensitive exact match on the entry name, applied to files and directories alike, hidden
	 * ones included; with no names the unfiltered listing from iterateFile is returned.
	 */
	public static File[] iterateFileByNameFilter(String dir, final State ignoreOrContain, final String... names) {
		if(dir==null || dir.length()==0){
			return null;
		}
		File file = new File(dir);
        if (file.exists() && !file.isFile()){
			if (names!=null && names.length!=0) {
				return file.listFiles(new FilenameFilter(){
					@Override
					public boolean accept(File dir, String name) {
						boolean isMatched = false;
						for (String dest : names) {
							if (dest.equals(name)) {
								isMatched = true;
								break;
							}
						}
						if ((ignoreOrContain==State.contain && isMatched) || (!isMatched && ignoreOrContain==State.ignore))
							return true;
						return false;
					}
				});
			}
			return iterateFile(dir);
		} else {
			log.warning("路径不存在或不是目录！");
			return null;
		}
	}
	
	
	/**
	 * Prints each file and directory name below dir to standard output, descending into each
	 * subdirectory as it is met.
	 */
	private static void recursion(String dir){
		File file = new File(dir);
		if(!file.exists()){
			return;
		}else{
			File[] files = file.listFiles();
			for(File f : files){
				if(f.isDirectory()){//如果是文件夹
					System.out.println("文件夹:"+f.getName());
					recursion(f.getPath());
				}
				else{
					System.out.println("文件:"+f.getName());
				}
			}
		}
	}
	
	/**
	 * Directories are emptied first because File.delete removes only empty ones; returns true when
	 * the file is already absent.
	 */
	public static boolean deleteFile(File file){
		if(file.exists() && file.isDirectory()){
			deleteDir(file);
		}
		if(file.exists()){
			return file.delete();
		}else{
			return true;
		}
	}
	
	/**
	 * Removes children recursively, giving each child a final delete after its contents are gone;
	 * dir itself is deleted here only when it was already empty, otherwise deleteFile deletes it
	 * afterwards.
	 */
	protected static void deleteDir(File dir){
		if(dir!=null && dir.exists()){
			File[] farr = dir.listFiles();
			if(farr.length==0){
				dir.delete();
			}
			for(int i=0;i<farr.length;i++){
				if(farr[i].isDirectory()){
					if(farr[i].listFiles().length==0){
						farr[i].delete();
					}else{
						deleteDir(farr[i]);
					}
				}
				farr[i].delete();
			}
		}
	}
	
	/**
	 * Time and size are compared as longs with < and >, and isAsc false flips the sign; orderField
	 * must be non-null.
	 */
	public static Comparator<File> getComparator(String orderField,final boolean isAsc){
		//使用mtime
		if(orderField.equals(Order_Field_MTIME)){
			return new Comparator<File>(){
				@Override
				public int compare(File file0, File file1) {
					if(file0.lastModified()>file1.lastModified()){
						return isAsc? 1:-1;
					}else if(file0.lastModified()<file1.lastModified()){
						return isAsc? -1:1;
					}
					return 0;
				}
			};
		}else if(orderField.equals(Order_Field_SIZE)){//使用大小
			return new Comparator<File>(){

				@Override
				public int compare(File file0, File file1) {
					if(file0.length()>file1.length()){
						return isAsc? 1:-1;
					}else if(file0.length()<file1.length()){
						return isAsc? -1:1;
					}
					return 0;
				}
				
			};
		}
		return new Comparator<File>(){//默认使用文件名

			@Override
			public int compare(File file0, File file1) {
				// Compares names only, case-sensitively, so same-named files in different
				// directories compare equal.
				int c = file0.getName().compareTo(file1.getName());
				return isAsc? c : -c;
			}
			
		};
	}
	/**
	 * 替换"\"为"/"
	 */
	protected static String replaceFileSeparator(String path) {
		// Example: a\b\c.txt becomes a/b/c.txt; a null path throws.
		return path.replace("\\", "/");
	}
	
	
	public static class FileRWHandle{
		/**
		 * Shared by every copy in the JVM; it must be greater than zero, since it sizes the buffer
		 * and the length of each read.
		 */
		private static int bufSize = 1024;
		/**
		 * 从源读数据写到目标路径。
		 */
		public static void writerFile(File from, File to) throws Exception {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(from));
				// to is created or truncated; in is closed before out.
				out = new BufferedOutputStream(new FileOutputStream(to));
				transIOStream(in, out);
			} finally {
				if (in != null) in.close();
				if (out != null) out.close();
			}
		}
		/**
		 * 输入流写到输出流。
		 */
		public static void transIOStream(InputStream in,OutputStream out) throws IOException {
			// A null output is allowed: the input is then read to its end and discarded.
			if(in == null){
				throw new IOException("InputStream is required!");
			}
			byte[] buf = new byte[bufSize];
			int temp = 0;
			// read may return fewer bytes than bufSize, so only temp bytes are written each pass.
			while ((temp = in.read(buf,0,bufSize))!=-1) {
				if(out!=null)out.write(buf,0,temp);
			}
			if(out!=null)out.flush();
		}
		/**
		 * InputStream转byteArray
		 */
		public static byte[] getBytes(InputStream input) throws IOException   
		{   
			// Reads input to its end without closing it; closing a ByteArrayOutputStream leaves
			// its bytes readable.
			ByteArrayOutputStream result = new ByteArrayOutputStream();   
			transIOStream(input,result);
			result.close();   
			return result.toByteArray();   
		}
		
		public static int getBufSize() {
			return bufSize;
		}
		public static void setBufSize(int bufSize) {
			FileRWHandle.bufSize = bufSize;
		}
	}
}
