package javaapplication1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The layout rules of SecondStep: title, creators, part-list, line breaks and page breaks.
 */
public class SecondStepTest {

    private static final String[] CELLS = {"23", "10", "30", "11", "13", "12", "31", "33", "32", "21"};

    @After
    public void removeLog() {
        new File("ErrorLog.txt").delete();
    }

    private static String title(Document out) {
        return Scores.first(out, "movement-title").getAttribute("_b-code");
    }

    private static String creator(Document out) {
        return Scores.first(out, "creator").getAttribute("_b-code");
    }

    /** A word of n cells, none next to an equal one, with no blank or line end in it. */
    private static String word(int n) {
        StringBuilder w = new StringBuilder();
        for (int i = 0; i < n; i++) w.append(CELLS[1 + i % 9]);
        return w.toString();
    }

    @Test
    public void centresEachTitleLine() throws Exception {
        // without a trailing 80 the code is taken as it is
        Document out = Scores.convert(Scores.onePart("1030", "0651", Scores.note(0, "35", 4)), 0);
        assertEquals("00".repeat(15) + "1030" + "80", title(out));
        // each line of a two-line title on its own
        out = Scores.convert(Scores.onePart("103080" + "11131280", "0651", Scores.note(0, "35", 4)), 0);
        assertEquals("00".repeat(15) + "1030" + "80" + "00".repeat(14) + "111312" + "80", title(out));
        // a word that fills two pieces exactly leaves no empty third line
        String w = word(18);
        out = Scores.convert(Scores.onePart(w + "00" + "101010", "0651", Scores.note(0, "35", 4)), 0, "10");
        assertEquals(w.substring(0, 18) + "44" + "80" + w.substring(18) + "80" + "00".repeat(3) + "101010" + "80",
                title(out));
    }

    @Test
    public void alignsCreatorsOnTheWidestLine() throws Exception {
        Document out = Scores.convert(Scores.onePart("1030", "0651" + "80" + "065154", Scores.note(0, "35", 4)), 0);
        assertEquals("00".repeat(29) + "0651" + "80" + "00".repeat(31) + "065154" + "80", creator(out));
        // a word of 60 cells on 32: 31 cells and the hyphen, then 29 indented by two
        String w = word(60);
        out = Scores.convert(Scores.onePart("1030", w, Scores.note(0, "35", 4)), 0);
        assertEquals(w.substring(0, 62) + "44" + "80" + "0000" + w.substring(62) + "80", creator(out));
    }

    @Test
    public void writesPartListHeaders() throws Exception {
        Document out = Scores.convert(Scores.EXAMPLE, 0);
        NodeList staves = Scores.elements(out, "staves");
        // the voice part has no chord order
        assertFalse(((Element) staves.item(0)).hasAttribute("_b-code"));
        // a staff without an abbreviation: its name alone, and its hand without a sign
        String example = Files.readString(Scores.EXAMPLE.toPath());
        out = Scores.convert(Scores.write(example.replace("<sub-part-abbreviation _b-code=\"4603\" _b-code-p=\"00\"/>", "")), 0);
        assertEquals("000006703280", ((Element) Scores.elements(out, "sub-part-name").item(1)).getAttribute("_b-code"));
    }

    @Test
    public void wrapsALongWordOfTheAttributes() throws Exception {
        String w = word(26);
        String xml = Files.readString(Scores.onePart("1030", "0651", Scores.note(0, "35", 4)).toPath())
                .replace("<attribute-all>", "<attribute-all><word-full _b-code=\"" + w + "\"/>");
        Document out = Scores.convert(Scores.write(xml), 0, "20");
        // a new line for the word: 13 cells and the hyphen, then 13 cells and a blank to the line end
        assertEquals(w.substring(0, 26) + "4480" + "0".repeat(12) + w.substring(26) + "00",
                Scores.first(out, "word-full").getAttribute("_b-code"));
    }

    @Test
    public void movesEveryHarmonyGroupOfAMeasure() throws Exception {
        String groups = "<harmony-group _d-start=\"0\"><harmony _d-start=\"0\" _b-code=\"11\"/></harmony-group>"
                + "<harmony-group _d-start=\"2\"><harmony _d-start=\"2\" _b-code=\"13\"/></harmony-group>";
        String xml = Files.readString(Scores.onePart("1030", "0651", Scores.note(0, "37", 2) + Scores.note(2, "27", 2))
                .toPath()).replace("</melody>", "</melody>" + groups);
        Element section = Scores.first(Scores.convert(Scores.write(xml), 0), "section-harmony");
        NodeList moved = Scores.elements(section, "harmony-group");
        assertEquals(2, moved.getLength());
        for (int i = 0; i < moved.getLength(); i++) {
            assertEquals(1, Scores.elements(moved.item(i), "barline").getLength());
        }
    }

    /** Every CR inside a melody stands before a note that starts a beat of the given divisions. */
    private static void assertBreaksOnBeats(Document out, int breaks, int beat) {
        NodeList crs = Scores.elements(out, "CR");
        int found = 0;
        for (int i = 0; i < crs.getLength(); i++) {
            Node cr = crs.item(i);
            String parent = cr.getParentNode().getNodeName();
            if (!parent.equals("melody") && !parent.equals("in-accord")) continue;
            Node next = cr.getNextSibling();
            while (!next.getNodeName().equals("note")) next = next.getNextSibling();
            assertEquals(0, Integer.parseInt(((Element) next).getAttribute("_d-start")) % beat);
            found++;
        }
        assertEquals(breaks, found);
    }

    @Test
    public void breaksLinesAtBeats() throws Exception {
        // a quarter, then an eighth with an after-grace and another eighth
        String grace = "<note _d-start=\"3\"><grace _type-a=\"after\"/><note-type _b-code=\"13\"/></note>";
        File score = Scores.onePart("1030", "0651",
                Scores.note(0, "37", 2) + Scores.note(2, "17", 1) + grace + Scores.note(3, "1552", 1));
        assertBreaksOnBeats(Scores.convert(score, 0, "9"), 1, 2);

        // in-accord: a half note over four eighths
        String eighths = Scores.note(0, "17", 1) + Scores.note(1, "15", 1) + Scores.note(2, "13", 1) + Scores.note(3, "11", 1);
        score = Scores.onePart("1030", "0651", "<in-accord-group _d-start=\"0\">\n<in-accord>" + Scores.note(0, "37", 4)
                + "</in-accord>\n<in-accord _b-code=\"4602\">" + eighths + "</in-accord>\n</in-accord-group>");
        assertBreaksOnBeats(Scores.convert(score, 0, "11"), 1, 2);

        // 6/8 in 32nds: a beat too wide for a line breaks at its eighths, counted from its start
        StringBuilder m = new StringBuilder(Scores.note(0, "37", 8) + Scores.note(8, "15", 2)
                + Scores.note(10, "17", 1) + Scores.note(11, "15", 1));
        for (int i = 12; i < 24; i++) m.append(Scores.note(i, i % 2 == 0 ? "15" : "17", 1));
        String xml = Files.readString(Scores.onePart("1030", "0651", m.toString()).toPath())
                .replace("_dur=\"4\"", "_dur=\"24\"").replace("_divisions=\"2\"", "_divisions=\"8\"")
                .replace("<beats _number=\"2\"/><beat-type _number=\"4\"/>", "<beats _number=\"6\"/><beat-type _number=\"8\"/>");
        assertBreaksOnBeats(Scores.convert(Scores.write(xml), 0, "11"), 2, 4);

        // a tremolo group counts each of its notes once: the quarter and the group fill a line
        String tremolo = "<tremolo-group _d-start=\"2\">" + Scores.note(2, "27", 1) + "<tremolo/>"
                + Scores.note(3, "17", 1) + "</tremolo-group>";
        Document out = Scores.convert(Scores.onePart("1030", "0651", Scores.note(0, "37", 2) + tremolo), 0, "10");
        assertEquals(0, Scores.elements(Scores.first(out, "melody"), "CR").getLength());
    }

    @Test
    public void breaksLinesAtTheBeatsOfATimeChange() throws Exception {
        // 3/4, then 6/8 from measure 3 on: six eighths, two beats of three divisions
        String quarters = Scores.note(0, "37", 2) + Scores.note(2, "27", 2) + Scores.note(4, "17", 2);
        StringBuilder eighths = new StringBuilder();
        for (int i = 0; i < 6; i++) eighths.append(Scores.note(i, i % 2 == 0 ? "15" : "17", 1));
        String six = eighths.toString();
        String xml = Files.readString(Scores.onePart("1030", "0651", quarters, quarters, six, six, six).toPath())
                .replace("_dur=\"4\"", "_dur=\"6\"").replace("<beats _number=\"2\"/>", "<beats _number=\"3\"/>")
                .replaceFirst("(<measure number=\"3\"[^>]*>)", "$1<attributes>"
                        + "<time _b-code=\"471162\"><beats _number=\"6\"/><beat-type _number=\"8\"/></time></attributes>");
        assertBreaksOnBeats(Scores.convert(Scores.write(xml), 0, "16", "40", "8"), 1, 3);
    }

    @Test
    public void dropsTheFifthPointOfAClefThatStartsALine() throws Exception {
        String clef = "<clef _d-start=\"0\" _b-code=\"0200343422\"/>";
        String notes = Scores.note(0, "37", 2) + Scores.note(2, "27", 2);
        Document out = Scores.convert(Scores.onePart("1030", "0651", notes, clef + notes, clef + notes, notes), 0, "20");
        NodeList clefs = Scores.elements(out, "clef");
        // measure 2's clef stays inside the first line, measure 3's starts the second
        assertEquals("0200343422", ((Element) clefs.item(0)).getAttribute("_b-code"));
        assertEquals("343422", ((Element) clefs.item(1)).getAttribute("_b-code"));
    }

    @Test
    public void numbersPagesAfterEachFullPage() throws Exception {
        String[] measures = new String[8];
        java.util.Arrays.fill(measures, Scores.note(0, "35", 4));
        // five lines of headings, then a line a block and a blank line between blocks
        Document out = Scores.convert(Scores.onePart("1030", "0651", measures), 0, "32", "10", "1");
        NodeList children = out.getDocumentElement().getChildNodes();
        StringBuilder pages = new StringBuilder();
        int block = 0;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeName().equals("block")) block++;
            if (child.getNodeName().equals("FF")) {
                String header = ((Element) child.getNextSibling()).getAttribute("_b-code");
                pages.append(block + 1).append(':').append(header.substring(header.length() - 6)).append(' ');
            }
        }
        assertEquals("3:473080 8:471180 ", pages.toString());
    }
}
