package com.gallarel.export.studio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.util.ImageUtils;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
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
            Dimension emu = ImageUtils.getDimensionFromAnchor((XSSFPicture) wb.getSheetAt(0).getDrawingPatriarch().getShapes().get(0));
            assertFitted(emu.getWidth() / Units.EMU_PER_POINT, emu.getHeight() / Units.EMU_PER_POINT, 595);
            assertTrue(new XSSFExcelExtractor(wb).getText().contains(TITLE));
        }
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(run(new PPTImageExporter(), png, dir, "pptx", missing)))) {
            XSLFPictureShape pic = (XSLFPictureShape) ppt.getSlides().get(0).getShapes().stream()
                    .filter(s -> s instanceof XSLFPictureShape).findFirst().orElseThrow();
            assertFitted(pic.getAnchor().getWidth(), pic.getAnchor().getHeight(), ppt.getPageSize().width);
            assertTrue(ppt.getSlides().get(0).getShapes().stream().anyMatch(s -> s instanceof XSLFTextShape t && t.getText().equals(TITLE)));
        }
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(run(new WordImageExporter(), png, dir, "docx", missing)))) {
            XWPFPicture pic = doc.getParagraphs().get(1).getRuns().get(0).getEmbeddedPictures().get(0);
            assertFitted(pic.getWidth(), pic.getDepth(), 612);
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
        assertFitted(Double.parseDouble(size.getAttribute("Width")) / 100, Double.parseDouble(size.getAttribute("Height")) / 100, 595);
        String text = xml.getDocumentElement().getTextContent();
        assertTrue(text.contains(TITLE) && !text.contains("_REPORT_TITLE_"));

        assertFalse(new PDFImageExporter().CreateFile(dir.resolve("bad.png").toString(), dir.resolve("x.pdf").toString(), missing));
    }

    /** Shown smaller than the page width, with the PNG's 16:1 aspect ratio. */
    private static void assertFitted(double width, double height, double pageWidth) {
        assertTrue(width > 0 && width < pageWidth, "width " + width);
        assertEquals(16.0, width / height, 0.05);
    }

    private static String run(ImageExporter exporter, String png, Path dir, String ext, String template) {
        String out = dir.resolve("out." + ext).toString();
        exporter.AddVariables("_REPORT_TITLE_", TITLE);
        assertTrue(exporter instanceof ExcelImageExporter excel ? excel.CreateFile(png, out) : exporter.CreateFile(png, out, template + "." + ext), ext);
        return out;
    }
}
