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
    private static final double MARGIN = 36, TITLE_BAND = 72;

    @Override
    protected void write(File png, File template, OutputStream out) throws Exception {
        try (InputStream in = template == null ? null : new FileInputStream(template);
             XMLSlideShow ppt = in == null ? new XMLSlideShow() : new XMLSlideShow(in)) {
            Dimension page = ppt.getPageSize();
            XSLFSlide slide = ppt.getSlides().isEmpty() ? ppt.createSlide() : ppt.getSlides().get(0);
            if (template == null) {
                var box = slide.createTextBox();
                box.setAnchor(new Rectangle2D.Double(MARGIN, MARGIN / 2, page.width - 2 * MARGIN, TITLE_BAND - MARGIN / 2));
                XSLFTextRun run = box.setText(TITLE);
                run.setFontSize(24.0);
                run.setBold(true);
            }
            for (XSLFSlide s : ppt.getSlides()) replaceIn(s.getShapes());
            double[] size = fit(page.width - 2 * MARGIN, page.height - TITLE_BAND - MARGIN);
            slide.createPicture(ppt.addPicture(png, PictureData.PictureType.PNG))
                 .setAnchor(new Rectangle2D.Double((page.width - size[0]) / 2, TITLE_BAND, size[0], size[1]));
            ppt.write(out);
        }
    }

    private void replaceIn(List<? extends XSLFShape> shapes) {
        for (XSLFShape shape : shapes) {
            if (shape instanceof XSLFTextShape text) {
                for (XSLFTextParagraph p : text.getTextParagraphs()) replaceRuns(p.getTextRuns(), XSLFTextRun::getRawText, XSLFTextRun::setText);
            } else if (shape instanceof XSLFGroupShape group) {
                replaceIn(group.getShapes());
            } else if (shape instanceof XSLFTable table) {
                for (XSLFTableRow row : table.getRows()) replaceIn(row.getCells());
            }
        }
    }
}
