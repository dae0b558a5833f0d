package com.gallarel.export.studio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Base of the image exporters: puts one PNG (a rendered report control) into a document built from a
 * template, or from a blank document when the template is missing, after replacing the added
 * variables (e.g. {@code _REPORT_TITLE_}) in the template's text.
 */
public abstract class ImageExporter {
    /** Placeholder of the report title; a blank document holds only this text. */
    protected static final String TITLE = "_REPORT_TITLE_";
    /** Points per pixel, the PNG taken at 96 dpi. */
    protected static final double PT_PER_PX = 72.0 / 96.0;

    private final Map<String, String> variables = new LinkedHashMap<>(Map.of(TITLE, ""));
    /** Size of the PNG being exported, in pixels. */
    protected int pxWidth, pxHeight;

    public void AddVariables(String name, String value) {
        if (name != null && !name.isEmpty()) variables.put(name, value == null ? "" : value);
    }

    /**
     * Writes {@code outPath} from the template at {@code templatePath} (a blank document when there is
     * no file there) with the PNG at {@code pngPath} placed in it.
     * @return false on any failure; nothing is written to {@code outPath} then
     */
    public boolean CreateFile(String pngPath, String outPath, String templatePath) {
        try {
            File png = new File(pngPath);
            BufferedImage image = ImageIO.read(png);
            if (image == null) throw new IllegalArgumentException("not an image: " + pngPath);
            pxWidth = image.getWidth();
            pxHeight = image.getHeight();
            File template = templatePath == null ? null : new File(templatePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            write(png, template != null && template.isFile() ? template : null, out);
            Files.write(new File(outPath).toPath(), out.toByteArray());
            return true;
        } catch (Exception | LinkageError e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "image export failed: " + outPath, e);
            return false;
        }
    }

    /** Builds the document from {@code template} (null: a blank one) and writes it to {@code out}. */
    protected abstract void write(File png, File template, OutputStream out) throws Exception;

    /** {@code text} with every added variable replaced by its value. */
    protected String replace(String text) {
        if (text == null) return null;
        for (Map.Entry<String, String> v : variables.entrySet()) text = text.replace(v.getKey(), v.getValue());
        return text;
    }

    /**
     * Replaces the variables in one paragraph's runs; a variable split over several runs is handled by
     * moving the paragraph's whole text into its first run.
     */
    protected <R> void replaceRuns(List<R> runs, Function<R, String> get, BiConsumer<R, String> set) {
        for (R run : runs) {
            String text = get.apply(run);
            if (text != null && !text.equals(replace(text))) set.accept(run, replace(text));
        }
        String all = runs.stream().map(get).filter(Objects::nonNull).collect(Collectors.joining());
        if (!runs.isEmpty() && !all.equals(replace(all))) {
            set.accept(runs.get(0), replace(all));
            for (R run : runs.subList(1, runs.size())) set.accept(run, "");
        }
    }

    /**
     * Size in points of the PNG scaled to fit a {@code maxWidth} x {@code maxHeight} point box,
     * keeping its aspect ratio; a PNG that already fits keeps its own size.
     */
    protected double[] fit(double maxWidth, double maxHeight) {
        double w = pxWidth * PT_PER_PX, h = pxHeight * PT_PER_PX;
        double scale = Math.min(1.0, Math.min(maxWidth / w, maxHeight / h));
        return new double[] { w * scale, h * scale };
    }
}
