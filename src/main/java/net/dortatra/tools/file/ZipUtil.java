/*
 * Creates and extracts zip archives with the Apache Ant zip classes, and reads a single entry into
 * memory. The zip overloads turn paths into Files and can write a META-INF entry first. They then
 * walk each input recursively through the private write that streams files into entries. unZip
 * extracts every entry under a target directory after checking that its canonical path stays
 * inside it, and writes each one through the other private write overload. Instance flags set
 * through the setters control hidden files, top-level folder naming, overwriting, deleting the
 * archive afterwards and the entry-name encoding, so one configured instance serves all calls.
 */
package net.dortatra.tools.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.dortatra.tools.string.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil {
	
	private static final Log LOG = LogFactory.getLog(ZipUtil.class);
	
	/**
	 * Checked in unZip: when false, an entry whose name equals a file already at the top of the
	 * target directory is skipped.
	 */
	private boolean isOverrideIfSameName_When_Inflater = true;
	/**
	 * When true, unZip deletes the archive only after every entry is extracted; a thrown exception
	 * skips the delete.
	 */
	private boolean isDeleteZipFile_When_InflaterFinish = false;
	/**
	 * When false, write skips hidden files, and hidden directories with all their contents.
	 */
	private boolean isContainsHiddenFile_When_Deflater = true;
	/**
	 * Only affects directory arguments of zip: when false, their children are stored at the
	 * archive root instead of under the folder name.
	 */
	private boolean isContainsTopLevelDir_When_Deflater = true;
	/**
	 * Charset for entry names, used both by the ZipFile readers and by the ZipOutputStream writer.
	 */
	private String encoding = "UTF-8"; //默认编码采用utf-8

	/**
	 * Returns the whole entry content as bytes, or null when the archive has no entry of that
	 * name.
	 */
	public byte[] readFileInZip(File zipFile, String name) throws IOException{
		if(zipFile==null||zipFile.isDirectory())
			throw new IllegalArgumentException("zipFile参数必须指定一个不能为空的压缩文件类型!");
		if(StringUtils.isBlank(name))
			throw new IllegalArgumentException("name不能为空.");
		// Entry names use forward slashes and no leading slash, so "\dir\a.txt" becomes
		// "dir/a.txt" before the lookup.
		name= name.replaceAll("\\\\", "/");
		if(name.startsWith("/"))
			name = name.substring(1);
		ZipFile zip = new ZipFile(zipFile,encoding);
		ZipEntry entry = zip.getEntry(name);
		if(entry==null){
			LOG.warn(zipFile.getName()+"中不存在"+name);
			zip.close();
			return null;
		}
		InputStream in = zip.getInputStream(entry);
		byte[] buf = IOUtils.toByteArray(in);
		zip.close();
		in.close();
		return buf;
	}
	
	/**
	 * 将指定的文件或文件夹压缩为指定的zip文件
	 * @param destZip 压缩后的zip文件路径
	 * @param path 将要压缩的文件或文件夹路径  同时支持多个文件夹压缩，也支持多个单个文件压缩，也支持混合着一起压缩
	 * @throws Exception
	 */
	public void zip(String destZip,String... path)throws Exception{
		zip(destZip,null,path);
	}
	
	/**
	 * 将指定的文件或文件夹压缩为指定的zip文件
	 * @param destZip 压缩后的zip文件路径
	 * @param path 将要压缩的文件或文件夹路径  同时支持多个文件夹压缩，也支持多个单个文件压缩，也支持混合着一起压缩
	 * @throws Exception
	 */
	public void zip(String destZip,MetaInf meta,String... path)throws Exception{
		if(StringUtils.isBlank(destZip) || path==null)
			throw new IllegalArgumentException("压缩后的目标文件与要压缩的文件路径不能为空！");
		File []files = new File[path.length];//转换File[]
		for(int i =0;i<path.length;i++){
			files[i] = new File(path[i]);
		}
		zip(new File(destZip),meta,files);
	}
	
	public void zip(File destZip,File... file)throws Exception{
		zip(destZip,null,file);
	}
	
	public void zip(File destZip,MetaInf meta,File... file)throws Exception{
		if(destZip == null || file==null)
			throw new IllegalArgumentException("压缩后的目标文件与要压缩的文件路径不能为空！");
		// Makes the parent directory of destZip so that FileOutputStream can create the file.
		createDir(destZip);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destZip));
		try {
			out.setEncoding(encoding);
			// The META-INF entry, when given, is written before any other entry, with its content
			// copied from meta.input.
			if(meta!=null&&meta.isOk()){
				ZipEntry entry = new ZipEntry("META-INF/"+meta.fileName);
				out.putNextEntry(entry);
				FileHandle.FileRWHandle.transIOStream(meta.input, out);
			}
			for (File f: file) {
				// A plain file becomes one entry named after it; a directory passes its own name
				// as prefix, or with the flag off an empty base, so its children land at the root.
				write(out,f,f.isFile()?f.getName()
						:isContainsTopLevelDir_When_Deflater?f.getName():"");//目录时根据设置决定是否保留顶级目录
			}
		} finally {
			// Closing in finally finishes the archive even when a write fails.
			out.close();
		}
		LOG.debug("成功将"+file+"下的文件压缩为"+destZip);
	}
	
	/**
	 * base is the entry name for a file, or the path prefix for a directory's children.
	 */
	private void write(ZipOutputStream out,File file,String base)throws Exception{	
		//略过隐藏文件
		if(!isContainsHiddenFile_When_Deflater && file.isHidden()){
			return;
		}
		if (!file.isDirectory()) {
			byte[] buff = new byte[2048];
			int bytesRead = -1;
			ZipEntry entry = new ZipEntry(base);  
			// Every entry gets this same fixed timestamp, so entry times do not follow the source
			// files' modification times.
			entry.setTime(1379057944343L); //固定的条目时间戳
			out.putNextEntry(entry); 
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				while (-1 != (bytesRead = in.read(buff, 0, buff.length))) {      
					out.write(buff, 0, bytesRead);
				}
			} finally {
				in.close();
			}
			out.flush();
		} else {	
			// A directory named "docs" becomes prefix "docs/", giving child entry "docs/a.txt"; an
			// empty base stays empty so children are not named "/a.txt".
			base = base.length() == 0 ? "" : base + "/";
			File[] tempFiles = file.listFiles();
			// Directories themselves never get an entry, so an empty directory is not stored.
			if(tempFiles.length>0){
				for (int i = 0; i < tempFiles.length; i++) {
					write(out, tempFiles[i], base + tempFiles[i].getName());
				}
			}
		}
	}
	
	/**
	 * 解压缩zip包
	 * @param zipFile zip文件的全路径
	 * @param descDir 压缩的目标地址，如：D:\\测试 或 /mnt/d/测试
	 * @return 返回被解压工作完成的文件列表
	 */
	public List<File> unZip(File zipFile, File descDir)throws Exception{
		if(zipFile == null || descDir ==null)
			throw new IllegalArgumentException("要解压的Zip文件与解压缩的路径不能为空！");
		List<File> unzipFile = new ArrayList<File>();
		// A target that is an existing file is logged and an empty list is returned instead of
		// throwing.
		if(descDir.exists() && descDir.isFile()){//传进进来的如果是文件，则报错
			LOG.error(descDir.getPath()+"不是目录!");
			return unzipFile;
		}
		if(!descDir.exists()){
			descDir.mkdirs();
		}				
		// Listed once before extraction, so files created during this run are never treated as
		// name clashes.
		File [] destFiles =descDir.listFiles();//目标目录的文件列表
		String destCanonical = descDir.getCanonicalPath();
		// The trailing separator makes "/out" reject "/outer/x" while accepting "/out/x".
		String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator;
		ZipFile zip = new ZipFile(zipFile,encoding);
		try {
			for(Enumeration<ZipEntry> enu = zip.getEntries(); enu.hasMoreElements();){
				ZipEntry entry = enu.nextElement();//解压出来的文件
				boolean isRepeat =false;//是否有同名的
				// Compares the full entry name with top-level names only: entry "a.txt" clashes
				// with an existing a.txt, but "sub/a.txt" never clashes.
				for(File f:destFiles){
					if(f.getName().equals(entry.getName())){
						isRepeat =true;
						break;
					}			
				}
				if(isRepeat && !isOverrideIfSameName_When_Inflater)//有同名文件且不覆盖，则跳过该条目
					continue;
				String fullPath = descDir.getPath()+File.separator+entry.getName();
				fullPath = fullPath.replace("\\", "/");//统一替换成/
				String entryCanonical = new File(fullPath).getCanonicalPath();
				// Any entry whose canonical path resolves outside descDir, such as one containing
				// "../", aborts the whole extraction with an IOException; entries already written
				// stay on disk.
				if(!entryCanonical.equals(destCanonical) && !entryCanonical.startsWith(destPrefix)){
					throw new IOException(entry.getName()+"不在目标目录"+descDir.getPath()+"内!");
				}
				File f = write(zip, entry, fullPath);
				unzipFile.add(f);
			}
		} finally {
			zip.close();
		}
		if(isDeleteZipFile_When_InflaterFinish){//解压完成后是否删除zip文件
			FileHandle.deleteFile(zipFile);
		}
		return unzipFile;
	}
	
	/**
	 * 解压缩zip包
	 * @param zipPath zip文件的全路径
	 * @param descDir 压缩的目标地址，如：D:\\测试 或 /mnt/d/测试
	 * @return 返回被解压工作完成的文件列表
	 */
	public List<File> unZip(String zipPath, String descDir)throws Exception{
		if(StringUtils.isBlank(zipPath) || StringUtils.isBlank(descDir))
			throw new IllegalArgumentException("要解压的Zip文件与解压缩的路径不能为空！");
		return unZip(new File(zipPath), new File(descDir));
	}
		
	/**
	 * Writes one entry to path and returns its File; directory entries are only created as
	 * folders.
	 */
	private File write(ZipFile zip,ZipEntry entry,String path) throws Exception{
		File f = null;
		if(!entry.isDirectory()){
			f =new File(path);
			// Parents are made first since an archive need not contain a directory entry for them.
			createDir(f);
			FileOutputStream fos = new FileOutputStream(f);
			byte[] buffer = new byte[8196];
			InputStream is = null;
			try {
				is = zip.getInputStream(entry);
				int len = is.read(buffer,0,buffer.length);
				while(len!=-1){
					fos.write(buffer,0,len);
					len =is.read(buffer,0,buffer.length);
				}
				fos.flush();
			} finally {
				fos.close();
				if(is!=null)
					is.close();
			}
		}else{//是目录
			f=new File(path);
			f.mkdirs();
		}
		return f;
	}
	
	/**
	 * 创建文件所在的目录
	 * @param file
	 */
	private void createDir(File file){
		if(file.isDirectory() && !file.exists()){
			file.mkdirs();
		}else{
			// Cuts the path at the last separator and makes that directory; a bare name such as
			// "out.zip" has no separator and needs nothing.
			String path = file.getPath();
			int i =path.lastIndexOf(File.separator);
			if(i >= 0){//没有父目录时无需创建
				path =path.substring(0, i);
				(new File(path)).mkdirs();
			}
		}
	}

	public boolean isOverrideIfSameName_When_Inflater() {
		return isOverrideIfSameName_When_Inflater;
	}

	public void setOverrideIfSameName_When_Inflater(
			boolean isOverrideIfSameNameWhenInflater) {
		this.isOverrideIfSameName_When_Inflater = isOverrideIfSameNameWhenInflater;
	}

	public boolean isContainsHiddenFile_When_Deflater() {
		return isContainsHiddenFile_When_Deflater;
	}

	public void setContainsHiddenFile_When_Deflater(
			boolean isContainsHiddenFileWhenDeflater) {
		this.isContainsHiddenFile_When_Deflater = isContainsHiddenFileWhenDeflater;
	}

	public boolean isContainsTopLevelDir_When_Deflater() {
		return isContainsTopLevelDir_When_Deflater;
	}

	public void setContainsTopLevelDir_When_Deflater(
			boolean isContainsTopLevelDirWhenDeflater) {
		this.isContainsTopLevelDir_When_Deflater = isContainsTopLevelDirWhenDeflater;
	}	

	public boolean isDeleteZipFile_When_InflaterFinish() {
		return isDeleteZipFile_When_InflaterFinish;
	}

	public void setDeleteZipFile_When_InflaterFinish(boolean isDelete) {
		this.isDeleteZipFile_When_InflaterFinish = isDelete;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Inner and non-static, so it is created through an instance: util.new MetaInf(name, in).
	 */
	public class MetaInf{
		String fileName;
		InputStream input;
		public MetaInf(){}
		public MetaInf(String fileName,InputStream input){
			this.fileName = fileName;
			this.input = input;
		}
		/**
		 * zip writes the META-INF entry only when this is true: the name is not blank and the
		 * stream is present.
		 */
		public boolean isOk(){
			if(StringUtils.isNotBlank(fileName)&&input!=null){
				return true;
			}
			return false;
		}
		public String getFileName() {
			return fileName;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		public InputStream getInput() {
			return input;
		}
		public void setInput(InputStream input) {
			this.input = input;
		}
		
	}
	
}
