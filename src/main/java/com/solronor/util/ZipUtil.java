/*
 * Packs a list of files into one zip archive, writing one entry per file in list order.
 */
package com.solronor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class ZipUtil {

	/**
	 * 将多个文件压缩成一个zip.
	 * @param keepDirStructure true时保留文件的完整路径, false时只按文件名平铺
	 */
	public static void compress(List<String> srcFilePaths, String zipFilePath, boolean keepDirStructure) throws Exception {
		File zipFile = new File(zipFilePath);
		zipFile.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String path : srcFilePaths) {
				File file = new File(path);
				// With keepDirStructure the entry name is the given path with separators turned
				// into '/', e.g. "data\a.txt" on Windows becomes "data/a.txt". Flat mode uses the
				// bare file name, and ZipOutputStream throws on a duplicate entry name.
				zos.putNextEntry(new ZipEntry(keepDirStructure ? path.replace(File.separatorChar, '/') : file.getName()));
				FileUtils.copyFile(file, zos);
				zos.closeEntry();
			}
		}
	}
}
