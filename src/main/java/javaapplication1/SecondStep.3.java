package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecondStep {

    static private PrintWriter ppw;

    static private String i_part;				//パート名
    static private String i_measure;			//小節数

    /**
     * Runs the passes in a fixed order and edits Doc in place. Only the first pass replaces
     * next-code; every pass after it appends, except the lyric and harmony passes, which replace.
     * The grace pass runs last so that codes earlier passes gave to an after-grace note are
     * carried on to its main note.
     */
    void setNextCode(Document Doc) {
        String[] combine_code = {"jumpmark", "barline"};

        int j;                          //順次　所属musicelementsカウント
        int jj;                         //逆順　所属musicelementsカウント
        String code_string;
        int i, ii;
        String next_code = "";
        i_part = "";
        i_measure = "";
        Node master_note;               //前音符もしくはchord   assignのtag
        Node last_note;                 //最終音符
        Node harmony;                   //harmony,stem-harmonyのtag
        Node now_node;
        Node pre_note;
        Node pre_node;
        Node lyric;
        String melody_code;             //melody終止コード
        String in_accord_code;          //in-accord終止コード
        int master_j;                   //対応する音符選別したときの音符カウント
        int master_note_i;              //主音符の番号
        NodeList measures;              //小節
        NodeList melodies;
        NodeList measure_lyrics;
        NodeList harmony_groups;
        NodeList in_accord_groups;
        NodeList melody_children;       //melody子
        NodeList melody_notes;          //melody内　音符全て
        NodeList notes;                 //精査用musicelements
        NodeList barlines;              //barline
        NodeList barline_children;      //barline,code,segno子
        NodeList in_accords;
        NodeList texts;
        NodeList grace_note_child;
        NodeList prefix_child;
        NodeList graces;
        String g_type;          //grace の種類 grace grace_slash
        String g_type_a;        //grace after or before
        int grace_length;       //graceのlength
        int m, n;
        String code;
        String type;
        String type_a;
        String type_r;
        String grace_type;

        try {
            System.out.println("in setNextCode");
            melodies = Doc.getElementsByTagName("melody");
            for (i = 0; i < melodies.getLength(); ++i) {

                // i_part and i_measure only feed the error message in the catch block, so each
                // pass updates them before touching an element.
                i_part = SystemCode.getPartId(melodies.item(i));
                i_measure = SystemCode.getMeasureNumber(melodies.item(i));

                melody_code = ((Element) melodies.item(i)).getAttribute("_b-code");
                if (melody_code.length() > 0) {
                    // A melody's own _b-code goes to the last note of the melody before it in
                    // document order, which can sit in another measure or part. The melody before
                    // it must exist and hold at least one note; otherwise the lookup fails and the
                    // catch block ends all passes.
                    Node prev_melody = melodies.item(i - 1);
                    notes = ((Element) prev_melody).getElementsByTagName("note");
                    last_note = notes.item(notes.getLength() - 1);
                    ((Element) last_note).setAttribute("next-code", melody_code);
                    System.out.println("1 part=" + i_part + " measure=" + i_measure + " next-code=" + melody_code);
                }
            }

            //小節内終止コードを最終音符に代入
            i_part = "";
            // Clearing the location keeps an early failure in this pass from naming the last
            // measure of the previous pass.
            i_measure = "";
            melodies = Doc.getElementsByTagName("melody");
            for (i = 0; i < melodies.getLength(); ++i) {

                i_part = SystemCode.getPartId(melodies.item(i));
                i_measure = SystemCode.getMeasureNumber(melodies.item(i));
                melody_children = melodies.item(i).getChildNodes();
                melody_notes = ((Element) melodies.item(i)).getElementsByTagName("note"); //音符全て
                // A melody with no notes is skipped, so its barlines and jumpmarks keep their
                // codes.
                if (melody_notes.getLength() >= 1) {
                    last_note = melody_notes.item(melody_notes.getLength() - 1); //last_note set 最終音符

                    for (j = 0; j < melody_children.getLength(); ++j) { // barline,jumpmarkは無条件に移動
                        if (melody_children.item(j).getNodeName().equals("barline") //barline
                                || melody_children.item(j).getNodeName().equals("jumpmark")) { //jumpmark
                            // A barline or jumpmark holding only whitespace still has child nodes,
                            // so it takes this branch. Its own _b-code is not moved; only the
                            // codes of its element children are.
                            if (melody_children.item(j).hasChildNodes()) {
                                barline_children = melody_children.item(j).getChildNodes();
                                code_string = "";
                                next_code = "";
                                pre_note = null;
                                pre_node = null;
                                // Only note elements that are direct children of the melody count.
                                // A preceding chord leaves pre_note null and is picked up by the
                                // pre_node search below.
                                for (jj = j - 1; jj >= 0; --jj) {
                                    if (melody_children.item(jj).getNodeName().equals("note")){
                                        pre_note = melody_children.item(jj);
                                        break;
                                    }
                                }
                                if (pre_note == null){
                                    for (jj = j - 1; jj >= 0; --jj) {
                                        if (!(melody_children.item(jj).getNodeName().equals("#comment")
                                                || melody_children.item(jj).getNodeName().equals("#text"))) {
                                            pre_node = melody_children.item(jj);
                                            break;
                                        }
                                    }
                                }                      
                                for (ii = 0; ii < barline_children.getLength(); ++ii) {
                                    if (!(barline_children.item(ii).getNodeName().substring(0, 1).equals("#"))) {
                                        // _b-code0 starts as a copy of _b-code and is cleared once
                                        // the code has moved, so it holds only what stays on the
                                        // barline.
                                        code_string = ((Element) barline_children.item(ii)).getAttribute("_b-code");
                                        ((Element) barline_children.item(ii)).setAttribute("_b-code0", code_string);

                                        // A coda child whose _add is "Coda" keeps its code in
                                        // _b-code0 and moves nothing.
                                        if (!(barline_children.item(ii).getNodeName().equals("coda")
                                                & ((Element) (barline_children.item(ii))).getAttribute("_add").equals("Coda"))) {
                                            // Target order: any earlier note sends the code to the
                                            // melody's last note; with no note, the nearest
                                            // earlier element sibling gets it; with no element
                                            // before the barline, the melody itself gets it.
                                            if (pre_note == null){
                                                if (pre_node != null){
                                                next_code = ((Element) pre_node).getAttribute("next-code");
                                                next_code = next_code + code_string;
                                                ((Element) pre_node).setAttribute("next-code", next_code);
                                                ((Element) barline_children.item(ii)).setAttribute("_b-code0", "");
                                                }else{
                                                // With nothing before the barline, the code is
                                                // appended to the melody's own next-code.
                                                next_code = ((Element) melodies.item(i)).getAttribute("next-code");
                                                next_code = next_code + code_string;
                                                ((Element) melodies.item(i)).setAttribute("next-code", next_code);
                                                ((Element) barline_children.item(ii)).setAttribute("_b-code0", ""); 
                                                }
                                            }else{
                                                // last_note is the melody's last note at any depth,
                                                // even one inside a chord; here it is not replaced
                                                // by the chord.
                                                next_code = ((Element) last_note).getAttribute("next-code");
                                                next_code = next_code + code_string;
                                                ((Element) last_note).setAttribute("next-code", next_code);

                                                ((Element) barline_children.item(ii)).setAttribute("_b-code0", "");
            System.out.println("2 part=" + i_part + " measure="  + i_measure + " next-code=" + next_code);
                                            }
                                        }

                                    }
                                }

                            } else { //直接jumpmark barline がぶら下がっている場合
                                // A barline or jumpmark with no child nodes moves its own _b-code
                                // to the melody's last note.
                                code_string = ((Element) (melody_children.item(j))).getAttribute("_b-code");
                                next_code = ((Element) last_note).getAttribute("next-code");
                                next_code = next_code + code_string;
                                ((Element) last_note).setAttribute("next-code", next_code);

                                ((Element) melody_children.item(j)).setAttribute("_b-code0", "");
            System.out.println("3 part=" + i_part + " measure="  + i_measure + " next-code=" + next_code);
                            }
                        }
                    }

                }

            }

            //小節線nextcode で今の小節の後へ
            i_part = "";
            i_measure = "";
            measures = Doc.getElementsByTagName("measure"); //小節
            for (ii = 0; ii < measures.getLength(); ++ii) {
                barlines = (((Element) measures.item(ii)).getElementsByTagName("barline")); //小節内　小節線
                for (i = 0; i < barlines.getLength(); i++) {
                    // Barlines that are direct children of a melody were handled by the pass
                    // above.
                    if (!((barlines.item(i).getParentNode().getNodeName().equals("melody")))) { //除くmelody内
                        i_part = SystemCode.getPartId(barlines.item(i));
                        i_measure = SystemCode.getMeasureNumber(barlines.item(i));
                        code_string = "";
                        next_code = "";
                        code_string = ((Element) (barlines.item(i))).getAttribute("_b-code");
                        Node measure = (barlines.item(i).getParentNode());
                        // The barline's parent must hold at least one melody, and the code goes to
                        // that parent's last melody.
                        melodies = ((Element) measure).getElementsByTagName("melody");
                        notes = ((Element) (melodies.item(melodies.getLength() - 1))).getElementsByTagName("note");
                        if (notes.getLength() != 0) {
                            last_note = notes.item(notes.getLength() - 1);
                            // When the last note belongs to a chord, the chord receives the code.
                            if (last_note.getParentNode().getNodeName().equals("chord")) {
                                last_note = last_note.getParentNode();
                            }
                            next_code = ((Element) last_note).getAttribute("next-code");
                            next_code = next_code + code_string;
                            ((Element) last_note).setAttribute("next-code", next_code);
                            ((Element) barlines.item(i)).setAttribute("_b-code0", "");
            System.out.println("4 part=" + i_part + " measure=" + i_measure + " next-code=" + next_code);
                        }
                    }
                }
            }

            //歌詞の小節線コードを直前のlyricのtextへ
            measure_lyrics = Doc.getElementsByTagName("measure-lyric");

            i_part = "";
            i_measure = "";
            for (ii = 0; ii < measure_lyrics.getLength(); ++ii) {

                barlines = (((Element) measure_lyrics.item(ii)).getElementsByTagName("barline"));
                for (i = 0; i < barlines.getLength(); i++){ 
                    i_part = SystemCode.getPartId(barlines.item(i));
                    // The measure number comes from the barline's parent's number attribute, not
                    // from SystemCode.
                    i_measure = ((Element) (barlines.item(i).getParentNode())).getAttribute("number");
                    code_string = "";
                    code_string = ((Element) (barlines.item(i))).getAttribute("_b-code");
                    // The walk starts at the barline itself and goes back through earlier siblings
                    // to the nearest lyric. If no lyric comes before it, nothing changes. If that
                    // lyric has no text, the walk stops and the barline keeps its code.
                    lyric = barlines.item(i);
                    while (lyric != null) {
                        if (lyric.getNodeName().equals("lyric")) {
                            texts = ((Element) lyric).getElementsByTagName("text");
                            if (texts.getLength() >= 1) {
                                ((Element) (texts.item(0))).setAttribute("next-code", code_string);
                                ((Element) barlines.item(i)).setAttribute("_b-code0", "");
            System.out.println("5 part=" + i_part + " measure=" + i_measure + " next-code=" + code_string);
                            }
                            break;
                        } else {
                            lyric = lyric.getPreviousSibling();
                        }
                    }
                }
            }

            //和音記号の小節線コードを直前のharmonyへ
            harmony_groups = Doc.getElementsByTagName("harmony-group");
            i_part = "";
            i_measure = "";
            for (ii = 0; ii < harmony_groups.getLength(); ++ii) {

                barlines = (((Element) harmony_groups.item(ii)).getElementsByTagName("barline"));
                for (i = 0; i < barlines.getLength(); i++) {
                    
                    i_part = SystemCode.getPartId(barlines.item(i));
                    i_measure = ((Element) (barlines.item(i).getParentNode())).getAttribute("number");
                    code_string = "";
                    code_string = ((Element) (barlines.item(i))).getAttribute("_b-code");
                    // The nearest earlier harmony or stem-harmony sibling receives the code and
                    // its old next-code is replaced; with none before the barline, nothing
                    // changes.
                    harmony = barlines.item(i);
                    while (harmony != null) {
                        if (harmony.getNodeName().equals("harmony")
                                || harmony.getNodeName().equals("stem-harmony")) {
                            ((Element) (harmony)).setAttribute("next-code", code_string);
                        
                            ((Element) barlines.item(i)).setAttribute("_b-code0", "");
            System.out.println("6 part=" + i_part + " measure=" + i_measure + " next-code=" + code_string);
                            break;
                        } else {
                            harmony = harmony.getPreviousSibling();
                        }
                    }
                }
            }

            in_accord_groups = Doc.getElementsByTagName("in-accord-group");
            for (i = 0; i < in_accord_groups.getLength(); ++i) {

i_part = SystemCode.getPartId(in_accord_groups.item(i));
i_measure = SystemCode.getMeasureNumber(in_accord_groups.item(i));

                //前in-accords
                in_accord_code = ((Element) (in_accord_groups.item(i))).getAttribute("_b-code-s");
                if (in_accord_code.length() > 0) {
                    // The group's start code goes to the nearest earlier note or chord sibling of
                    // the group itself, not to anything inside it.
                    now_node = in_accord_groups.item(i).getPreviousSibling();
                    while (now_node != null) {
                        if (now_node.getNodeName().equals("note")
                                || now_node.getNodeName().equals("chord")) {
                            next_code = ((Element) (now_node)).getAttribute("next-code");
                            if (next_code.equals(null)) {
                                next_code = in_accord_code;
                            } else {
                                next_code = next_code + in_accord_code;
                            }
                            ((Element) (now_node)).setAttribute("next-code", next_code);
                                 
                            ((Element) (in_accord_groups.item(i))).setAttribute("_b-code0", "");
            System.out.println("7 part=" + i_part + " measure=" + i_measure + " next-code=" + next_code);
                            break;
                        } else {
                            now_node = now_node.getPreviousSibling();
                        }
                    }
                }
                //後in-accords
                in_accord_code = ((Element) (in_accord_groups.item(i))).getAttribute("_b-code-e");
                if (in_accord_code.length() > 0) {
                    // The group's end code goes to its own last note, or to that note's chord.
                    notes = ((Element) (in_accord_groups.item(i))).getElementsByTagName("note");
                    if (notes.getLength() > 0) {
                        last_note = notes.item(notes.getLength() - 1);
                        if (last_note.getParentNode().getNodeName().equals("chord")) {
                            last_note = last_note.getParentNode();
                        }
                        next_code = ((Element) last_note).getAttribute("next-code");
                        if (next_code.equals(null)) {
                            next_code = in_accord_code;
                        } else {
                            next_code = next_code + in_accord_code;
                        }
                        ((Element) (last_note)).setAttribute("next-code", next_code);
                         
                        ((Element) (in_accord_groups.item(i))).setAttribute("_b-code0", "");
            System.out.println("8 part=" + i_part + " measure=" + i_measure + " next-code=" + next_code);
                    }
                }
                //間in-accords
                in_accords = ((Element) (in_accord_groups.item(i))).getElementsByTagName("in-accord");
                // The loop starts at 1 because each in-accord's _b-code goes to the last note of
                // the in-accord before it, and the first has none inside the group. Example: with
                // A, B, C where B has "x", "x" is appended to A's last note.
                for (j = 1; j < in_accords.getLength(); ++j) {
                    in_accord_code = ((Element) (in_accords.item(j))).getAttribute("_b-code");
                    if (in_accord_code.length() > 0) {
                        notes = ((Element) (in_accords.item(j - 1))).getElementsByTagName("note");
                        if (notes.getLength() > 0) {
                            last_note = notes.item(notes.getLength() - 1);
                            if (last_note.getParentNode().getNodeName().equals("chord")) {
                                last_note = last_note.getParentNode();
                            }
                            next_code = ((Element) last_note).getAttribute("next-code");
                            if (next_code.equals(null)) {
                                next_code = in_accord_code;
                            } else {
                                next_code = next_code + in_accord_code;
                            }
                            ((Element) (last_note)).setAttribute("next-code", next_code);
                          
                            ((Element) (in_accords.item(j))).setAttribute("_b-code0", "");
            System.out.println("9 part=" + i_part + " measure=" + i_measure + " next-code=" + next_code);
                        }
                    }
                }

            }

            //graceタグの精査グレースコードを元の音符につける

                    System.out.println("grace check!!");
                    melodies = Doc.getElementsByTagName("melody");
                    for (i = 0; i < melodies.getLength(); ++i) {
                        System.out.println("melody = " + i);
                        i_part = SystemCode.getPartId(melodies.item(i));
                        i_measure = SystemCode.getMeasureNumber(melodies.item(i));
                        notes = (((Element) melodies.item(i)).getElementsByTagName("note"));
                        if (notes.getLength() >= 1) {
                            for (j = 0; j < notes.getLength(); ++j) {
                                master_note = notes.item(j);
                                g_type = "";
                                //graceタグ検索
                                graces = (((Element) master_note).getElementsByTagName("grace"));
                                // A note's grace elements are used first; grace-slash elements are
                                // checked only when it has none.
                                if (graces.getLength() == 0) {
                                    graces = (((Element) master_note).getElementsByTagName("grace-slash"));
                                    if (graces.getLength() > 0) {
                                        g_type = "grace-slash";
                                    }
                                } else {
                                    g_type = "grace";
                                }
                                ((Element) master_note).setAttribute("g_type", g_type);
                                // A chord receives the same grace markers as its note, so it can
                                // be checked the same way as a bare note.
                                if (master_note.getParentNode().getNodeName().equals("chord")) {
                                    ((Element) (master_note.getParentNode())).setAttribute("g_type", g_type);
                                }
                                grace_length = graces.getLength();
                                if (grace_length > 0) {
                                    System.out.println("grace check! measure = " + i_measure + " note = " + j + " grace_length = " + grace_length);
                                    grace_type = ""; //con_after or after
                                    type_a = "";
                                    type_r = "";

                                    // Only the first grace element's attributes decide before,
                                    // after or con_after.
                                    type_a = ((Element) (graces.item(0))).getAttribute("_type-a");
                                    if (type_a.equals("after")) {
                                        type_r = ((Element) (graces.item(0))).getAttribute("_type-r");
                                        if (type_r.equals("stop")) {
                                            grace_type = "con_after";
                                        } else {
                                            grace_type = "after";
                                            ((Element) master_note).setAttribute("g_type_a", "after");
                                            if (master_note.getParentNode().getNodeName().equals("chord")) {
                                                ((Element) (master_note.getParentNode())).setAttribute("g_type_a", "after");
                                            }
                                        }
                                    } else {
                                        ((Element) master_note).setAttribute("g_type_a", "before");
                                        if (master_note.getParentNode().getNodeName().equals("chord")) {
                                            ((Element) (master_note.getParentNode())).setAttribute("g_type_a", "before");
                                        }
                                    }

                                    // A con_after grace closes a run of grace notes, so the walk
                                    // goes backwards from this note and marks each note with the
                                    // same grace kind as after. It stops at the first note without
                                    // one, or after the note whose first grace has _type-r
                                    // "start". Example: N0, G1 (start), G2, G3 (after, stop) at
                                    // j=3 marks G3, G2 and G1 and then stops. This replaces the
                                    // "before" that G1 and G2 received at their own j.
                                    if (grace_type.equals("con_after")) { //con_afterは前に続くgrace音符のg_type変更
                                        for (jj = j; jj >= 0; --jj) {
                                            graces = ((Element) (notes.item(jj))).getElementsByTagName("grace");
                                            if (g_type.equals("grace-slash")) {
                                                graces = ((Element) (notes.item(jj))).getElementsByTagName("grace-slash");
                                            }
                                            if (graces.getLength() > 0) {
                                                ((Element) (notes.item(jj))).setAttribute("g_type", g_type);
                                                ((Element) (notes.item(jj))).setAttribute("g_type_a", "after");
                                                if (notes.item(jj).getParentNode().getNodeName().equals("chord")) {
                                                    ((Element) ((notes.item(jj)).getParentNode())).setAttribute("g_type", g_type);
                                                    ((Element) ((notes.item(jj)).getParentNode())).setAttribute("g_type_a", "after");
                                                }
                                                ((Element) (graces.item(0))).setAttribute("_type-a", "after");
                                            } else {
                                                break;
                                            }
                                            // graces cannot be empty here, because the branch
                                            // above breaks when it is.
                                            type_r = ((Element) (graces.item(0))).getAttribute("_type-r");
                                            if (type_r.equals("start")) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            //別途主音符を設定　grace-noteのgrace-code追加のため
                            //後のgraceなら前の音符、前のgraceなら次の音符を選ぶ
                            System.out.println("master noteを探す　" + notes.getLength());
                            // master_note stores an index into this melody's notes list, or -1
                            // when no main note lies in the search direction. After-graces search
                            // backwards and before-graces search forwards.
                            for (j = 0; j < notes.getLength(); ++j) {
                                master_note = notes.item(j);
                                g_type = ((Element) master_note).getAttribute("g_type");
                                g_type_a = ((Element) master_note).getAttribute("g_type_a");
                                System.out.println("j=" + j + " g_type=" + g_type + " g_type_a=" + g_type_a);
                                if (g_type.equals("grace")
                                        || g_type.equals("grace-slash")) {
                                    if (g_type_a.equals("after")) {
                                        master_j = -1;
                                        for (jj = j - 1; jj >= 0; --jj) {
                                            type = ((Element) notes.item(jj)).getAttribute("g_type");
                                            if (type.equals("")) {
                                                master_j = jj;
                                                break;
                                            }
                                        }
                                        System.out.println(j + " : master_note = " + master_j);
                                        ((Element) master_note).setAttribute("master_note", String.valueOf(master_j));
                                    } else if (g_type_a.equals("before")) {
                                        master_j = -1;
                                        for (jj = j + 1; jj < notes.getLength(); ++jj) {
                                            type = ((Element) notes.item(jj)).getAttribute("g_type");
                                            if (type.equals("")) {
                                                master_j = jj;
                                                break;
                                            }
                                        }
                                        ((Element) master_note).setAttribute("master_note", String.valueOf(master_j));
                                    }
                                }
                            }
                            //後のgraceのコードを主音符のnext-codeへ追加
                            String master_nextcode;
                            for (j = 0; j < notes.getLength(); ++j) {
                                master_note = notes.item(j);
                                g_type = ((Element) master_note).getAttribute("g_type");
                                g_type_a = ((Element) master_note).getAttribute("g_type_a");
                                if ((g_type.equals("grace") //graceか
                                        || g_type.equals("grace-slash"))
                                        && g_type_a.equals("after")) {
                                    // Every note with g_type_a "after" received master_note in the
                                    // loop above, so the value parses. It is -1 when no main note
                                    // comes before it.
                                    master_note_i = Integer.parseInt(((Element) (notes.item(j))).getAttribute("master_note"));

                                    if (master_note_i >= 0) {
                                        master_note = notes.item(master_note_i); //主音符へ移動
                                        master_nextcode = ((Element) master_note).getAttribute("next-code");
                                        String grace_code = "";
                                        // Only direct prefix, suffix and note-type children count,
                                        // and they are read in child order. Example: prefix codes
                                        // "a" and "b", note-type "c" and the grace's next-code "d"
                                        // add "abcd" to the main note.
                                        grace_note_child = notes.item(j).getChildNodes();
                                        for (m = 0; m < grace_note_child.getLength(); ++m) {
                                            System.out.println("m=" + m + "/" + grace_note_child.getLength() + " child = " + grace_note_child.item(m).getNodeName());
                                            if (grace_note_child.item(m).getNodeName().equals("prefix")
                                                    || grace_note_child.item(m).getNodeName().equals("suffix")) {
                                                prefix_child = grace_note_child.item(m).getChildNodes();
                                                System.out.println("n_length = " + prefix_child.getLength());
                                                for (n = 0; n < prefix_child.getLength(); ++n) {
                                                    System.out.print("n=" + n);
                                                    if (!(prefix_child.item(n).getNodeName().equals("#text")
                                                            || prefix_child.item(n).getNodeName().equals("#comment"))) {
                                                        code = ((Element) prefix_child.item(n)).getAttribute("_b-code");
                                                        System.out.println(" code = " + code);
                                                        if (!code.equals("")) {
                                                            grace_code = grace_code + code;
                                                        }
                                                    }
                                                }
                                            } else if (grace_note_child.item(m).getNodeName().equals("note-type")) {
                                                grace_code = grace_code + (((Element) grace_note_child.item(m)).getAttribute("_b-code"));
                                            }
                                        }
                                        //後のコード調べる
                                        next_code = ((Element) (notes.item(j))).getAttribute("next-code");
                                        if (!(next_code.equals(""))) {
                                            grace_code = grace_code + next_code;
                                        }
                                        System.out.println("grace_code = " + grace_code);
                                        // Several after-graces with the same main note append in
                                        // note order.
                                        master_nextcode = master_nextcode + grace_code;
                                        ((Element) (master_note)).setAttribute("next-code", master_nextcode);
                                        ((Element) (master_note)).setAttribute("after_grace", "on");
                                    }
                                }
                            }
                        }
                    }
            
            //grace処理ここまで

            }
        catch (Exception e) {
            // Any exception ends the remaining passes, and the changes already made stay in Doc.
            // The message names the last part and measure recorded, which is empty when the
            // failure comes before the first lookup of a pass. ppw must be non-null here.
            ppw.println("W0000014 第" + i_part + "パート　" + i_measure + "小節　改行、改ページの挿入処理でエラーが発生しました");
            
            // Nonzero ExecCode reports the failure, since the exception is not rethrown.
            SystemCode.ExecCode = 1;
        }
            return;

    }
}
