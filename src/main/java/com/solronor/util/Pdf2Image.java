/*
 * Renders each page of a PDF to a PNG file with PDFBox and returns the absolute image paths in
 * page order.
 */
package com.solronor.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * PDF每页转成PNG图片.
 */
public class Pdf2Image {

	/**
	 * @param pdfPath PDF文件路径
	 * @param imgDir  图片输出目录, 为空时与PDF同目录
	 * @param dpi     分辨率
	 * @return 按页顺序的图片路径
	 */
	public static List<String> pdf2Image(String pdfPath, String imgDir, int dpi) throws Exception {
		File pdf = new File(pdfPath);
		// A null or empty imgDir falls back to the PDF's own folder; mkdirs then creates the
		// target folder when needed.
		File dir = imgDir == null || imgDir.isEmpty() ? pdf.getAbsoluteFile().getParentFile() : new File(imgDir);
		dir.mkdirs();
		// Only a lowercase trailing ".pdf" is stripped, so page 1 of "scan.pdf" becomes
		// scan_1.png, while "scan.PDF" gives scan.PDF_1.png.
		String prefix = pdf.getName().replaceAll("\\.pdf$", "");
		List<String> images = new ArrayList<String>();
		try (PDDocument document = PDDocument.load(pdf)) {
			PDFRenderer renderer = new PDFRenderer(document);
			for (int i = 0; i < document.getNumberOfPages(); i++) {
				BufferedImage image = renderer.renderImageWithDPI(i, dpi);
				File out = new File(dir, prefix + "_" + (i + 1) + ".png");
				ImageIO.write(image, "png", out);
				images.add(out.getAbsolutePath());
			}
		}
		return images;
	}
}
