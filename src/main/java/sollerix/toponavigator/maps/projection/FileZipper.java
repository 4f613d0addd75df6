/*
 * Writes ZIP archives with java.util.zip, copying each file in 2048-byte chunks. zipTwoPaths puts
 * two paths into one archive; each path is a single file or a folder walked recursively by
 * addFolderToZip. zipFileList and zipFiles store a flat list of files, each under its bare name.
 * All three return true only after the archive stream has closed. zipFiles keeps a failure message
 * in the log field, while zipTwoPaths prints the stack trace.
 */
package sollerix.toponavigator.maps.projection;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipper {

	private String log = "";

	/**
	 * Takes the text after the last slash: "/a/b/c.txt" gives "c.txt". A path with no slash is
	 * returned whole, and "a/b/" gives "b" because split drops trailing empty strings.
	 */
	public static String getFileName(String path) {
	    String[] name = path.split("/");
	    return name[name.length - 1];
	}
	
	/**
	 * Creates the folder and its parents; when isFile is true the leaf is removed again so only
	 * its parent folders remain.
	 */
	private String prepareDirectory(String folder, boolean isFile) {
		File dir = new File(folder);
		dir.mkdirs();
		if (isFile && dir.exists())
			dir.delete();
		return dir.getAbsolutePath();
	}
	
	/**
	 * Entry names keep the path below rootLength: for folder "/sdcard/maps" the parent is
	 * "/sdcard" (length 7), so "/sdcard/maps/a.png" becomes "/maps/a.png", leading slash included.
	 */
	private static void addFolderToZip(ZipOutputStream zos, File folder, int rootLength) throws IOException {
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				addFolderToZip(zos, file, rootLength);
			} else {
				byte[] buffer = new byte[2048];
				int byteCount = 0;
				String filePath = file.getPath();
				String relativePath = filePath.substring(rootLength);
				Log.i("ZIP SUBFOLDER", "Relative Path : " + relativePath);
				FileInputStream fis = new FileInputStream(filePath);
				BufferedInputStream bis = new BufferedInputStream(fis, 2048);
				ZipEntry entry = new ZipEntry(relativePath);
				zos.putNextEntry(entry);
				while ((byteCount = bis.read(buffer, 0, 2048)) != -1) {
					zos.write(buffer, 0, byteCount);
				}
				bis.close();
			}
		}
	}

	/**
	 * inpath2 is written before inpath1; both names go into one archive, so two inputs with the
	 * same entry name make putNextEntry throw a duplicate-entry ZipException and the method
	 * returns false.
	 */
	public static boolean zipTwoPaths(String inpath1, String inpath2, String destPath) {
		boolean result = false;
		File in2 = new File(inpath2);
		File in1 = new File(inpath1);
		try {
			FileOutputStream fosForMaps = new FileOutputStream(destPath);
			ZipOutputStream zosForMaps = new ZipOutputStream(new BufferedOutputStream(fosForMaps));
			if (!in2.isDirectory()) {
				byte[] buffer = new byte[2048];
				int byteCount = 0;
				FileInputStream fis = new FileInputStream(inpath2);
				BufferedInputStream bis = new BufferedInputStream(fis, 2048);
				ZipEntry entry = new ZipEntry(getFileName(inpath2));
				zosForMaps.putNextEntry(entry);
				while ((byteCount = bis.read(buffer, 0, 2048)) != -1) {
					zosForMaps.write(buffer, 0, byteCount);
				}
				bis.close();
			} else {
				addFolderToZip(zosForMaps, in2, in2.getParent().length());
			}
			if (!in1.isDirectory()) {
				byte[] buffer = new byte[2048];
				int byteCount = 0;
				FileInputStream fis = new FileInputStream(inpath1);
				BufferedInputStream bis = new BufferedInputStream(fis, 2048);
				ZipEntry entry = new ZipEntry(getFileName(inpath1));
				zosForMaps.putNextEntry(entry);
				while ((byteCount = bis.read(buffer, 0, 2048)) != -1) {
					zosForMaps.write(buffer, 0, byteCount);
				}
				bis.close();
			} else {
				addFolderToZip(zosForMaps, in1, in1.getParent().length());
			}
			zosForMaps.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Null or empty messages are ignored; others are appended with a newline.
	 */
	private void appendLog(String line) {
		if (TextUtils.isEmpty(line))
			return;
		if (line.length()>0) {
			line = line + "\n";
		}
		log = log + line;
	}

	public boolean zipFileList(ArrayList<String> filenames, String zipFileName) {
		String [] _filenames = new String[filenames.size()];
		for (int i=0; i<filenames.size(); ++i) {
			_filenames[i] = filenames.get(i);
		}
		return zipFiles(_filenames, zipFileName);
	}

	public boolean zipFiles(String[] filenames, String zipFileName) {
		boolean ok = false;
		log = "";
		try {
			BufferedInputStream bis = null;

			FileOutputStream fos = new FileOutputStream(zipFileName);
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
					fos));
			prepareDirectory(zipFileName, false);
			ZipEntry entry;
			byte[] data = new byte[2048];
			int byteCount;
			for (int i = 0; i < filenames.length; i++) {
				String fileName = filenames[i];
				FileInputStream fis = new FileInputStream(fileName);
				bis = new BufferedInputStream(fis, 2048);
				// A name with no slash gives lastIndexOf −1, so the substring starts at 0 and the
				// whole name is used.
				String zipEntryName = fileName.substring(filenames[i].lastIndexOf("/") + 1);
				entry = new ZipEntry(zipEntryName);
				zos.putNextEntry(entry);
				while ((byteCount = bis.read(data, 0, 2048)) != -1) {
					zos.write(data, 0, byteCount);
				}
				bis.close();
			}
			zos.close();
			ok = true;
		} catch (Exception e) {
			appendLog(e.getMessage());
		}
		return ok;
	}
}
