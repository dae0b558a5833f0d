/*
 * Builds an .xlsx from an optional template. replace() rewrites every string cell of every sheet,
 * then the PNG is anchored below the first sheet's content and scaled to the width that fit()
 * gives for the A4 area. ImageExporter supplies replace, fit, TITLE, pxWidth and PT_PER_PX.
 */
package com.gallarel.export.studio;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Image export to .xlsx: title in cells, the picture below the first sheet's last row. */
public class ExcelImageExporter extends ImageExporter {
    /** Printable area of an A4 portrait page with 0.5 inch margins, in points. */
    private static final double AREA_WIDTH = 523, AREA_HEIGHT = 770;

    /** Export without a template: a blank workbook. */
    public boolean CreateFile(String pngPath, String outPath) {
        return CreateFile(pngPath, outPath, null);
    }

    @Override
    protected void write(File png, File template, OutputStream out) throws Exception {
        // The template stream is opened only when a template is given; the stream and the workbook
        // both close when write ends.
        try (InputStream in = template == null ? null : new FileInputStream(template);
             XSSFWorkbook wb = in == null ? new XSSFWorkbook() : new XSSFWorkbook(in)) {
            // A blank workbook gets Sheet1 with TITLE in A1, so the replacement below has a title
            // to work on.
            if (wb.getNumberOfSheets() == 0) wb.createSheet("Sheet1").createRow(0).createCell(0).setCellValue(TITLE);
            for (Sheet sheet : wb) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        // Only string cells are scanned; numbers and formulas keep their content.
                        if (cell.getCellType() != CellType.STRING) continue;
                        String text = cell.getStringCellValue();
                        // A cell is written only when replace changes its text.
                        if (!text.equals(replace(text))) cell.setCellValue(replace(text));
                    }
                }
            }
            XSSFSheet sheet = wb.getSheetAt(0);
            XSSFClientAnchor anchor = new XSSFClientAnchor();
            anchor.setCol1(0);
            // getLastRowNum is 0-based, so adding 2 leaves one empty row: a title in row 0 puts
            // the picture at row 2.
            anchor.setRow1(sheet.getLastRowNum() + 2);
            int index = wb.addPicture(Files.readAllBytes(png.toPath()), Workbook.PICTURE_TYPE_PNG);
            double[] size = fit(AREA_WIDTH, AREA_HEIGHT);
            XSSFPicture picture = sheet.createDrawingPatriarch().createPicture(anchor, index);
            picture.resize(); // resize(scale) scales the anchor, so first fit the anchor to the image's own size
            // The factor is the target width over the natural width in points. If fit gives 523 pt
            // and pxWidth × PT_PER_PX is 1046 pt, the factor is 0.5, applied to both sides.
            picture.resize(size[0] / (pxWidth * PT_PER_PX));
            wb.write(out);
        }
    }
}
