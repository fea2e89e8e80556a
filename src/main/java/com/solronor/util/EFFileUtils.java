/*
 * File helpers built on Commons IO: copying a stream to a local file, extracting a zip archive
 * into a directory, and packing a directory tree into a zip whose entry names are relative paths.
 */
package com.solronor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class EFFileUtils {

	/**
	 * 将输入流写到本地文件.
	 */
	public static void writeToLocal(String destPath, InputStream in) throws Exception {
		// The try-with-resources closes the caller's stream once copied, even when the copy
		// throws.
		try (InputStream input = in) {
			FileUtils.copyInputStreamToFile(input, new File(destPath));
		}
	}

	/**
	 * 解压zip到目标目录.
	 */
	public static void unzip(File zip, File destDir) throws Exception {
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
				File file = new File(destDir, entry.getName());
				// Refuses any entry whose resolved path leaves destDir, such as one starting with
				// ../; the appended separator keeps a sibling folder like dest2 from passing for
				// dest.
				if (!file.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
					throw new IOException("压缩文件条目超出目标目录: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Unlike copyInputStreamToFile, copyToFile leaves the zip stream open, so the
					// loop can go on to the next entry.
					FileUtils.copyToFile(zis, file);
				}
			}
		}
	}

	/**
	 * 将目录下的文件压缩成zip(相对路径).
	 */
	public static void zipDirectory(String srcDir, String destZipPath) throws Exception {
		File src = new File(srcDir);
		File dest = new File(destZipPath);
		dest.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest))) {
			for (File file : FileUtils.listFiles(src, null, true)) {
				// Names are relative to srcDir with '/' separators, so a Windows backslash never
				// reaches the archive.
				zos.putNextEntry(new ZipEntry(src.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
				FileUtils.copyFile(file, zos);
				zos.closeEntry();
			}
		}
	}
}
