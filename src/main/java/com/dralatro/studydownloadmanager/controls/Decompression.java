/*
 * Unpacks zip and rar archives to disk, lists their entries, and checks uncompressed size against
 * free space, using Apache's zip classes and junrar. analysisDecompression is the main entry: it
 * checks that the file exists and has a zip or rar extension, then calls getFileSizeEnough, then
 * deCompress, which dispatches to unZipFiles or unrar. Each extractor appends the written paths to
 * a caller list. checkDecompressionFileExists later rebuilds those paths from getFileList to
 * confirm extraction. Extraction targets pass through checkInsideDir, which rejects entries that
 * resolve outside the destination folder.
 */
package com.dralatro.studydownloadmanager.controls;

import com.dralatro.utils.LogHelper;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

@SuppressWarnings("rawtypes")
public class Decompression {

	/**
	 * 解压文件
	 * 
	 * @param sourceRar
	 *            ：需要解压的源文件,例如c:/test.rar
	 * @param destDir
	 *            ：解压文件存放的位置
	 * @throws Exception
	 */
	public static synchronized boolean unrar(String sourceRar,
											 String destDir,
											 List<String> files) throws Exception {
		Archive a = null;
		FileOutputStream fos = null;
		LogHelper.d("Decompression", "start");
		boolean needClose = false;
		boolean needCloseStream = false;
		// Adds a trailing separator so plain concatenation with entry names forms paths; "/out"
		// becomes "/out/".
		char endTag = destDir.charAt(destDir.length() - 1);
		if (endTag != '/' && endTag != '\\')
			destDir = destDir + File.separator;

		// 创建文件夹
		File dirFile = new File(destDir);
		if (!dirFile.exists())
			dirFile.mkdirs();

		// needClose and needCloseStream record what is still open, so finally closes only those;
		// they are cleared after each normal close so nothing is closed twice.
		try {
			a = new Archive(new File(sourceRar));
			needClose = true;
			FileHeader fh = a.nextFileHeader();
			while (fh != null) {
				if (!fh.isDirectory()) {
					String compressFileName = fh.getFileNameW().trim();
					// The wide name is kept when Utils.findChinese reports true for it; otherwise
					// the plain name string is used.
					if (!Utils.findChinese(compressFileName)) {
						compressFileName = fh.getFileNameString().trim();
					}
					String destFileName = "";
					String destDirName = "";
					// 非windows系统
					if (File.separator.equals("/")) {
						destFileName = destDir
								+ compressFileName.replaceAll("\\\\", "/");
						destDirName = destFileName.substring(0,
								destFileName.lastIndexOf("/"));
						// windows系统
					} else {
						destFileName = destDir
								+ compressFileName.replaceAll("/", "\\\\");
						destDirName = destFileName.substring(0,
								destFileName.lastIndexOf("\\"));
					}
					// Runs before any folder or file is created, so a rejected entry throws and
					// ends the whole extraction with nothing written for it.
					checkInsideDir(dirFile, new File(destFileName));
					// 2创建文件夹
					File dir = new File(destDirName);
					if (!dir.exists() || !dir.isDirectory()) {
						dir.mkdirs();
					}
					// 3解压缩文件
					fos = new FileOutputStream(new File(destFileName));
					needCloseStream = true;
					a.extractFile(fh, fos);
					fos.close();
					needCloseStream = false;
					// files may be null here when unrar is called directly; deCompress always
					// passes a list.
					if (files != null) {
						files.add(destFileName);
					}
				}
				fh = a.nextFileHeader();
			}
			a.close();
			needClose = false;
			LogHelper.d("Decompression", "success: " + sourceRar);
			return true;
		} catch (Exception e) {
			LogHelper.e("Decompression", "error:" + e.toString());
			// Logged and rethrown; analysisDecompression turns this into result 4.
			throw e;
		} finally {
			if (needCloseStream) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (needClose) {
				try {
					a.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the extension, with its dot, of the first entry: "" when there is no dot, no entry,
	 * a non-zip/rar name or a rar directory entry, and null on any exception.
	 */
	public static String getFirstFileSuffix(String fileName) {
		String suffix = "";
		ZipFile zf = null;
		Archive a = null;
		try {
			int fileIdx = fileName.lastIndexOf(".");
			if (fileName.substring(fileIdx + 1).equalsIgnoreCase("zip")) {
				// Unlike the other zip paths, this opens the zip without the "GBK" name encoding.
				zf = new ZipFile(fileName);
				Enumeration entries = zf.getEntries();
				if (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					String temp = entry.getName();
					int idx = temp.lastIndexOf(".");
					if (idx >= 0) {
						suffix = temp.substring(idx);
					}
				}
			} else if (fileName.substring(fileIdx + 1).equalsIgnoreCase("rar")) {
				a = new Archive(new File(fileName));
				FileHeader fh = a.nextFileHeader();
				if (fh != null) {
					if (!fh.isDirectory()) {
						String compressFileName = fh.getFileNameW().trim();
						int idx = compressFileName.lastIndexOf(".");
						if (idx >= 0) {
							suffix = compressFileName.substring(idx);
						}
					}
				}
			}

		} catch (Exception e) {
			suffix = null;
			e.printStackTrace();
		} finally {
			closeArchives(zf, a);
		}
		return suffix;
	}

	/**
	 * Sums uncompressed sizes and compares the total with space. For example, entries of 100 and
	 * 250 bytes with space 300 give 350 > 300, so false. Names that are not zip or rar return
	 * true, and any exception returns false.
	 */
	public static boolean getFileSizeEnough(String fileName, long space) {
		boolean isSpaceEnough = true;
		long fileSize = 0;
		ZipFile zf = null;
		Archive a = null;
		try {
			int fileIdx = fileName.lastIndexOf(".");
			if (fileName.substring(fileIdx + 1).equalsIgnoreCase("zip")) {
				zf = new ZipFile(fileName, "GBK");
				Enumeration entries = zf.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					fileSize += entry.getSize();
				}
				LogHelper.d("DecompressGetFileSize", "" + fileSize);
				if (fileSize > space) {
					isSpaceEnough = false;
				}
			} else if (fileName.substring(fileIdx + 1).equalsIgnoreCase("rar")) {
				a = new Archive(new File(fileName));
				for (FileHeader fh = a.nextFileHeader(); fh != null; fh = a
						.nextFileHeader()) {
					// Directory headers are left out of the total, so only file data counts.
					if(!fh.isDirectory()){
						fileSize += fh.getUnpSize();
					}
				}
				LogHelper.d("DecompressGetFileSize", "" + fileSize);
				if (fileSize > space) {
					isSpaceEnough = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeArchives(zf, a);
		}
		return isSpaceEnough;
	}

	/**
	 * Closes whichever archive is non-null; callers pass null for the type they did not open.
	 */
	private static void closeArchives(ZipFile zf, Archive a) {
		try {
			if (zf != null)
				zf.close();
			if (a != null)
				a.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The extension match ignores case, as isDecFile does. A name without a dot is compared
	 * whole.
	 */
	public static boolean deCompressFirst(String fileName, String destName)
			throws Exception {
		// With no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole name is
		// compared.
		String type = fileName.substring(fileName.lastIndexOf(".") + 1);
		if (type.equalsIgnoreCase("rar")) {
			return unrarFirst(fileName, destName);
		} else if (type.equalsIgnoreCase("zip")) {
			return unZipFirst(fileName, destName);
		} else {
			throw new Exception("Only supported for rar and zip files.");// 只支持rar和zip文件
		}
	}

	/**
	 * 解压压缩包内的第一个文件
	 * 
	 * @param destName
	 *            新文件的绝对路径和文件名
	 */
	public static synchronized boolean unrarFirst(String sourceRar,
			String destName) throws Exception {
		Archive a = null;
		FileOutputStream fos = null;
		LogHelper.d("Decompression", "start");
		boolean needClose = false;
		boolean needCloseStream = false;
		// destDir keeps the trailing separator. For "/out/x.dat" it is "/out/", and the entry is
		// first written under that folder with its archive name.
		String destDir = destName.substring(0,
				destName.lastIndexOf(File.separator) + 1);

		// 创建文件夹
		File dirFile = new File(destDir);
		dirFile.mkdirs();

		try {
			a = new Archive(new File(sourceRar));
			needClose = true;
			FileHeader fh = a.nextFileHeader();
			// Only the first header is handled; if it is a directory nothing is written and the
			// method still returns true.
			if (fh != null) {
				if (!fh.isDirectory()) {
					String compressFileName = fh.getFileNameW().trim();
					if (!Utils.findChinese(compressFileName)) {
						compressFileName = fh.getFileNameString().trim();
					}
					String destFileName = "";
					String destDirName = "";
					// 非windows系统
					if (File.separator.equals("/")) {
						destFileName = destDir
								+ compressFileName.replaceAll("\\\\", "/");
						destDirName = destFileName.substring(0,
								destFileName.lastIndexOf("/"));
						// windows系统
					} else {
						destFileName = destDir
								+ compressFileName.replaceAll("/", "\\\\");
						destDirName = destFileName.substring(0,
								destFileName.lastIndexOf("\\"));
					}
					checkInsideDir(dirFile, new File(destFileName));
					// 2创建文件夹
					File dir = new File(destDirName);
					if (!dir.exists() || !dir.isDirectory()) {
						dir.mkdirs();
					}
					// 3解压缩文件
					fos = new FileOutputStream(new File(destFileName));
					needCloseStream = true;
					a.extractFile(fh, fos);
					fos.close();
					needCloseStream = false;
					fos = null;
					File desFile = new File(destFileName);
					// The entry is written under its archive name first, then renamed to destName
					// once its stream is closed; a failed rename fails the extraction.
					if (!desFile.renameTo(new File(destName)))
						return false;
				}
			}
			a.nextFileHeader();
			a.close();
			needClose = false;
			a = null;
			LogHelper.d("DecompressionRAR", "success: " + sourceRar);
			return true;
		} catch (Exception e) {
			LogHelper.e("Decompression", "error:" + e.toString());
			throw e;
		} finally {
			if (needCloseStream) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (needClose) {
				try {
					a.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies the first entry in the zip's own order to destName and returns true. An empty zip
	 * also returns true without creating a file; any exception is logged and gives false.
	 */
	public static boolean unZipFirst(String zipFile, String destName) {
		ZipFile zf = null;
		InputStream is = null;
		OutputStream os = null;
		boolean ret = false;
		try {
			zf = new ZipFile(zipFile, "GBK");
			Enumeration entries = zf.getEntries();
			if (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				is = zf.getInputStream(entry);
				new File(destName).createNewFile();
				os = new FileOutputStream(destName);
				byte[] buffer = new byte[2048];
				// Reads in 2048-byte chunks until read returns zero or less, which ends the copy.
				while (true) {
					int len = is.read(buffer);
					if (len <= 0) {
						break;
					}
					os.write(buffer, 0, len);
				}
				try {
					is.close();
				} catch (Exception e2) {
				}
				try {
					os.close();
				} catch (Exception e2) {
				}
			}
			ret = true;
		} catch (Exception e) {
			LogHelper.e("unZIP", e.toString());
		} finally {
			// Covers exits by exception before the inline closes run.
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Returns entry names without directories, or null for a null, empty, missing, directory or
	 * non-zip/rar path, or on failure. Zip names come back as stored; rar names are converted to
	 * the platform separator.
	 */
	public static ArrayList<String> getFileList(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return null;
		}
		File file = new File(fileName);
		if (file.isDirectory() || !file.exists()) {
			return null;
		}
		// Only the extension check uses the lowercased name; file was built from the original
		// path, so its case is kept.
		fileName = fileName.toLowerCase();
		if (!fileName.endsWith(".zip") && !fileName.endsWith(".rar")) {
			return null;
		}
		ArrayList<String> files = null;
		ZipFile zis = null;
		Archive a = null;
		boolean needClose = false;
		try {
			files = new ArrayList<String>();
			if (fileName.endsWith(".zip")) {
				zis = new ZipFile(file, "GBK");
				Enumeration entries = zis.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					if (!entry.isDirectory()) {
						files.add(entry.getName());
					}
				}
				return files;
			} else if (fileName.endsWith(".rar")) {
				a = new Archive(file);
				needClose = true;
				for (FileHeader fh = a.nextFileHeader(); fh != null; fh = a
						.nextFileHeader()) {
					if (!fh.isDirectory()) {
						String compressFileName = fh.getFileNameW().trim();
						if (!Utils.findChinese(compressFileName)) {
							compressFileName = fh.getFileNameString().trim();
						}
						String destFileName = "";
						// 非windows系统
						if (File.separator.equals("/")) {
							destFileName = compressFileName.replaceAll(
									"\\\\", "/");
							// windows系统
						} else {
							destFileName = compressFileName.replaceAll("/",
									"\\\\");
						}
						// files was assigned before this branch and is never null here.
						if (files != null) {
							files.add(destFileName);
						}
					}
				}
				a.close();
				needClose = false;
				a = null;
				return files;
			}

		} catch (Exception e) {
			LogHelper.d("decompressionGetFiles", e.toString());
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (needClose) {
				try {
					a.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;

	}

	@SuppressWarnings("unchecked")
	public static boolean unZipFiles(String zipFile, String destFolder,
			List<String> files) {
		boolean ret = false;
		ZipFile zf = null;
		BufferedOutputStream dest = null;

		// Like unrar, adds a trailing separator so destFolder + entry.getName() forms the path.
		char endTag = destFolder.charAt(destFolder.length() - 1);
		if (endTag != '/' && endTag != '\\') {
			destFolder = destFolder + File.separator;
		}
		// create folder
		File dirFile = new File(destFolder);
		if (!dirFile.exists())
			dirFile.mkdirs();

		try {
			zf = new ZipFile(zipFile, "GBK");
			Enumeration entries = zf.getEntries();
			while (entries.hasMoreElements()) {
				byte data[] = new byte[2048];
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Checked before the directory test, so directory entries are confined too. A
				// failure throws into the catch below and makes the result false.
				checkInsideDir(dirFile, new File(destFolder + entry.getName()));
				if (!entry.isDirectory()) {
					// create the entry's parent folders
					int index = entry.getName().lastIndexOf('/');
					if (index != -1) {
						File tmpFile = new File(destFolder
								+ entry.getName().substring(0, index));
						if (!tmpFile.exists()) {
							tmpFile.mkdirs();
						}
					}
					FileOutputStream fos = new FileOutputStream(destFolder
							+ entry.getName());
					dest = new BufferedOutputStream(fos);
					BufferedInputStream bis = new BufferedInputStream(
							zf.getInputStream(entry));
					int count;
					while ((count = bis.read(data)) != -1) {
						dest.write(data, 0, count);
					}
					bis.close();
					dest.flush();
					dest.close();
					// Cleared after closing so finally only closes a stream left open by an
					// exception mid-copy.
					dest = null;
					if (files != null) {
						files.add(destFolder + entry.getName());
					}
				} else {
					File tmpFile = new File(destFolder + entry.getName());
					if (!tmpFile.exists()) {
						tmpFile.mkdirs();
					}
				}
			}
			ret = true;
		} catch (Exception e) {
			LogHelper.e("unZIP", e.toString());
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * A null list is replaced so the extractors always have one to fill, though the caller cannot
	 * see that replacement. A zip failure returns false, while a rar failure throws.
	 */
	public static boolean deCompress(String sourceFile, String destDir,
			List<String> files) throws Exception {
		if (files == null) {
			files = new ArrayList<String>();
		}
		String type = sourceFile.substring(sourceFile.lastIndexOf(".") + 1);
		if (type.equalsIgnoreCase("zip")) {
			return unZipFiles(sourceFile, destDir, files);
		} else if (type.equalsIgnoreCase("rar")) {
			return unrar(sourceFile, destDir, files);
		} else {
			throw new Exception("只支持zip和rar格式的压缩包！");
		}
	}

	/**
	 * Builds expected paths as SavePath plus each name from getFileList, appended after anything
	 * already in fileLists, and returns false at the first missing path. Caller-supplied entries
	 * are checked too.
	 */
	public static boolean checkDecompressionFileExists(String SavePath,
			String FileName, List<String> fileLists) {
		boolean isAllFileExists = true;
		String extension = "";
		int idx = FileName.lastIndexOf(".");
		if (idx > -1) {
			extension = FileName.substring(idx + 1);
		}
		char endTag = SavePath.charAt(SavePath.length() - 1);
		if (endTag != '/' && endTag != '\\') {
			SavePath = SavePath + File.separator;
		}
		if (!extension.isEmpty()
				&& (extension.equalsIgnoreCase("zip") || extension
						.equalsIgnoreCase("rar"))) {
			if (fileLists == null) {
				fileLists = new ArrayList<String>();
			}
			// getFileList is given FileName as passed, not joined with SavePath, so it must
			// already be a usable path.
			ArrayList<String> fileListb = getFileList(FileName);
			if (fileListb != null) {
				for (int i = 0; i < fileListb.size(); i++) {
					fileLists.add(SavePath + fileListb.get(i));
				}
			}
			// fileLists is non-null here; an empty list means nothing was listed, which counts as
			// failure.
			if (fileLists != null && fileLists.size() != 0) {
				for (int i = 0; i < fileLists.size(); i++) {
					LogHelper.d("checkDecom[" + i + "]", fileLists.get(i));
					File deFile = new File(fileLists.get(i));
					if (!deFile.exists()) {
						LogHelper.e("checkDecom[" + i + "]", "UnExists!!!");
						isAllFileExists = false;
						break;
					}
				}
			} else {
				isAllFileExists = false;
			}
		} else {
			isAllFileExists = false;
		}
		LogHelper.d("isAllFileExists", "" + isAllFileExists);
		return isAllFileExists;
	}

	/**
	 * Needs a dot, so "x.RAR" is true and a bare "rar" is false, unlike deCompressFirst, which
	 * compares the whole name.
	 */
	public static boolean isDecFile(String fileName) {
		int idx = fileName.lastIndexOf(".");
		if (idx > -1) {
			String extension = fileName.substring(idx + 1);
			if (extension.equalsIgnoreCase("zip")
					|| extension.equalsIgnoreCase("rar")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Result codes: 0 extracted, 1 file missing, 2 not zip/rar, 3 not enough space, 4 extraction
	 * returned false or threw. Layer is only logged.
	 */
	public static int analysisDecompression(String Layer, String SavePath,
			String Filename, long space) {
		LogHelper.d("analysisDecompression", "Layer:" + Layer + "   Filename:"
				+ Filename);
		File file = new File(Filename);
		String extension = "";
		int idx = Filename.lastIndexOf(".");
		if (idx > -1) {
			extension = Filename.substring(idx + 1);
		}
		int deCompressResult;
		if (file.exists()) {
			if (!extension.isEmpty()
					&& (extension.equalsIgnoreCase("zip") || extension
							.equalsIgnoreCase("rar"))) {
				try {
					// The size check runs first, so a too-large archive returns 3 before anything
					// is written.
					if (!getFileSizeEnough(Filename, space)) {
						deCompressResult = 3;
					} else {
						List<String> filesList = new ArrayList<String>();
						if (!deCompress(Filename, SavePath, filesList)) {
							deCompressResult = 4;
						} else {
							deCompressResult = 0;
						}
						// Logs whatever paths were collected, including any from a partial
						// extraction that returned false.
						LogListArray("deCompress", filesList);
					}
				} catch (Exception e) {
					deCompressResult = 4;
					e.printStackTrace();
				}
			} else {
				deCompressResult = 2;
			}
		} else {
			deCompressResult = 1;
		}
		return deCompressResult;
	}

	private static void checkInsideDir(File baseDir, File target)
			throws IOException {
		// Compares canonical paths, which resolve "..". With base "/out/", target "/out/../etc/x"
		// becomes "/etc/x" and is rejected. The trailing separator keeps "/out2/x" from matching
		// "/out".
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Entry is outside the target directory: "
					+ target.getPath());
		}
	}

	/**
	 * Logs each entry under TAG with its index, such as "deCompress[0]"; a null list logs nothing.
	 */
	static void LogListArray(String TAG, List<String> LogList) {
		if (LogList != null) {
			for (int i = 0; i < LogList.size(); i++) {
				LogHelper.d(TAG + "[" + i + "]", LogList.get(i));
			}
		}
	}
}
