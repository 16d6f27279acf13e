/*
 * Test helpers that write scores to temporary files, run JavaApplication1.run on them as a user
 * would, and parse what the run wrote. They also find elements by tag name. onePart builds a
 * minimal one-part, one-staff score in 2/4 from melody fragments, and note builds those fragments,
 * so tests can change small inputs by string replacement. The log is read from the same
 * ErrorLog.txt in the working directory that the program writes.
 */
package javaapplication1;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the program on the example or on scores that the tests write, and reads what it wrote.
 */
class Scores {

    /**
     * A relative path, so the tests must run from the project root.
     */
    static final File EXAMPLE = new File("example/score.xml");

    /** Runs JavaApplication1 as a user does, checks the exit status and returns the output. */
    static Document convert(File input, int status, String... options) throws Exception {
        // Each run writes to a new temporary file, which is removed when the JVM exits.
        File output = File.createTempFile("out", ".xml");
        output.deleteOnExit();
        List<String> args = new ArrayList<>(List.of(input.getPath(), output.getPath()));
        args.addAll(List.of(options));
        // The status is checked before the output is parsed, so an unexpected status fails here
        // and is not reported as a parse error.
        assertEquals(status, JavaApplication1.run(args.toArray(new String[0])));
        return parse(output);
    }

    static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    static File write(Document doc) throws Exception {
        File file = File.createTempFile("score", ".xml");
        file.deleteOnExit();
        // Written with the transformer's default settings, for the program to parse back.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        return file;
    }

    static File write(String xml) throws Exception {
        File file = File.createTempFile("score", ".xml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), xml);
        return file;
    }

    /**
     * The whole log at once, for tests to split into lines.
     */
    static String log() throws Exception {
        return Files.readString(new File("ErrorLog.txt").toPath());
    }

    /**
     * A one-part, one-staff score in 2/4 with two divisions a beat; each melody fills one
     * measure of duration 4.
     */
    static File onePart(String title, String creator, String... melodies) throws Exception {
        // The staff count 1 in the part-list is what the program reads. Removing such a count
        // makes it warn, as JavaApplication1Test shows.
        StringBuilder xml = new StringBuilder("<braille-score><movement-title _b-code=\"" + title + "\"/>"
                + "<identification><creator _b-code=\"" + creator + "\"/></identification>"
                + "<part-list><score-part id=\"P1\"><staves><num>1</num></staves></score-part></part-list>"
                + "<part id=\"P1\">");
        for (int i = 0; i < melodies.length; i++) {
            // Every measure gets the same code, a duration of 4 and 2 divisions, so each melody
            // passed in must fill exactly 4.
            xml.append("<measure number=\"" + (i + 1) + "\" _b-code=\"4710\" _dur=\"4\" _divisions=\"2\">");
            // Only the first measure carries the attribute-all with the 2/4 time.
            if (i == 0) {
                xml.append("<attribute-all><time _b-code=\"4730\"><beats _number=\"2\"/>"
                        + "<beat-type _number=\"4\"/></time></attribute-all>");
            }
            xml.append("<hand _staff=\"1\"><melody _voice=\"1\" _dur=\"4\">" + melodies[i] + "</melody></hand></measure>");
        }
        return write(xml.append("</part></braille-score>").toString());
    }

    /** A note of the given start, code and duration, with an octave. */
    static String note(int start, String code, int duration) {
        // The note's duration is given both in _d-start terms and as the child duration, and the
        // octave is always the same.
        return "<note _d-start=\"" + start + "\"><note-type _b-code=\"" + code + "\">"
                + "<octave _b-code=\"02\">4</octave><duration>" + duration + "</duration></note-type></note>";
    }

    static Element first(Node parent, String tag) {
        return (Element) elements(parent, tag).item(0);
    }

    static NodeList elements(Node parent, String tag) {
        // getElementsByTagName is declared on Document and on Element but not on Node, so this
        // branch is needed. It finds descendants at any depth, in document order.
        if (parent instanceof Document) return ((Document) parent).getElementsByTagName(tag);
        return ((Element) parent).getElementsByTagName(tag);
    }

    /** The element children of the score's root, by name. */
    static List<String> topLevel(Document doc) {
        List<String> names = new ArrayList<>();
        // Skips the text nodes between elements, so only element names are listed.
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) names.add(n.getNodeName());
        }
        return names;
    }
}
