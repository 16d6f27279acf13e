package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sums the lengths of "_b-code" strings in a measure's DOM and inserts CR, blank and fifth-point
 * elements. Each method logs failures to ppw, sets SystemCode.ExecCode to 1 and returns whatever
 * length it had counted so far.
 */
public class SecondStep {

    public static int unit1;
    public static int unit1_tmp;
    public static int note_duration;
    private boolean fifth_point = false;
    private int CR_count = 0;
    private boolean beat_first_note = true;
    private static PrintWriter ppw;
    private static String i_part;
    private static String i_measure;
    private int num_wordfull = 100;
    private int code_length;
    private boolean octave_flag;
    private boolean break_note_flag;
    private int beat_duration;

    void getInAccordGroup(Document Doc, Node in_accord_group, Node now_node) {
        try {
            boolean grace_flag = false;
            String grace_check, grace_type, grace_type_a;
            // This is a one-element array so that updates made by checkCodeLine are visible here.
            int[] grace_length = new int[1];
            grace_length[0] = 0;
            int[] note_code_buff = new int[4];
            int[] next_code_buff = new int[2];
            // Word-full lengths per slot. This one array is shared by every note in the group.
            int[] wordfull_code = new int[num_wordfull];
            for (int i = 0; i < num_wordfull; i++) {
                wordfull_code[i] = 0;
            }
            int next_code_length = 0;
            String next_code = "";
            beat_duration = 0;
            break_note_flag = false;

            ((Element) in_accord_group).getAttribute("_b-code0");
            NodeList in_accords = in_accord_group.getChildNodes();
            int num_in_accord = in_accords.getLength();
            // getChildNodes returns a live list, and checkCodeLine and CR can insert siblings into
            // it. Copying it into an array first keeps the indices of the original children stable
            // while the loop runs.
            Node[] in_accord_buff = new Node[num_in_accord];


            for (int i = 0; i < num_in_accord; i++) {
                in_accord_buff[i] = in_accords.item(i);
            }
            code_length = 0;

            for (int i = 0; i < num_in_accord; i++) {
                Node in_accord = in_accord_buff[i];
                // Names starting with "#" are text or comment nodes. Skipping them keeps the
                // Element casts valid.
                if (in_accord.getNodeName().substring(0, 1).equals("#")) {
                    continue;
                }

                ((Element) in_accord).getAttribute("_b-code0");

                NodeList notes = in_accord.getChildNodes();
                int num_note = 0;
                // Sized to all children, but only the first num_note slots are filled.
                Node[] note_buff = new Node[notes.getLength()];
                for (int j = 0; j < notes.getLength(); j++) {
                    if (notes.item(j).getNodeName().substring(0, 1).equals("#")) {
                        continue;
                    }
                    note_buff[num_note] = notes.item(j);
                    num_note++;
                }

                beat_duration = 0;
                Node beat_first_node = null;
                int beat_first_note_i = 0;
                boolean beat_first_note = true;
                unit1_tmp = unit1;
                for (int j = 0; j < num_note; j++) {

                    Node child = note_buff[j];

                    next_code = "";
                    next_code_length = 0;
                    String d_start = "";
                    grace_check = "off";


                    grace_type = "";
                    grace_type_a = "";

                    if (child.getNodeName().equals("note")) {

                        grace_type = ((Element) child).getAttribute("g_type");
                        grace_type_a = ((Element) child).getAttribute("g_type_a");

                        // Notes marked "after" add nothing to code_length or next_code.
                        if (!grace_type_a.equals("after")) {

                            code_length += getNoteCode(child, note_code_buff, wordfull_code);
                            next_code = ((Element) child).getAttribute("next-code");
                            grace_check = ((Element) child).getAttribute("grace");
                            grace_type = ((Element) child).getAttribute("grace_type");
                            next_code_length += next_code.length();
                            d_start = ((Element) child).getAttribute("_d-start");
                            ((Element) child).getElementsByTagName("word-full");
                        }

                    }
                    else if (child.getNodeName().equals("chord")) {
                        grace_type = ((Element) child).getAttribute("g_type");
                        grace_type_a = ((Element) child).getAttribute("g_type_a");
                        if (!grace_type_a.equals("after")) {

                            code_length += getChordCode(child, note_code_buff, wordfull_code);
                            next_code = ((Element) child).getAttribute("next-code");
                            next_code_length += next_code.length();
                        }

                    }
                    else if (child.getNodeName().equals("clef") || child.getNodeName().equals("ending")) {
                        code_length += ((Element) child).getAttribute("_b-code").length();
                    }
                    else if (child.getNodeName().equals("tremolo-group")) {
                        code_length += getTremoloGroupCode(child, next_code_buff);
                        next_code_length += next_code_buff[0];
                    }

                    // A beat starts when beat_duration is a multiple of unit1_tmp, unless the
                    // previous element was a before-grace note. unit1 must be nonzero, because %
                    // by zero throws and ends up in the catch below as error [7].
                    if (beat_duration % unit1_tmp == 0) {
                        if (!grace_flag) {
                            beat_first_note_i = j;
                        }
                    }

                    if (child.getNodeName().equals("note") || child.getNodeName().equals("chord")) {
                        grace_type = ((Element) child).getAttribute("g_type");
                        grace_type_a = ((Element) child).getAttribute("g_type_a");
                        // Before-grace notes add all four code parts of the last note or chord
                        // buffer to grace_length. For example, {1,2,3,0} adds 6. Any other element
                        // resets it to 0.
                        if (grace_type_a.equals("before")) {
                            grace_flag = true;
                            grace_length[0] += note_code_buff[0] + note_code_buff[1] + note_code_buff[2] + note_code_buff[3];
                        } else {
                            grace_flag = false;
                            grace_length[0] = 0;
                        }
                    } else {
                        grace_flag = false;
                        grace_length[0] = 0;
                    }

                    // The last element always reaches checkCodeLine. Earlier ones do so only at a
                    // beat boundary with something counted.
                    if (j != num_note - 1) {
                        if (beat_first_note) {
                            beat_first_note_i = j;
                        }
                        // A before-grace note never ends a chunk unless break_note_flag is set.
                        if (!break_note_flag && grace_flag) {
                            beat_first_note = false;
                            continue;
                        }
                        // A duration that doesn't complete a beat is accumulated and the note is
                        // skipped. For example, with unit1 4, notes of 2 and 2 give 2, then 4 % 4
                        // == 0, so the second note falls through. note_duration is reset once
                        // consumed, so a following clef or ending sees 0.
                        if (note_duration != 0 && ((beat_duration + note_duration) % unit1_tmp) != 0 && i != num_note - 1) {
                            beat_duration += note_duration;
                            note_duration = 0;
                            beat_first_note = false;
                            continue;
                        }
                        beat_first_note = true;
                        if (code_length == 0) {
                            continue;
                        }
                    }

                    // CR_offset defaults to 2 and is 0 when the element carries a next-code.
                    int CR_offset = 2;
                    if (next_code.length() > 0) {
                        CR_offset = 0;
                    }

                    // checkCodeLine returns the index to resume from, so it can move j. The loop
                    // then continues from that value plus one.
                    j = checkCodeLine(Doc, child, j, next_code_length, beat_first_note, beat_first_note_i, note_code_buff, wordfull_code, note_buff, CR_offset, grace_length, grace_check);
                }
            }
            return;
        } catch (Exception e) {
            // The tag [7] identifies this method in the log. Each method has its own number.
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[7] ");
            SystemCode.ExecCode = 1;
            return;
        }
    }

    /**
     * Sums "_b-code0" lengths of element children, and returns 0 when there are none.
     */
    int getBarlineCode(Node now_node) {

        int code_length = 0;
        try {
            NodeList barline_children = ((Element) now_node).getChildNodes();

            if (barline_children.getLength() > 0) {
                for (int i = 0; i < barline_children.getLength(); i++) {
                    Node barline_child = barline_children.item(i);
                    String child_name = barline_child.getNodeName();

                    if (!child_name.substring(0, 1).equals("#")) {
                        code_length += ((Element) barline_child).getAttribute("_b-code0").length();
                    }
                }
            }
            return code_length;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[8] ");
            SystemCode.ExecCode = 1;
            return code_length;
        }
    }

    /**
     * repeat-forward is counted by "_b-code" and every other child by "_b-code0".
     */
    int getJumpmarkCode(Document Doc, Node now_node, int CR_blank) {
        int code_length = 0;
        String code;

        try {
            NodeList jumpmark_children = ((Element) now_node).getChildNodes();

            for (int i = 0; i < jumpmark_children.getLength(); i++) {
                Node jumpmark_child = jumpmark_children.item(i);
                if (!jumpmark_child.getNodeName().substring(0, 1).equals("#")) {
                    if (jumpmark_child.getNodeName().equals("repeat-forward")) {
                        code = ((Element) jumpmark_child).getAttribute("_b-code");
                        code_length += code.length();
                    } else {
                        if (jumpmark_child.getNodeName().equals("coda")) {
                            String add_coda = ((Element) jumpmark_child).getAttribute("_add");
                            if (add_coda.equals("Coda")) {
                                CR(Doc, jumpmark_child, false, CR_blank, 0);
                                // This is an assignment, not an addition, so anything counted from
                                // earlier children is dropped. Counting restarts at 2, the length
                                // of the "80" CR code just inserted, and the coda's own "_b-code0"
                                // is still added below.
                                code_length = 2;
                                octave_flag = true;
                            }
                        }

                        code = ((Element) jumpmark_child).getAttribute("_b-code0");
                        code_length += code.length();
                    }
                }

            }
            return code_length;

        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[9] ");
            SystemCode.ExecCode = 1;
            return code_length;
        }
    }

    /**
     * next_code_buff[0] ends as the next-code length seen at the last element child.
     */
    int getTremoloGroupCode(Node tremolo_group, int[] next_code_buff) {
        int[] note_code_buff = new int[4];
        int[] wordfull_code = new int[num_wordfull];
        for (int i = 0; i < num_wordfull; i++) {
            wordfull_code[i] = 0;
        }
        int code_length = 0;
        int next_code_length = 0;
        int tremolo_code_length = 0;

        try {
            NodeList children = tremolo_group.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (!child.getNodeName().substring(0, 1).equals("#")) {
                    if (child.getNodeName().equals("note")) {
                        code_length = getNoteCode(child, note_code_buff, wordfull_code);
                        String next_code = ((Element)child).getAttribute("next-code");
                        next_code_length = next_code.length();
                    } else if (child.getNodeName().equals("chord")) {
                        code_length = getChordCode(child, note_code_buff, wordfull_code);
                        String next_code = ((Element)child).getAttribute("next-code");
                        next_code_length = next_code.length();
                    }
                    tremolo_code_length += code_length;
                    next_code_buff[0] = next_code_length;
                }
            }
            return tremolo_code_length;
        }
        catch(Exception e){
            ppw.println("W0000001　第"+i_part+"パート　"+i_measure+"小節で予期せぬエラーが発生しました[10] ");
            SystemCode.ExecCode = 1;
            return tremolo_code_length;
        }
    }


    /**
     * After this call, slots [0] and [1] hold the first note's two prefix parts. Slot [2] holds
     * the first note's body plus suffix, plus the full length of every later note, and slot [3] is
     * 0. For example, notes {1,2,3,1} and {0,1,3,0} give {1,2,8,0}.
     */
    int getChordCode(Node now_node, int[] note_code_buff, int[] wordfull_code) {
        int code_length = 0;

        try {
            NodeList chord_children = ((Element) now_node).getChildNodes();

            int num_chord_children = chord_children.getLength();
            Node[] chord_child = new Node[num_chord_children];
            int[] note_code_buff0 = new int[4];

            // A chord with no note children reports all zeros.
            note_code_buff[3] = 0;
            note_code_buff[2] = 0;
            note_code_buff[1] = 0;
            note_code_buff[0] = 0;

            for (int i = 0; i < num_chord_children; i++) {
                chord_child[i] = chord_children.item(i);
            }
            String next_code = "";
            boolean first_note = true;

            for (int i = 0; i < num_chord_children; i++) {
                Node child = chord_child[i];
                String child_name = child.getNodeName();
                if (!child_name.substring(0, 1).equals("#")) {
                    if (child_name.equals("note")) {

                        if (first_note) {
                            code_length += getNoteCode(child, note_code_buff0, wordfull_code);
                            next_code = ((Element) child).getAttribute("next-code");
                            note_code_buff[0] = note_code_buff0[0];
                            note_code_buff[1] = note_code_buff0[1];
                            note_code_buff[2] = note_code_buff0[2] + note_code_buff0[3];
                            first_note = false;
                        } else {
                            code_length += getNoteCode(child, note_code_buff0, wordfull_code);
                            next_code = ((Element) child).getAttribute("next-code");
                            note_code_buff[2] += note_code_buff0[0] + note_code_buff0[1] + note_code_buff0[2] + note_code_buff0[3];
                        }

                    }
                }
            }
            // next_code is overwritten by each note, so it comes from the last note. An empty
            // value there leaves the chord's "next-code" untouched, even when an earlier note had
            // one.
            if (next_code.length() > 0) {
                ((Element) now_node).setAttribute("next-code", next_code);

            }
            System.out.println("20 getChordCode next-code=" + next_code);

            return code_length;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[11] ");
            SystemCode.ExecCode = 1;
            return code_length;
        }
    }

    /**
     * Fills note_code_buff as [0] word-full prefix length, [1] other prefix length, [2] note-type
     * or note-stem length (whichever comes later wins) and [3] suffix length. It also sets the
     * static note_duration from the first duration under note-type, or 0 if there is none. A
     * non-numeric duration throws, which lands in the catch with a partial buffer and length.
     */
    int getNoteCode(Node now_node, int[] note_code_buff, int[] wordfull_code) {
        int code_length = 0;
        String code;

        try {
            NodeList note_children = ((Element) now_node).getChildNodes();
            int num_note_children = note_children.getLength();
            Node[] note_child = new Node[num_note_children];
            for (int i = 0; i < num_note_children; i++) {
                note_child[i] = note_children.item(i);
            }
            String note_child_name;

            note_code_buff[3] = 0;
            note_code_buff[2] = 0;
            note_code_buff[1] = 0;
            note_code_buff[0] = 0;

            ((Element) now_node).getAttribute("_d-start");

            for (int i = 0; i < num_note_children; i++) {
                Node child = note_child[i];
                note_child_name = child.getNodeName();
                if (!note_child_name.substring(0, 1).equals("#")) {
                    if (note_child_name.equals("prefix")) {
                        note_code_buff[0] = getPrefixCode_word(child, wordfull_code);
                        note_code_buff[1] = getPrefixCode(child);
                        code_length += note_code_buff[0] + note_code_buff[1];

                    } else if (note_child_name.equals("note-type")) {
                        // octave_flag is set by the coda branch of getJumpmarkCode. addOctaveCode
                        // must run before "_b-code" is read at the next line, so that any octave
                        // prefix it adds is counted in the length.
                        if (octave_flag) {
                            addOctaveCode(child);
                        }

                        code = ((Element) child).getAttribute("_b-code");
                        code_length += code.length();
                        note_code_buff[2] = code.length();

                        NodeList duration = ((Element) child).getElementsByTagName("duration");
                        if (duration.getLength() > 0) {
                            note_duration = Integer.parseInt(duration.item(0).getFirstChild().getNodeValue());
                        } else {
                            note_duration = 0;
                        }
                    } else if (note_child_name.equals("note-stem")) {
                        code = ((Element) child).getAttribute("_b-code");
                        code_length += code.length();
                        note_code_buff[2] = code.length();
                    } else if (note_child_name.equals("suffix")) {
                        note_code_buff[3] = getSuffixCode(child);
                        code_length += note_code_buff[3];

                    }
                }
            }
            return code_length;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[12] ");
            SystemCode.ExecCode = 1;
            return code_length;
        }
    }

    /**
     * This is skipped entirely when the note has an octave-shift, and octave_flag then stays set
     * for the next note. Otherwise it compares the first 2 characters of "_b-code" with the
     * octave's code, or the first 4 when the octave is 8 or 0, and prepends the octave code if
     * they differ. The flag is cleared only when an octave element exists. A "_b-code" shorter
     * than the compared width throws, lands in the catch and leaves the flag set.
     */
    void addOctaveCode(Node note_type) {
        try {
            NodeList octave_shifts = ((Element) note_type.getParentNode()).getElementsByTagName("octave-shift");
            if (octave_shifts.getLength() > 0) {
                return;
            }
            String b_code = ((Element) note_type).getAttribute("_b-code");

            NodeList octaves = ((Element) note_type).getElementsByTagName("octave");
            if (octaves.getLength() > 0) {
                String o_code = ((Element) octaves.item(0)).getAttribute("_b-code");
                int no_octave = Integer.parseInt(((Element) octaves.item(0)).getFirstChild().getNodeValue());
                int num_codes = 2;
                if (no_octave == 8 || no_octave == 0) {
                    num_codes = 4;
                }
                if (!b_code.substring(0, num_codes).equals(o_code)) {
                    b_code = o_code + b_code;
                    ((Element) note_type).setAttribute("_b-code", b_code);
                }
                octave_flag = false;
            }

        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[13] ");
            SystemCode.ExecCode = 1;
        }
        return;
    }

    /**
     * Counts every prefix child except word-full, so together with getPrefixCode_word it splits a
     * prefix into two parts.
     */
    int getPrefixCode(Node now_node) {
        String code;
        int code_length = 0;
        try {
            NodeList prefix_children = ((Element) now_node).getChildNodes();
            int num_prefix_children = prefix_children.getLength();
            for (int i = 0; i < num_prefix_children; i++) {
                Node prefix_child = prefix_children.item(i);
                if (!prefix_child.getNodeName().substring(0, 1).equals("#")) {
                    if (!prefix_child.getNodeName().equals("word-full")) {
                        code = ((Element) prefix_child).getAttribute("_b-code");
                        int sub_length = code.length();
                        code_length += sub_length;
                    }
                }
            }
            return code_length;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[14] ");
            SystemCode.ExecCode = 1;
            return code_length;
        }
    }

    /**
     * Records each word-full length in order from slot 0. Slots past this call's count keep values
     * from earlier calls that share the array. More than num_wordfull (100) word-full children
     * throws and ends in the catch.
     */
    int getPrefixCode_word(Node now_node, int[] wordfull_code) {
        int code_length = 0;
        int l_wordfull = 0;
        try {
            NodeList prefix_children = ((Element) now_node).getChildNodes();
            int num_prefix_children = prefix_children.getLength();
            for (int i = 0; i < num_prefix_children; i++) {
                Node prefix_child = prefix_children.item(i);
                if (!prefix_child.getNodeName().substring(0, 1).equals("#")) {
                    if (prefix_child.getNodeName().equals("word-full")) {
                        String code = ((Element) prefix_child).getAttribute("_b-code");
                        int sub_length = code.length();
                        code_length += sub_length;
                        wordfull_code[l_wordfull] = sub_length;
                        l_wordfull++;
                    }
                }
            }

            return code_length;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[15] ");
            SystemCode.ExecCode = 1;
            return code_length;
        }
    }

    int getSuffixCode(Node now_node) {
        String code;
        int code_length = 0;
        try {

            NodeList suffix_children = ((Element) now_node).getChildNodes();
            int num_suffix_children = suffix_children.getLength();
            for (int i = 0; i < num_suffix_children; i++) {
                Node suffix_child = suffix_children.item(i);
                if (!suffix_child.getNodeName().substring(0, 1).equals("#")) {
                    code = ((Element) suffix_child).getAttribute("_b-code");
                    int sub_length = code.length();
                    code_length += sub_length;
                }
            }

            return code_length;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[16] ");
            SystemCode.ExecCode = 1;
            return code_length;
        }
    }

    /**
     * Mode 0 inserts fifth-point, CR, then blank before now_node, so they end up in that order
     * just ahead of it. Mode 1 appends them to now_node in the same order. Any other mode only
     * advances CR_count. The blank code is CR_blank zeros, for example 3 gives "000".
     */
    void CR(Document Doc, Node now_node, boolean fifth_flag, int CR_blank, int mode) {
        String BLANK2_Code = "0000";
        String FIFTHPOINT_Code = "02";
        String CR_Code = "80";
        String Blank_code = "";
        try {
            CR_count++;

            String CR_string = "CR" + String.valueOf(CR_count);
            Node CR = Doc.createElement("CR");
            Node blank = Doc.createElement("blank");
            Node fifth_point = Doc.createElement("fifth-point");

            switch (mode) {
                case 0:
                    if (fifth_flag) {
                        now_node.getParentNode().insertBefore(fifth_point, now_node);
                        ((Element) fifth_point).setAttribute("_b-code", FIFTHPOINT_Code);
                    }
                    now_node.getParentNode().insertBefore(CR, now_node);
                    ((Element) CR).setAttribute("_b-code", CR_Code);
                    if (now_node.getNodeName().equals("measure")) {
                        ((Element) now_node).getAttribute("number");
                    }
                    if (CR_blank != 0) {
                        for (int i = 0; i < CR_blank; i++) {
                            Blank_code = Blank_code + "0";
                        }
                        now_node.getParentNode().insertBefore(blank, now_node);
                        ((Element) blank).setAttribute("_b-code", Blank_code);
                    }
                    break;

                case 1:

                    if (fifth_flag) {
                        now_node.appendChild(fifth_point);
                        ((Element) fifth_point).setAttribute("_b-code", FIFTHPOINT_Code);
                    }
                    now_node.appendChild(CR);
                    ((Element) CR).setAttribute("_b-code", CR_Code);
                    if (CR_blank != 0) {
                        for (int i = 0; i < CR_blank; i++) {
                            Blank_code = Blank_code + "0";
                        }
                        now_node.appendChild(blank);
                        ((Element) blank).setAttribute("_b-code", Blank_code);
                    }
                    break;
            }

            return;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[17] ");
            SystemCode.ExecCode = 1;
            return;
        }
    }

    /**
     * Appends a lone CR without fifth-point or blank, and leaves CR_count unchanged.
     */
    void appendCR(Document Doc, Node now_node) {
        String CR_Code = "80";
        try {
            Node CR = Doc.createElement("CR");
            now_node.appendChild(CR);
            ((Element) CR).setAttribute("_b-code", CR_Code);


            return;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[18] ");
            SystemCode.ExecCode = 1;
            return;
        }
    }
}
