package com.solronor.util;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.utils.PdfMerger;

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
            PdfWriter writer = new PdfWriter(mergedPdfPath);
            PdfDocument mergedPdf = new PdfDocument(writer);
            // 创建一个PdfMerger实例，用于合并PDF
            PdfMerger merger = new PdfMerger(mergedPdf);
            // 循环遍历每个PDF文件，将其合并到一个PDF文档中
            for (int i = 0; i < pdfFiles.size(); i++) {
                String pdfFile = pdfFiles.get(i);
                // 通过PdfReader加载单个PDF文件，然后将其作为一个新的PdfDocument
                PdfDocument inputPdf = new PdfDocument(new PdfReader(pdfFile));
                // 将当前PDF文档的全部页面添加到合并文档中
                merger.merge(inputPdf, 1, inputPdf.getNumberOfPages());
            }
            mergedPdf.close();
            System.out.println("PDF文件合并成功！");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void pdfToOfd(String pdfFile ,String ofdFile){

    }

}
