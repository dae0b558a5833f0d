package com.gallarel.export.studio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ImageExporterTest {
    private static final String TITLE = "Sales by region";

    @Test
    void exportsPictureAndTitleToEveryFormat(@TempDir Path dir) throws Exception {
        // 1600 x 100 px: wider than any page, so every exporter must scale it down
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1600, 100, BufferedImage.TYPE_INT_RGB), "png", bytes);
        byte[] pngBytes = bytes.toByteArray();
        String png = dir.resolve("sub/chart.png").toString();
        assertTrue(ImageUtility.ConvertBase64ToPngFile("data:image/png;base64," + Base64.getMimeEncoder().encodeToString(pngBytes), png));
        assertFalse(ImageUtility.ConvertBase64ToPngFile("abcde", dir.resolve("bad.png").toString()));
        String missing = dir.resolve("missing").toString();

        String xlsx = run(new ExcelImageExporter(), png, dir, "xlsx", missing);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
            assertEquals(1, wb.getAllPictures().size());
            assertTrue(new XSSFExcelExtractor(wb).getText().contains(TITLE));
        }
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(run(new PPTImageExporter(), png, dir, "pptx", missing)))) {
            XSLFPictureShape pic = (XSLFPictureShape) ppt.getSlides().get(0).getShapes().stream()
                    .filter(s -> s instanceof XSLFPictureShape).findFirst().orElseThrow();
            assertTrue(pic.getAnchor().getWidth() <= ppt.getPageSize().width);
            assertEquals(16.0, pic.getAnchor().getWidth() / pic.getAnchor().getHeight(), 0.01);
            assertTrue(ppt.getSlides().get(0).getShapes().stream().anyMatch(s -> s instanceof XSLFTextShape t && t.getText().equals(TITLE)));
        }
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(run(new WordImageExporter(), png, dir, "docx", missing)))) {
            assertEquals(1, doc.getAllPictures().size());
            assertTrue(new XWPFWordExtractor(doc).getText().contains(TITLE));
        }
        try (PDDocument pdf = PDDocument.load(new File(run(new PDFImageExporter(), png, dir, "pdf", missing)))) {
            var resources = pdf.getPage(0).getResources();
            assertTrue(resources.getXObject(resources.getXObjectNames().iterator().next()) instanceof PDImageXObject);
            assertTrue(new PDFTextStripper().getText(pdf).contains(TITLE));
        }
        // the shipped template (tests run in the module folder)
        String hml = run(new HMLImageExporter(), png, dir, "hml", "src/main/webapp/reports/SYSTEM_TEMPLATE/export/template");
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(hml);
        Element item = (Element) xml.getElementsByTagName("BINITEM").item(0);
        Element data = (Element) xml.getElementsByTagName("BINDATA").item(0);
        Element size = (Element) ((Element) xml.getElementsByTagName("PICTURE").item(0)).getElementsByTagName("SIZE").item(0);
        assertEquals(item.getAttribute("BinData"), data.getAttribute("Id"));
        assertEquals(item.getAttribute("BinData"), ((Element) xml.getElementsByTagName("IMAGE").item(0)).getAttribute("BinItem"));
        assertArrayEquals(pngBytes, Base64.getDecoder().decode(data.getTextContent()));
        assertTrue(Integer.parseInt(size.getAttribute("Width")) <= 59528 - 2 * 8504);
        assertEquals(16.0, Double.parseDouble(size.getAttribute("Width")) / Double.parseDouble(size.getAttribute("Height")), 0.01);
        String text = xml.getDocumentElement().getTextContent();
        assertTrue(text.contains(TITLE) && !text.contains("_REPORT_TITLE_"));

        assertFalse(new PDFImageExporter().CreateFile(dir.resolve("bad.png").toString(), dir.resolve("x.pdf").toString(), missing));
    }

    private static String run(ImageExporter exporter, String png, Path dir, String ext, String template) {
        String out = dir.resolve("out." + ext).toString();
        exporter.AddVariables("_REPORT_TITLE_", TITLE);
        assertTrue(exporter instanceof ExcelImageExporter excel ? excel.CreateFile(png, out) : exporter.CreateFile(png, out, template + "." + ext), ext);
        return out;
    }
}
