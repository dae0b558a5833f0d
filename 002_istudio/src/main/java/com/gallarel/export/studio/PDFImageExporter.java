/*
 * Draws the report title and the PNG onto the first page of a PDF template with PDFBox, then saves
 * the whole document to the caller's stream. write reads the page's crop box, picks a font able to
 * show the title, and asks fit for a picture size that leaves margins and a title band. It then
 * appends one content stream holding the text and the image. font and encodable share one rule: a
 * character counts as showable when the font can encode it.
 */
package com.gallarel.export.studio;

import java.io.File;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Image export to .pdf: on the first page of the template the title is drawn at the top and the
 * picture below it. Text already in a PDF cannot be replaced reliably, so it is drawn.
 */
public class PDFImageExporter extends ImageExporter {
    /**
     * In points: a half-inch margin on each side, the title's font size, and the band above the
     * picture that holds the title.
     */
    private static final float MARGIN = 36, FONT_SIZE = 16, TITLE_BAND = 40;
    /** Fonts with Hangul glyphs, used when the title is not in the standard Helvetica's character set. */
    private static final String[] UNICODE_FONTS = {
        "C:/Windows/Fonts/malgun.ttf", "/usr/share/fonts/truetype/nanum/NanumGothic.ttf",
        "/usr/share/fonts/nanum/NanumGothic.ttf", "/Library/Fonts/AppleGothic.ttf" };

    @Override
    protected void write(File png, File template, OutputStream out) throws Exception {
        try (PDDocument doc = PDDocument.load(template)) {
            PDPage page = doc.getPage(0);
            PDRectangle box = page.getCropBox();
            PDImageXObject image = PDImageXObject.createFromFileByContent(png, doc);
            // Empty unless a title variable was added, because the base constructor maps the
            // placeholder to empty text.
            String title = replace(TITLE);
            PDFont font = font(doc, title);
            // The height budget removes both margins and the title band, so the picture's bottom
            // stays at least one margin above the page edge.
            double[] size = fit(box.getWidth() - 2 * MARGIN, box.getHeight() - 2 * MARGIN - TITLE_BAND);
            float top = box.getUpperRightY() - MARGIN;
            // Appending with a reset context wraps the template's existing content in a saved
            // graphics state, so transforms it leaves behind do not move what is drawn here; the
            // new stream is compressed.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, AppendMode.APPEND, true, true)) {
                if (!title.isEmpty()) {
                    cs.beginText();
                    cs.setFont(font, FONT_SIZE);
                    // The baseline sits one font size below the top margin so the title's letters
                    // stay inside the margin.
                    cs.newLineAtOffset(box.getLowerLeftX() + MARGIN, top - FONT_SIZE);
                    cs.showText(encodable(font, title));
                    cs.endText();
                }
                // Centred across the crop box, with its top edge one title band below the top
                // margin. Example: on a 595 x 842 page at the origin, top is 806, and a 523 x
                // 392.25 picture lands at x 36, y 766 - 392.25 = 373.75.
                cs.drawImage(image, box.getLowerLeftX() + (box.getWidth() - (float) size[0]) / 2,
                        top - TITLE_BAND - (float) size[1], (float) size[0], (float) size[1]);
            }
            doc.save(out);
        }
    }

    /** Helvetica Bold when it can show the title, else the first installed Unicode font found. */
    private static PDFont font(PDDocument doc, String title) throws Exception {
        PDFont helvetica = PDType1Font.HELVETICA_BOLD;
        // Helvetica is kept when every character survives encodable unchanged, which always holds
        // for an empty title.
        if (encodable(helvetica, title).equals(title)) return helvetica;
        for (String path : UNICODE_FONTS) {
            File file = new File(path);
            // The first font file that exists is loaded into the document. If none exists,
            // Helvetica is returned and characters it cannot show print as '?'.
            if (file.isFile()) return PDType0Font.load(doc, file);
        }
        return helvetica;
    }

    /** {@code text} with the characters the font cannot show replaced by '?'. */
    private static String encodable(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        // Steps by code point so a character outside the Basic Multilingual Plane is tested and
        // replaced as one unit, not as two surrogate halves.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            String ch = new String(Character.toChars(text.codePointAt(i)));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (Exception e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}
