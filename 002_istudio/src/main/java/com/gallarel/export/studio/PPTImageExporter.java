/*
 * Fills a PowerPoint template with POI. Every slide's text, including grouped shapes and table
 * cells, gets the added variables. A picture sized by fit is then placed on the first slide below
 * a title band, and the slideshow is written to the caller's stream. replaceIn walks the shape
 * tree and feeds each paragraph's runs through replaceRuns.
 */
package com.gallarel.export.studio;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

/** Image export to .pptx: text replaced on every slide, the picture on the first slide below a title band. */
public class PPTImageExporter extends ImageExporter {
    /**
     * In points: the side and bottom margin, and the band at the top of the slide left for the
     * title.
     */
    private static final double MARGIN = 36, TITLE_BAND = 72;

    @Override
    protected void write(File png, File template, OutputStream out) throws Exception {
        try (InputStream in = new FileInputStream(template); XMLSlideShow ppt = new XMLSlideShow(in)) {
            Dimension page = ppt.getPageSize();
            XSLFSlide slide = ppt.getSlides().get(0);
            for (XSLFSlide s : ppt.getSlides()) replaceIn(s.getShapes());
            // Example: a 960 x 540 slide gives an 888 x 432 box. An 800 x 600 px PNG (600 x 450
            // pt) scales by 0.96 to 576 x 432 and is centred at x 192, y 72.
            double[] size = fit(page.width - 2 * MARGIN, page.height - TITLE_BAND - MARGIN);
            slide.createPicture(ppt.addPicture(png, PictureData.PictureType.PNG))
                 .setAnchor(new Rectangle2D.Double((page.width - size[0]) / 2, TITLE_BAND, size[0], size[1]));
            ppt.write(out);
        }
    }

    /**
     * Recursive: groups descend into their children, and table rows pass their cells back in,
     * where the text-shape branch handles them.
     */
    private void replaceIn(List<? extends XSLFShape> shapes) {
        for (XSLFShape shape : shapes) {
            if (shape instanceof XSLFTextShape) {
                for (XSLFTextParagraph p : ((XSLFTextShape) shape).getTextParagraphs()) {
                    List<XSLFTextRun> runs = p.getTextRuns();
                    String[] texts = new String[runs.size()];
                    for (int i = 0; i < texts.length; i++) texts[i] = runs.get(i).getRawText();
                    String[] out = replaceRuns(texts);
                    // Only runs whose text changed are rewritten, so untouched runs stay exactly
                    // as in the template.
                    for (int i = 0; i < texts.length; i++)
                        if (out[i] != null && !out[i].equals(texts[i])) runs.get(i).setText(out[i]);
                }
            } else if (shape instanceof XSLFGroupShape) {
                replaceIn(((XSLFGroupShape) shape).getShapes());
            } else if (shape instanceof XSLFTable) {
                for (XSLFTableRow row : ((XSLFTable) shape).getRows()) replaceIn(row.getCells());
            }
        }
    }
}
