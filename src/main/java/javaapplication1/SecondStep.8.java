package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecondStep {

    public static int unit1;
    public static int unit2;
    public static int unit1_tmp;
    public static int note_duration;
    public static int beat_count = 0;

    private static PrintWriter ppw;
    private static String i_part, i_measure;
    private int melody_length;
    private int code_length;
    private boolean fifth_point = false, measure_CR_flag = true;
    private int CR_blank, page_ww;
    private int beat_duration;
    private boolean octave_flag;
    private boolean break_note_flag;

    // checkCodeLine: breaks the line whenever the next chunk of code would not fit on the
    // current line. Overflows at the start of a beat, inside a split beat and elsewhere are
    // handled separately.
    // Returns the index the caller continues from, or -1 on error.
    int checkCodeLine(Document Doc, Node now_node, int num, int mt_time,
            boolean beat_first_node, int beat_first_node_i, int note_code_buff[],
            int wordfull_code[], Node melody_child[], int preCNum, int grace_length[], String tiefollow) {
        try {
            // Overflow test: the text already on the line, the pending code and mt_time must fit
            // in the page width less preCNum.
            if ((melody_length + code_length + mt_time) > (page_ww - preCNum)) {
                // Grace notes at the start of a beat: break the line before the current node
                if ((grace_length[0] > 0) && ((beat_count == 0) && (unit1_tmp == 1)) && beat_first_node) {
                    CR(Doc, now_node, true, CR_blank, 0);
                    // The whole note now starts the new line, so its length is the indent plus all
                    // four buffer parts.
                    melody_length = CR_blank + note_code_buff[0] + note_code_buff[1]
                            + note_code_buff[2] + note_code_buff[3];
                    code_length = 0;
                    // Returning one less than num makes the current node be handled again after
                    // the break, the same way the other paths return one before the beat's first
                    // node.
                    num--;
                    octave_flag = true;
                    beat_duration = 0;
                    grace_length[0] = 0;
                    return (num);
                }
                // Overflow at the first note of a beat
                if ((beat_count == 0) && ((unit1_tmp == 1) && beat_first_node)) {
                    // The first buffer part alone does not fit on the rest of the line.
                    if ((melody_length + note_code_buff[0]) > page_ww) {
                        NodeList wordfull;
                        int note_length;
                        wordfull = ((Element) now_node).getElementsByTagName("word-full");
                        for (int i = 0; i < wordfull.getLength(); i++) {
                            Element tmp_element = (Element) wordfull.item(i);
                            String code = tmp_element.getAttribute("_b-code");
                            if ((melody_length + code.length()) > page_ww) {
                                // A word-full code longer than a fresh indented line is broken
                                // inside itself by addCRWordFull.
                                if ((code.length() + CR_blank) > page_ww) {
                                    melody_length = addCRWordFull(wordfull.item(i), melody_length, CR_blank);
                                }

                            }
                        }
                        octave_flag = true;
                        note_length = 0;
                        if (now_node.getNodeName().equals("note")) {
                            note_length = getNoteCode(now_node, note_code_buff, wordfull_code);
                        } else if (now_node.getNodeName().equals("chord")) {
                            note_length = getChordCode(now_node, note_code_buff, wordfull_code);
                        }
                        String nextcode = ((Element) now_node).getAttribute("next-code");
                        melody_length = melody_length + note_code_buff[1] + note_code_buff[2]
                                + note_code_buff[3] + nextcode.length();
                        // Two columns are kept free at the line end.
                        if ((melody_length) > (page_ww - 2)) {
                            addCRPrefix(Doc, now_node, CR_blank, 0);

                            melody_length = CR_blank + note_code_buff[1] + note_code_buff[2]
                                    + note_code_buff[3] + nextcode.length();
                        }
                        code_length = 0;
                    } else if ((melody_length + note_code_buff[0] + note_code_buff[1]) <= (page_ww - 2)) {

                        // The first two buffer parts fit, so they stay on this line and only parts
                        // 2 and 3 are counted on the new one.
                        addCRPrefix(Doc, now_node, CR_blank, 1);

                        octave_flag = true;
                        int note_length = 0;
                        if (now_node.getNodeName().equals("note")) {
                            note_length = getNoteCode(now_node, note_code_buff, wordfull_code);
                        } else if (now_node.getNodeName().equals("chord")) {
                            note_length = getChordCode(now_node, note_code_buff, wordfull_code);
                        }
                        String nextcode = ((Element) now_node).getAttribute("next-code");
                        melody_length = CR_blank + note_code_buff[2] + note_code_buff[3] + nextcode.length();
                        code_length = 0;

                    } else {
                        addCRPrefix(Doc, now_node, CR_blank, 0);

                        octave_flag = true;
                        int note_length = 0;
                        if (now_node.getNodeName().equals("note")) {
                            note_length = getNoteCode(now_node, note_code_buff, wordfull_code);
                        } else if (now_node.getNodeName().equals("chord")) {
                            note_length = getChordCode(now_node, note_code_buff, wordfull_code);
                        }
                        String nextcode = ((Element) now_node).getAttribute("next-code");
                        melody_length = CR_blank + note_code_buff[1] + note_code_buff[2]
                                + note_code_buff[3] + nextcode.length();
                        code_length = 0;
                    }
                    beat_duration = 0;
                    code_length = 0;
                    grace_length[0] = 0;
                    return (beat_first_node_i);
                }
                break_note_flag = false;
                // Split beat: retry the beat with the next subdivision unit
                if ((unit1_tmp != 1) && (beat_count == 0)) {
                    if (unit1_tmp != 1) {
                        // The subdivision steps from its current value to unit2, then to 1. With
                        // unit1_tmp 4 and unit2 2 it goes 4, 2, 1, so each overflow retries the
                        // beat with a coarser split.
                        if (unit1_tmp != unit2) {
                            unit1_tmp = unit2;
                        } else {
                            unit1_tmp = 1;
                        }
                    }
                    // Rewinds to just before the beat's first node and restores beat_duration from
                    // that node's _d-start. At index 0 it returns -1 and starts from zero.
                    if (beat_first_node_i != 0) {
                        num = beat_first_node_i - 1;
                        beat_duration = Integer.parseInt(((Element) melody_child[num]).getAttribute("_d-start"));
                    } else {
                        beat_duration = 0;
                        num = -1;
                    }
                    code_length = 0;
                    grace_length[0] = 0;
                    return (num);
                }
                // The next beat starts again with the full unit1 subdivision.
                unit1_tmp = unit1;
                if (measure_CR_flag) {
                    // Break the line at the measure
                    CR(Doc, now_node.getParentNode().getParentNode(), false, CR_blank, 0);
                    octave_flag = true;
                    if (melody_child[beat_first_node_i].getNodeName().equals("note")) {
                        // The checked node replaces the array entry, so later reads of this beat
                        // use it.
                        melody_child[beat_first_node_i] = chkCR5thPointNote(melody_child[beat_first_node_i]);
                    } else if (melody_child[beat_first_node_i].getNodeName().equals("chord")) {
                        melody_child[beat_first_node_i] = chkCR5thPointChord(melody_child[beat_first_node_i]);
                    }
                    num = beat_first_node_i - 1;
                    code_length = 0;
                    fifth_point = false;
                } else {
                    // Break the line before the first note of the beat
                    if (fifth_point) {
                        CR(Doc, melody_child[beat_first_node_i], false, CR_blank, 0);
                        if (melody_child[beat_first_node_i].getNodeName().equals("note")) {
                            melody_child[beat_first_node_i] = chkCR5thPointNote(melody_child[beat_first_node_i]);
                        } else if (melody_child[beat_first_node_i].getNodeName().equals("chord")) {
                            melody_child[beat_first_node_i] = chkCR5thPointChord(melody_child[beat_first_node_i]);
                        }
                    } else {
                        CR(Doc, melody_child[beat_first_node_i], true, CR_blank, 0);
                        if (melody_child[beat_first_node_i].getNodeName().equals("note")) {
                            melody_child[beat_first_node_i] = chkCR5thPointNote(melody_child[beat_first_node_i]);
                        } else if (melody_child[beat_first_node_i].getNodeName().equals("chord")) {
                            melody_child[beat_first_node_i] = chkCR5thPointChord(melody_child[beat_first_node_i]);
                        }
                    }
                    octave_flag = true;
                    num = beat_first_node_i - 1;
                    code_length = 0;
                }
                melody_length = CR_blank;
                // An empty or non-numeric _d-start throws, and the catch below turns that into a
                // -1 return.
                beat_duration = Integer.parseInt(((Element) melody_child[beat_first_node_i]).getAttribute("_d-start"));
                beat_count = 0;
                // A measure-level break is taken only while this flag is still set, and every path
                // here clears it.
                measure_CR_flag = false;
                fifth_point = false;
            } else {
                System.out.println("step7");
                melody_length = melody_length + code_length + mt_time;
                measure_CR_flag = false;
                if (mt_time > 0) {
                    // fifth_point is set only when mt_time was added and the tie does not follow
                    // as "pre". A null tiefollow throws here and also ends in -1.
                    if (tiefollow.equals("pre")) {
                        fifth_point = false;
                    } else {
                        fifth_point = true;
                    }
                } else {
                    fifth_point = false;
                }
                code_length = 0;
                // The finished note's duration moves into the beat total and is cleared for the
                // next note.
                beat_duration = beat_duration + note_duration;
                note_duration = 0;
                beat_count++;
            }
            // Grace-note length is used once and is cleared on every non-error path.
            grace_length[0] = 0;
            return (num);

        } catch (Exception e) {
            // Every failure in this method logs the part and measure, sets ExecCode to 1 and
            // returns -1.
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[36] ");
            SystemCode.ExecCode = 1;
            return (-1);
        }
    }

}
