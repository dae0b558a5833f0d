/*
 * Fills a Word template with POI. The added variables are replaced in the body, nested tables,
 * headers and footers. The PNG is then appended as a new last paragraph, sized by fit to the
 * page's text area less a title band, and the document is written to the caller's stream.
 * replaceIn walks any body and sends each paragraph's run texts through replaceRuns; textArea
 * reads the page geometry in twips.
 */
package com.gallarel.export.studio;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

/** Image export to .docx: text replaced in body, tables, headers and footers; the picture appended. */
public class WordImageExporter extends ImageExporter {
    /** Room kept above the picture for the title paragraph, in points. */
    private static final double TITLE_BAND = 72;

    @Override
    protected void write(File png, File template, OutputStream out) throws Exception {
        try (InputStream in = new FileInputStream(template); XWPFDocument doc = new XWPFDocument(in)) {
            replaceIn(doc);
            for (XWPFHeaderFooter hf : doc.getHeaderList()) replaceIn(hf);
            for (XWPFHeaderFooter hf : doc.getFooterList()) replaceIn(hf);
            double[] area = textArea(doc);
            // Example: a 12240 x 15840 twip page with 1440 twip margins gives 468 x 648 pt, so the
            // box is 468 x 576. An 800 x 600 px PNG (600 x 450 pt) then becomes 468 x 351 pt.
            double[] size = fit(area[0], area[1] - TITLE_BAND);
            try (InputStream image = new FileInputStream(png)) {
                // Units.toEMU converts points into the EMUs used by the drawing markup.
                doc.createParagraph().createRun().addPicture(image, Document.PICTURE_TYPE_PNG, png.getName(),
                        Units.toEMU(size[0]), Units.toEMU(size[1]));
            }
            doc.write(out);
        }
    }

    /**
     * Table cells are bodies too, so the recursion also reaches tables nested inside cells.
     */
    private void replaceIn(IBody body) {
        for (XWPFParagraph p : body.getParagraphs()) {
            List<XWPFRun> runs = p.getRuns();
            String[] texts = new String[runs.size()];
            // Only the first text element of each run is read and written back; any further text
            // elements in the same run are left as they are.
            for (int i = 0; i < texts.length; i++) texts[i] = runs.get(i).getText(0);
            String[] out = replaceRuns(texts);
            // A run is rewritten only when its text changed, so untouched runs keep their template
            // form.
            for (int i = 0; i < texts.length; i++)
                if (out[i] != null && !out[i].equals(texts[i])) runs.get(i).setText(out[i], 0);
        }
        for (XWPFTable table : body.getTables())
            for (XWPFTableRow row : table.getRows())
                for (XWPFTableCell cell : row.getTableCells()) replaceIn(cell);
    }

    /** Width and height in points inside the page margins of the last section (6 x 9 inches if not set). */
    private static double[] textArea(XWPFDocument doc) {
        try {
            // Only the body-level section properties are read, and these belong to the last
            // section; earlier sections with other page sizes are not considered.
            CTSectPr sect = doc.getDocument().getBody().getSectPr();
            CTPageMar mar = sect.getPgMar();
            // Page size minus both margins in twips, divided by 20 because a point is 20 twips.
            return new double[] {
                (twips(sect.getPgSz().getW()) - twips(mar.getLeft()) - twips(mar.getRight())) / 20,
                (twips(sect.getPgSz().getH()) - twips(mar.getTop()) - twips(mar.getBottom())) / 20 };
        } catch (RuntimeException e) { // no section properties, or measures with units
            // 6 x 9 inches at 72 points per inch.
            return new double[] { 432, 648 };
        }
    }

    private static double twips(Object measure) {
        // Parses the text form so every numeric measure type is read the same way. A measure
        // written with a unit fails here, and textArea falls back to its default.
        return Double.parseDouble(String.valueOf(measure));
    }
}
