/*
 * Tests how FirstStep groups measures into blocks and reorders note children, mostly through a
 * full conversion of a small four-measure score. Each block is summarised by its _num attribute,
 * its measure count and the code of the last CR in its first hand. One test calls reconst on its
 * own with a discarding writer.
 */
package javaapplication1;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * How FirstStep groups measures into blocks, and how each block's lines end.
 */
public class FirstStepTest {

    @After
    public void removeLog() {
        // run appends to ErrorLog.txt in the working directory, so each test removes it to leave
        // no log behind.
        new File("ErrorLog.txt").delete();
    }

    /**
     * Four measures with one note each, a duration of 4, which fills one 2/4 measure at two
     * divisions a beat.
     */
    private static Document fourMeasures() throws Exception {
        String note = Scores.note(0, "35", 4);
        return Scores.parse(Scores.onePart("1030", "0651", note, note, note, note));
    }

    private static List<String> blocks(Document in) throws Exception {
        // Expecting status 0 makes any warning from the steps fail the test.
        Document out = Scores.convert(Scores.write(in), 0);
        List<String> blocks = new ArrayList<>();
        NodeList list = Scores.elements(out, "block");
        for (int i = 0; i < list.getLength(); i++) {
            Element block = (Element) list.item(i);
            NodeList crs = Scores.elements(Scores.first(block, "hand"), "CR");
            // For example "1x2:81" is a block with _num 1 and two measures whose first hand's last
            // CR carries code 81.
            blocks.add(block.getAttribute("_num") + "x" + Scores.elements(block, "measure").getLength()
                    + ":" + ((Element) crs.item(crs.getLength() - 1)).getAttribute("_b-code"));
        }
        return blocks;
    }

    @Test
    public void startsBlocksAtAttributesAndAfterEndBarlines() throws Exception {
        Document in = fourMeasures();
        // Copying measure 1's attribute-all into measure 3 splits the four measures into blocks 1
        // and 3 of two measures each.
        Node attributes = Scores.first(in, "attribute-all").cloneNode(true);
        Node third = Scores.elements(in, "measure").item(2);
        third.insertBefore(attributes, third.getFirstChild());
        assertEquals(List.of("1x2:81", "3x2:80"), blocks(in));

        in = fourMeasures();
        // The barline is placed at _d-start 4, the end of measure 1's duration, so measure 1 forms
        // a block of its own and blocks 2 to 4 follow.
        Element barline = in.createElement("barline");
        barline.setAttribute("_d-start", "4");
        barline.setAttribute("_b-code", "3450");
        Scores.first(Scores.elements(in, "measure").item(0), "hand").appendChild(barline);
        assertEquals(List.of("1x1:81", "2x3:80"), blocks(in));
    }

    @Test
    public void movesTheMeasureChildrenOfNamesThatAreNotInterned() throws Exception {
        Document in = fourMeasures();
        // each name equal to its tag but another String object, as another parser may give
        NodeList all = in.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            // Each name becomes an equal string that is a distinct object. The test expects the
            // same result as with the parser's own names.
            in.renameNode(all.item(i), null, new String(all.item(i).getNodeName()));
        }
        // reconst runs without SecondStep, so the moved structure can be checked directly.
        new FirstStep().reconst(in, new exec_paramter(), new PrintWriter(new StringWriter()));
        assertEquals(1, Scores.elements(in, "attribute-all").getLength());
        Node measure = Scores.first(Scores.first(in, "hand"), "measure");
        assertEquals(1, Scores.elements(measure, "melody").getLength());
    }

    @Test
    public void ordersTheNotesAfterOneItCannotOrder() throws Exception {
        String suffix = "<suffix><x _b-code=\"11\"/></suffix>";
        // The second note gets its suffix in front of its note-type, while the first note gets two
        // suffixes after its note-type.
        String second = Scores.note(2, "27", 2).replace("<note-type", suffix + "<note-type");
        String first = Scores.note(0, "37", 2).replace("</note>", suffix + suffix + "</note>");
        Document out = Scores.convert(Scores.onePart("1030", "0651", first + second), 0);
        Node note = Scores.elements(out, "note").item(1);
        // The second note must still come out with note-type as its first child.
        assertEquals("note-type", note.getFirstChild().getNodeName());
    }
}
