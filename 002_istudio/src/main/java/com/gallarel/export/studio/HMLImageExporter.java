/*
 * Writes an .hml from the template. write parses the template, runs replace() over every text node
 * and then adds the image in three places that share one id: a BINITEM under
 * HEAD/MAPPINGTABLE/BINDATALIST, a BINDATA under TAIL/BINDATASTORAGE, and a PICTURE paragraph in
 * the last SECTION. child() creates any of these containers that are missing. The shown size comes
 * from the first PAGEDEF's page size less its margins and TITLE_BAND, passed through fit(), and
 * the result is written out as UTF-8.
 */
package com.gallarel.export.studio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Image export to .hml, the XML document format (HWPML) of the Hangul word processor: the variables
 * are replaced in the text, the PNG is stored as a base64 {@code <BINDATA>} in the tail, declared by a
 * {@code <BINITEM>} in the head and shown by a {@code <PICTURE>} in a paragraph appended to the last
 * section. Lengths are in HWPUNIT (1/7200 inch, 100 per point).
 */
public class HMLImageExporter extends ImageExporter {
    /** The picture paragraph; %1$d instance id, %2$d x %3$d shown size, %4$d x %5$d pixel size * 75, %6$d bin item. */
    private static final String PICTURE = "<P ParaShape=\"0\" Style=\"0\"><TEXT CharShape=\"0\"><PICTURE Reverse=\"false\">"
        + "<SHAPEOBJECT InstId=\"%1$d\" Lock=\"false\" NumberingType=\"Figure\" TextWrap=\"TopAndBottom\" ZOrder=\"0\">"
        + "<SIZE Width=\"%2$d\" WidthRelTo=\"Absolute\" Height=\"%3$d\" HeightRelTo=\"Absolute\" Protect=\"false\"/>"
        + "<POSITION TreatAsChar=\"true\" AffectLSpacing=\"false\" VertRelTo=\"Para\" VertAlign=\"Top\" VertOffset=\"0\" HorzRelTo=\"Para\""
        + " HorzAlign=\"Left\" HorzOffset=\"0\" FlowWithText=\"true\" AllowOverlap=\"false\" HoldAnchorAndSO=\"false\"/>"
        + "<OUTSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/></SHAPEOBJECT>"
        + "<SHAPECOMPONENT InstID=\"%1$d\" XPos=\"0\" YPos=\"0\" GroupLevel=\"0\" OriWidth=\"%2$d\" OriHeight=\"%3$d\" CurWidth=\"%2$d\""
        + " CurHeight=\"%3$d\" HorzFlip=\"false\" VertFlip=\"false\"><ROTATIONINFO Angle=\"0\" CenterX=\"0\" CenterY=\"0\"/><RENDERINGINFO>"
        + "<TRANSMATRIX E1=\"1.00000\" E2=\"0.00000\" E3=\"0.00000\" E4=\"0.00000\" E5=\"1.00000\" E6=\"0.00000\"/>"
        + "<SCAMATRIX E1=\"1.00000\" E2=\"0.00000\" E3=\"0.00000\" E4=\"0.00000\" E5=\"1.00000\" E6=\"0.00000\"/>"
        + "<ROTMATRIX E1=\"1.00000\" E2=\"0.00000\" E3=\"0.00000\" E4=\"0.00000\" E5=\"1.00000\" E6=\"0.00000\"/></RENDERINGINFO></SHAPECOMPONENT>"
        + "<IMAGERECT X0=\"0\" Y0=\"0\" X1=\"%2$d\" Y1=\"0\" X2=\"%2$d\" Y2=\"%3$d\" X3=\"0\" Y3=\"%3$d\"/>"
        + "<IMAGECLIP Left=\"0\" Top=\"0\" Right=\"%4$d\" Bottom=\"%5$d\"/><INSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>"
        + "<IMAGE Bright=\"0\" Contrast=\"0\" Effect=\"RealPic\" Alpha=\"0\" BinItem=\"%6$d\"/></PICTURE><CHAR/></TEXT></P>";
    /** Room kept above the picture for the title paragraph. */
    private static final long TITLE_BAND = 5000;

    @Override
    protected void write(File png, File template, OutputStream out) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The template's external DTD is not fetched, and entity references stay unexpanded.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(template);
        Element root = doc.getDocumentElement();
        // Replacement runs before the image is added, so the base64 data and the picture markup
        // never pass through replace.
        replaceText(root);

        // HEAD is created as the first child if missing and MAPPINGTABLE is appended at its end;
        // BINDATALIST is placed first in MAPPINGTABLE.
        Element mapping = child(child(root, "HEAD", root.getFirstChild()), "MAPPINGTABLE", null);
        Element binList = child(mapping, "BINDATALIST", mapping.getFirstChild());
        // The new id is the BINITEM count plus 1, so a template with two images gets id 3 and
        // Count 3. Earlier items are expected to be numbered 1 to n.
        int id = binList.getElementsByTagName("BINITEM").getLength() + 1;
        binList.setAttribute("Count", String.valueOf(id));
        Element item = append(binList, "BINITEM");
        item.setAttribute("Type", "Embedding");
        item.setAttribute("BinData", String.valueOf(id));
        item.setAttribute("Format", "png");

        byte[] bytes = Files.readAllBytes(png.toPath());
        Element tail = child(root, "TAIL", null);
        // BINDATASTORAGE is created first in TAIL if missing, and the new BINDATA goes last in it.
        Element data = append(child(tail, "BINDATASTORAGE", tail.getFirstChild()), "BINDATA");
        data.setAttribute("Id", String.valueOf(id));
        data.setAttribute("Encoding", "Base64");
        // Size is the raw PNG byte count, not the base64 length.
        data.setAttribute("Size", String.valueOf(bytes.length));
        data.setTextContent(Base64.getEncoder().encodeToString(bytes));

        // The last SECTION in document order takes the picture; item(-1) returns null when there
        // is none.
        Node section = doc.getElementsByTagName("SECTION").item(doc.getElementsByTagName("SECTION").getLength() - 1);
        if (section == null) throw new IllegalArgumentException("no SECTION in the document body");
        // The document must have a PAGEDEF.
        Element page = (Element) doc.getElementsByTagName("PAGEDEF").item(0);
        // A missing PAGEMARGIN leaves margin null, which num reads as margins of 0.
        Element margin = (Element) page.getElementsByTagName("PAGEMARGIN").item(0);
        // With Landscape="1", the stored Width and Height are swapped to get the usable width and
        // height.
        boolean landscape = "1".equals(page.getAttribute("Landscape")); // sizes stay those of portrait
        // For example, Width 59528 minus Left 8504, Right 8504 and Gutter 0 gives 42520 HWPUNIT,
        // or 425.2 pt.
        long w = num(page, landscape ? "Height" : "Width") - num(margin, "Left") - num(margin, "Right") - num(margin, "Gutter");
        // For example, 84186 − 5668 − 4252 − 4252 − 4252 − 5000 gives 60762 HWPUNIT.
        long h = num(page, landscape ? "Width" : "Height") - num(margin, "Top") - num(margin, "Bottom")
                - num(margin, "Header") - num(margin, "Footer") - TITLE_BAND;
        // Divided by 100 to give points to fit(); the result is multiplied back to HWPUNIT below.
        double[] size = fit(w / 100.0, h / 100.0);
        // InstId keeps the low 31 bits of nanoTime so %d stays non-negative. The clip is the
        // natural size, pixels × PT_PER_PX, times 100.
        String picture = String.format(PICTURE, System.nanoTime() & 0x7fffffff, Math.round(size[0] * 100), Math.round(size[1] * 100),
                Math.round(pxWidth * PT_PER_PX * 100), Math.round(pxHeight * PT_PER_PX * 100), id);
        // The markup is parsed as its own document and then imported, because a node from another
        // document cannot be appended directly.
        section.appendChild(doc.importNode(parse(builder, picture).getDocumentElement(), true));

        // A transformer without a stylesheet copies the DOM unchanged to out.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    private static Document parse(DocumentBuilder builder, String xml) throws Exception {
        return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static long num(Element e, String attribute) {
        // An absent attribute reads as "", so a missing margin counts as 0; non-numeric text
        // throws NumberFormatException.
        String value = e == null ? "" : e.getAttribute(attribute).trim();
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    /** The first child element {@code name} of {@code parent}, created before {@code before} (null: last) if missing. */
    private static Element child(Element parent, String name, Node before) {
        // Searches direct children only.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getNodeName())) return (Element) n;
        // insertBefore with a null reference appends at the end.
        return (Element) parent.insertBefore(parent.getOwnerDocument().createElement(name), before);
    }

    private static Element append(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    private void replaceText(Node node) {
        // Both plain text and CDATA nodes are rewritten.
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            String text = node.getNodeValue();
            // A node is rewritten only when replace changes its text.
            if (!text.equals(replace(text))) node.setNodeValue(replace(text));
        }
        // Recurses through every child node; attributes are not child nodes, so attribute values
        // are left unchanged.
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) replaceText(n);
    }
}
