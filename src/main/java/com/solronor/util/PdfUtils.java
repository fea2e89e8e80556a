/*
 * PDF helpers on Apache PDFBox: mergePdf1 joins a list of PDF files into one destination file, and
 * main runs the PDF-to-OFD method on fixed drive paths.
 */
package com.solronor.util;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PdfUtils {
    public static void mergePdf(List<String> source ,String target){

    }

    public static void main (String[] args){
        String pdfFile = "D:"+File.separator+"编号.pdf";
        String ofdFile = "D:"+File.separator+"编号.ofd";
        pdfToOfd(pdfFile,ofdFile);
    }

    public static void mergePdf1(List<String> pdfFiles, String dest) {
        // 合并后的PDF文件路径
        String mergedPdfPath = dest;
        try {
            // 创建一个PDFMergerUtility实例，用于合并PDF
            PDFMergerUtility merger = new PDFMergerUtility();
            merger.setDestinationFileName(mergedPdfPath);
            // 循环遍历每个PDF文件，将其全部页面添加到合并文档中
            for (int i = 0; i < pdfFiles.size(); i++) {
                // Sources are added in list order, so the pages of the output follow that order.
                merger.addSource(pdfFiles.get(i));
            }
            // Buffers the merge in heap memory only, so the combined documents must fit in the JVM
            // heap.
            merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
            System.out.println("PDF文件合并成功！");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void pdfToOfd(String pdfFile ,String ofdFile){

    }

}
