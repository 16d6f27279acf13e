/*
 * Tests the whole program end to end through Scores.convert. Each test runs JavaApplication1.run
 * on the example score or on a changed copy, then checks the _b-code attributes, the element order
 * and the block and part structure of the written document. It also checks the exit statuses and
 * the number of ErrorLog.txt lines. A log of one line means that only the line written by
 * OutErrorLog0 is there, with no warnings.
 */
package javaapplication1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The program's jobs, run through JavaApplication1 as a user runs it.
 */
public class JavaApplication1Test {

    /**
     * The expected title cells, as the layout writes them for the example score.
     */
    private static final String TITLE = "06617172215333000661525333";

    @After
    public void removeLog() {
        new File("ErrorLog.txt").delete();
    }

    @Test
    public void laysOutOnePartScore() throws Exception {
        // Removing the second score-part and the second part turns the example into a one-part
        // score.
        Document in = Scores.parse(Scores.EXAMPLE);
        for (String tag : new String[] {"score-part", "part"}) {
            Node piano = Scores.elements(in, tag).item(1);
            piano.getParentNode().removeChild(piano);
        }
        Document out = Scores.convert(Scores.write(in), 0);

        // 13 cells of title on 32: 19 free cells, 9 of them in front
        assertEquals("00".repeat(9) + TITLE + "80", Scores.first(out, "movement-title").getAttribute("_b-code"));
        // The creator is right-aligned: 22 blank cells plus 10 cells of name give the 32-cell
        // width, followed by the line end 80.
        assertEquals("00".repeat(22) + "0651546121110006135380", Scores.first(out, "creator").getAttribute("_b-code"));
        // The top-level order that the layout leaves, with the blocks last.
        assertEquals(List.of("print-header", "movement-title", "identification", "part-list", "CR", "attribute-all", "block"),
                Scores.topLevel(out));
        Element block = Scores.first(out, "block");
        assertEquals("0000471000", block.getAttribute("_b-code"));
        Element hand = Scores.first(block, "hand");
        assertEquals(4, Scores.elements(hand, "measure").getLength());
        assertEquals("0440", hand.getAttribute("_b-code"));
        assertEquals("0217", Scores.first(hand, "note-type").getAttribute("_b-code"));
        Element lyric = Scores.first(block, "section-lyric");
        // The lyric section is placed directly after the hand that it belongs to.
        assertEquals("hand", previousElement(lyric).getNodeName());
        assertEquals(4, Scores.elements(lyric, "measure-lyric").getLength());
        assertEquals(4, Scores.elements(lyric, "text").getLength());
        // A single log line means that the run wrote no warnings.
        assertEquals(1, Scores.log().split("\n").length);
    }

    @Test
    public void laysOutTheExampleOfSeveralParts() throws Exception {
        Document out = Scores.convert(Scores.EXAMPLE, 0);
        assertEquals(1, Scores.log().split("\n").length);

        assertEquals("00".repeat(9) + TITLE + "80", Scores.first(out, "movement-title").getAttribute("_b-code"));
        Element voice = (Element) Scores.elements(out, "score-part").item(0);
        assertEquals("0000" + "067452211112" + "0002020200" + "0674" + "80", voice.getAttribute("_b-code"));
        assertEquals("0000067232000202020000460280", Scores.first(out, "sub-part-name").getAttribute("_b-code"));
        assertEquals("00000000471080", Scores.first(out, "chord-order").getAttribute("_b-code"));

        NodeList blocks = Scores.elements(out, "block");
        // Both parts of the example share one block, which sits directly under the root.
        assertEquals(1, blocks.getLength());
        assertEquals("braille-score", blocks.item(0).getParentNode().getNodeName());
        NodeList parts = Scores.elements(blocks.item(0), "part");
        assertEquals(2, parts.getLength());
        assertEquals("067400", ((Element) parts.item(0)).getAttribute("_b-code"));
        // a later part lines up under the first one, after the block's three cells
        assertEquals("000000067100", ((Element) parts.item(1)).getAttribute("_b-code"));
        NodeList hands = Scores.elements(parts.item(1), "hand");
        assertEquals("4602", ((Element) hands.item(0)).getAttribute("_b-code"));
        // The second hand of the later part is indented by six blank cells.
        assertEquals("00".repeat(6) + "4603", ((Element) hands.item(1)).getAttribute("_b-code"));
        for (int i = 0; i < parts.getLength(); i++) {
            // Every hand of every part must hold all four measures.
            for (Node hand = Scores.first(parts.item(i), "hand"); hand != null; hand = nextHand(hand)) {
                assertEquals(4, Scores.elements(hand, "measure").getLength());
            }
        }
        Element harmony = Scores.first(parts.item(1), "section-harmony");
        assertEquals("hand", previousElement(harmony).getNodeName());
        assertEquals("11", Scores.first(harmony, "harmony").getAttribute("_b-code"));
    }

    @Test
    public void breaksPagesAndLines() throws Exception {
        // The options set page_width 32 and page_length 12, which is short enough to force a page
        // break. The last page then begins with FF and a page header.
        Document out = Scores.convert(Scores.EXAMPLE, 0, "32", "12");
        List<String> top = Scores.topLevel(out);
        assertEquals(List.of("FF", "print-header", "block"), top.subList(top.size() - 3, top.size()));
        Element ff = (Element) Scores.elements(out, "FF").item(0);
        assertEquals("82", ff.getAttribute("_b-code"));
        // page 2, right-aligned: 30 blank cells, the number sign and the digit
        assertEquals("00".repeat(30) + "47" + "30" + "80",
                ((Element) Scores.elements(out, "print-header").item(1)).getAttribute("_b-code"));

        // Only page_width is given, as 12. This narrow width forces a CR inside the first hand,
        // followed by a blank element.
        out = Scores.convert(Scores.EXAMPLE, 0, "12");
        Element hand = Scores.first(out, "hand");
        Element cr = Scores.first(hand, "CR");
        assertEquals("80", cr.getAttribute("_b-code"));
        assertEquals("hand", cr.getParentNode().getNodeName());
        assertEquals("blank", nextElement(cr).getNodeName());
    }

    @Test
    public void groupsMeasuresIntoBlocks() throws Exception {
        File seven = sevenMeasures();
        // With the list "3,2" and seven measures, blocks 1 and 2 take 3 and 2 measures, and the
        // third block takes 2 more.
        assertEquals(List.of(3, 2, 2), blockSizes(Scores.convert(seven, 0, "32", "22", "4", "3,2")));
        // With two measures a block and no list, the seven measures split 2, 2 and 2, and the last
        // block takes the remaining one.
        assertEquals(List.of(2, 2, 2, 1), blockSizes(Scores.convert(seven, 0, "32", "22", "2")));
    }

    @Test
    public void reportsFaultyInput() throws Exception {
        String example = Files.readString(Scores.EXAMPLE.toPath());
        // Removing the staff count makes the run end with status 1 and write one warning line,
        // which starts with W and names the hand sign.
        Scores.convert(Scores.write(example.replace("<num>1</num>", "")), 1);
        String[] log = Scores.log().split("\n");
        assertEquals(2, log.length);
        assertTrue(log[1], log[1].startsWith("W") && log[1].contains("手記号"));

        // One argument gives the usage status 2. A missing file or a non-XML file gives status 1,
        // and no output is written.
        assertEquals(2, JavaApplication1.run(new String[] {"example/score.xml"}));
        assertEquals(1, JavaApplication1.run(new String[] {"missing.xml", "out.xml"}));
        assertEquals(1, JavaApplication1.run(new String[] {"README.md", "out.xml"}));
        assertFalse(new File("out.xml").exists());
    }

    /** The example with its third measure repeated, seven measures a part. */
    private static File sevenMeasures() throws Exception {
        // Three clones of measure 3 go in front of it, so each part has 4 + 3 = 7 measures. They
        // are then renumbered 1 to 7.
        Document doc = Scores.parse(Scores.EXAMPLE);
        NodeList parts = Scores.elements(doc, "part");
        for (int i = 0; i < parts.getLength(); i++) {
            Node third = Scores.elements(parts.item(i), "measure").item(2);
            for (int k = 0; k < 3; k++) {
                parts.item(i).insertBefore(third.cloneNode(true), third);
            }
            NodeList measures = Scores.elements(parts.item(i), "measure");
            for (int m = 0; m < measures.getLength(); m++) {
                ((Element) measures.item(m)).setAttribute("number", String.valueOf(m + 1));
            }
        }
        return Scores.write(doc);
    }

    private static List<Integer> blockSizes(Document out) {
        List<Integer> sizes = new ArrayList<>();
        NodeList blocks = Scores.elements(out, "block");
        for (int i = 0; i < blocks.getLength(); i++) {
            sizes.add(Scores.elements(Scores.first(blocks.item(i), "hand"), "measure").getLength());
        }
        return sizes;
    }

    private static Node previousElement(Node node) {
        // Skips text nodes such as whitespace between elements. It assumes that an element sibling
        // exists.
        do node = node.getPreviousSibling(); while (node.getNodeType() != Node.ELEMENT_NODE);
        return node;
    }

    private static Node nextElement(Node node) {
        do node = node.getNextSibling(); while (node.getNodeType() != Node.ELEMENT_NODE);
        return node;
    }

    private static Node nextHand(Node hand) {
        // Returns null after the last hand, which ends the loop of the caller.
        for (Node n = hand.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("hand")) return n;
        }
        return null;
    }
}
