/*
 * Reshapes a score document whose elements carry two-character code pairs in "_b-code" for page
 * layout: header codes for the title, creators and part list, part and hand codes, lyric and
 * harmony sections, CR, blank and fifth-point elements wherever a line would pass the page width,
 * and finally FF and page-number headers. analyse runs the steps in a fixed order, and later steps
 * read attributes that earlier ones write, such as "next-code" and "_b-code0" from setNextCode.
 * Line position lives in fields that getMelodyCode, getInAccordGroup and checkCodeLine update in
 * turn. Each step catches its own exceptions, logs a warning and sets SystemCode.ExecCode to 1.
 */
package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * One instance keeps the layout state of one pass, but the static fields are shared by all
 * instances. These include the time signature, the beat units, ppw, i_part and i_measure, so two
 * passes running at once would overwrite each other's values and log stream.
 */
public class SecondStep {

    /**
     * Static, so the last time signature read in addCR is shared by every instance and kept
     * between calls.
     * These are static and shared: getUnitLength reads time_beats, time_beattype and measure_div
     * and writes unit0 to unit2 for every instance.
     */
    public static int time_beats;
    public static int time_beattype;
    /**
     * Divisions value taken from the current measure's "_divisions" attribute in getMeasureCode
     * and kept when a measure has none; getUnitLength changes nothing while it is 0.
     */
    public static int measure_div;
    /**
     * Set by getUnitLength to the beat count, divided by 3 when the meter has 6, 9 or 12 beats.
     */
    public static int unit0;
    /**
     * Division count of one beat, from getUnitLength; for 6, 9 or 12 beats it is tripled so one
     * unit spans three beat-type notes. getMelodyCode and getInAccordGroup copy it into unit1_tmp
     * before they start measuring.
     */
    public static int unit1;
    /**
     * Subdivision unit that checkCodeLine tries after unit1 when a whole beat does not fit; it is
     * 1 for other meters and the untripled unit for 6, 9 or 12 beats.
     */
    public static int unit2;
    /**
     * Unit currently used to find beat starts, where beat_duration % unit1_tmp == 0. checkCodeLine
     * narrows it from unit1 to unit2 and then to 1 when a beat cannot be placed, and puts unit1
     * back before it breaks the line.
     */
    public static int unit1_tmp;
    /**
     * Duration of the last note-type read by getNoteCode, or 0 without a duration child. The beat
     * loops add it into beat_duration and then zero it. Word, in-accord-group and jumpmark
     * children also set it to 0, so they count as a beat boundary.
     */
    public static int note_duration;
    /**
     * Chunks committed on the current row since the last break. addCR zeroes it for each hand and
     * checkCodeLine zeroes it after a break; while it is 0 and unit1_tmp is 1, checkCodeLine
     * breaks inside the note instead of before the beat.
     */
    public static int beat_count = 0;
    // ２つ目のパターンのフラグ
    private boolean fifth_point = false; //段前状態か否か
    private int CR_count = 0;
    /**
     * Counted in code characters. addCR sets it for each hand to the block code length plus 4, or
     * to 0 when the block has one part with one hand; every CR inserted while a melody is measured
     * uses it as the blank width.
     */
    private int CR_blank;//改行時の空白数を格納する
    /**
     * True when the next node measured starts a beat; checkCodeLine uses it to decide whether a
     * break may fall inside the note itself.
     */
    private boolean beat_first_note = true;
    /**
     * Length of every wordfull_code array; getPrefixCode_word stores one word-full length per
     * slot.
     */
    private int num_wordfull = 100; //歌詞コード格納数の最大値
    /**
     * Position on the current output row, in code characters, while a hand is measured.
     * getMelodyCode starts it from the length passed in and returns it. checkCodeLine adds each
     * committed chunk to it, or resets it to CR_blank plus whatever was carried to the new row.
     */
    private int melody_length;
    /**
     * Code length read since the last committed chunk. getMelodyCode and getInAccordGroup add to
     * it node by node, and checkCodeLine either moves it into melody_length or zeroes it after a
     * break.
     */
    private int code_length;
    /**
     * addCR sets it to para.page_width * 2, so it counts characters at two per symbol.
     * setAttributeAll, addLyrics and addHarmonyCode compare against it too, and addCR sets it
     * before calling them.
     */
    private int page_ww;//ページの幅の制限 １行に入る最大文字数
    /**
     * Cleared at the start of each melody, each in-accord group and each overflow; while it is
     * false, an open run of grace notes skips the row check so the graces stay with their note.
     */
    private boolean break_note_flag;
    /**
     * Duration summed within the current beat; a note that brings it to a multiple of unit1_tmp
     * ends the beat. checkCodeLine reloads it from a node's "_d-start" when it rewinds to the
     * start of a beat.
     */
    private int beat_duration;
    /**
     * Set by getNextCode when its walk reaches a word-full; addHandCode clears it before each call
     * and then appends "00" instead of testing for "40".
     */
    private boolean getNextCode_wordfull = false;
    private static PrintWriter ppw;         //ログ出力ストリーム用（メンバ） エラー用ファイル
    /**
     * Static like i_measure. Each step sets both while it walks so a warning names the part and
     * measure being worked on, and resets them to "" between phases.
     */
    private static String i_part;       //現在処理中の部ＩＤ パート名 エラー小節存在パートid属性
    private static String i_measure;    //現在処理中の小節数 エラー小節存在小節number属性

    /**
     * The order matters. mkTitle, mkCreators and mkPartList format the header elements, and
     * changeMeasureCode adds missing closing barlines. addPartCode and addHandCode then set the
     * part and hand codes whose lengths addCR uses as indents. mkMeasureLyric and mkSectionHarmony
     * must come before addCR, which appends CR elements to the sections they create and wraps
     * them. chk3rdPoint must follow addCR because it looks for the fifth-point elements the line
     * breaking inserts. addFF runs last since it counts the CR elements and "80" pairs all earlier
     * steps left.
     */
    void analyse(Document Doc,exec_paramter para,PrintWriter pw){
        // Every catch block in this class writes through ppw, so it is stored before any step
        // runs.
        ppw = pw;
        // Cleared so warnings from the header steps, which never set them, show empty part and
        // measure.
        i_part = "";
        i_measure = "";
        mkTitle(Doc,para);          //タイトル等切り出し
        mkCreators(Doc,para);       //作詞者等切り出し
        mkPartList(Doc,para);   //個人別パートコード生成
        changeMeasureCode(Doc);     //小節番号設定の分数・％のふり分け
        addPartCode(Doc);           //パート番号付加
        addHandCode(Doc);           //パート譜面の手の記号付加
        mkMeasureLyric(Doc);    //小節歌詞切り出し
        mkSectionHarmony(Doc);      //和音節切り出し
        addCR(Doc,para);            //タイトル、作詞者等にコード８０付加
        chk3rdPoint(Doc);           //譜読み検討
        addFF(Doc,para);
    }

    //手コード処理
    private boolean octave_flag;//8va表記用
    private boolean measure_CR_flag = true;
    /**
     * Works in two phases. First, in each hand the first note-type without a rest child gets its
     * octave code from addOctaveCode. Then, if any score-part has two or more staves, each hand
     * whose staff has a sub-part-abbreviation gets that abbreviation's code as its "_b-code". The
     * code is followed by "00" when getNextCode ran into a word-full, or by "40" when the code
     * after the hand does not start with "0".
     */
    void addHandCode(Document Doc){
        i_part = "";
        i_measure = "";
        // A failure anywhere, such as a score-part without staves and num, stops the whole method;
        // octave codes already added stay.
        try{
        //各hand要素の最初の音符にオクターブコード追加
        NodeList hands = Doc.getElementsByTagName("hand");
        for(int i=0;i<hands.getLength();i++){
            // Recorded only so a warning can name the part.
            i_part = SystemCode.getPartId(hands.item(i));
            NodeList notes = ((Element)hands.item(i)).getElementsByTagName("note-type");
            for(int j=0;j<notes.getLength();j++){
                // Set for each candidate so addOctaveCode adds the code; addOctaveCode clears it
                // again once an octave is found.
                octave_flag = true;
                NodeList rests = ((Element)notes.item(j)).getElementsByTagName("rest");
                // Rests are passed over, so the octave code lands on the hand's first sounding
                // note.
                if(rests.getLength() == 0){
                    //音符の場合オクターブコード設定
                    addOctaveCode(notes.item(j));
                    // One note per hand here; later notes get octave codes from getNoteCode, where
                    // octave_flag decides.
                    break;
                }
            }//音価ループ終わり
        }//hand要素ループ終わり
        i_part = "";
        //手コード決定
        //該当パートの何段譜かを調べる
        NodeList parts = Doc.getElementsByTagName("score-part");
        // Number of score-parts, used later to map each part element back to its score-part
        // position.
        int score_part = parts.getLength();
        int stave_num = 0;
        int stave_num_max = 0;
        // Every score-part must have a staves element with a num child; a missing one throws and
        // ends the method through the catch.
        for(int i=0;i<parts.getLength();i++){
            NodeList staves = ((Element)parts.item(i)).getElementsByTagName("staves");
            NodeList nums = ((Element)staves.item(0)).getElementsByTagName("num");
            stave_num = Integer.parseInt(nums.item(0).getFirstChild().getNodeValue());
            if(stave_num > stave_num_max){
                stave_num_max = stave_num;
            }
        }
        // Octave codes added above remain even when this returns.
        if(stave_num_max < 2) return;   //1部譜の場合は何もしない
        // Indexed by [score-part position][staff number - 1]; an entry left "" means no hand code
        // for that staff.
        String hand_code_buff[][] = new String[parts.getLength()][stave_num_max];
        String part_id[] = new String[parts.getLength()];
        //init
        for(int i=0;i<parts.getLength();i++){
            part_id[i] = "";
            for(int j=0;j<stave_num_max;j++){
                hand_code_buff[i][j] = "";
            }
        }
        for(int i=0;i<parts.getLength();i++){
            part_id[i] = ((Element)parts.item(i)).getAttribute("id");
            NodeList staves = ((Element)parts.item(i)).getElementsByTagName("staves");
            NodeList nums = ((Element)staves.item(0)).getElementsByTagName("num");
            stave_num = Integer.parseInt(nums.item(0).getFirstChild().getNodeValue());
            if(stave_num < 2) continue;//1部譜
            //二段譜以上のため、段別に手のコードを決定
            NodeList subparts = ((Element)staves.item(0)).getElementsByTagName("sub-part");
            // Sub-parts are matched to staves by document order: the first sub-part fills staff 1,
            // the second staff 2, and so on.
            for(int j=0;j<subparts.getLength();j++){
                NodeList hand_staff = ((Element)subparts.item(j)).getElementsByTagName("sub-part-abbreviation");
                // Only sub-parts with an abbreviation get a code; the others keep "".
                if(hand_staff.getLength() > 0) hand_code_buff[i][j] = ((Element)hand_staff.item(0)).getAttribute("_b-code");
            }
        }
        parts = Doc.getElementsByTagName("part");
        for(int j=0;j<parts.getLength();j++){
            String id = ((Element)parts.item(j)).getAttribute("id");
            //データの部とscore-partの部の対応を取る
            i_part = id;
            // If no score-part id matches, id_num stays 0 and the first score-part's codes are
            // used; with duplicate ids the last match wins.
            int id_num = 0;
            for(int i=0;i<score_part;i++){
                if(part_id[i].equals(id)){
                    id_num = i; //part_idの部のインデックス番号
                }
            }
            hands = ((Element)parts.item(j)).getElementsByTagName("hand");
            for(int i=0;i<hands.getLength();i++){
                // "_staff" is 1-based; a value of 0 or above stave_num_max throws and ends the
                // method.
                int staff = Integer.parseInt(((Element)hands.item(i)).getAttribute("_staff"));
                String hand_code = "";
                hand_code = hand_code_buff[id_num][staff-1];
                // A staff without an abbreviation code leaves the hand's "_b-code" unchanged.
                if(hand_code.equals("")) continue;
                getNextCode_wordfull = false;
                // Walks the hand's subtree depth first and returns the first non-empty run of
                // codes it gathers; see getNextCode.
                String next_code = getNextCode(hands.item(i),"");
                if(getNextCode_wordfull){   //１００ワード満杯
                    hand_code = hand_code + "00";
                }else{
                    //次のコードが0で始まればそのまま、それ以外は40を付加
                    if(!next_code.substring(0, 1).equals("0")){
                        hand_code = hand_code + "40";
                    }
                }
                ((Element)hands.item(i)).setAttribute("_b-code", hand_code);
            }//hand loop end
        }//parts loop end
        }catch(Exception e){
            ppw.println("W000009 第"+ i_part +"パート　手記号を加える処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
        }
        return;
    }

    /**
     * Gives every part element the code of its score-part. That is the part-abbreviation code plus
     * "00", else the sub-part-abbreviation code plus "00", else a numbered code: "4347", one
     * num_char pair per digit of the 1-based position, then "4300". Example: a 12th score-part
     * without abbreviations gets "4347" + "10" + "30" + "4300". A document with at most one
     * score-part is left unchanged.
     */
    void addPartCode(Document Doc){
        //部ＩＤ作成に必要（数字１字ずつのコード）
        String num_char[] = new String[]{"23","10","30","11","13","12","31","33","32","21"};
        NodeList score_parts = Doc.getElementsByTagName("score-part");
        int num_score_parts = score_parts.getLength();
        String part_id[][] = new String[num_score_parts][2];
        if(num_score_parts <= 1){
            return; //一部譜なので実行しない
        }
        i_part = "";
        try{
        //score-partごとにパート番号コードを作る
        for(int i=0;i<num_score_parts;i++){
            part_id[i][0] = ((Element)score_parts.item(i)).getAttribute("id");
            NodeList part_abbr = ((Element)score_parts.item(i)).getElementsByTagName("part-abbreviation");
            NodeList sub_part_abbr = ((Element)score_parts.item(i)).getElementsByTagName("sub-part-abbreviation");
            // Neither abbreviation element exists, so the numbered code is used.
            if(part_abbr.getLength() < 1 && sub_part_abbr.getLength() < 1){
                part_id[i][1] = "4347";
                // One pair per decimal digit of i + 1, most significant first, so position 10
                // gives num_char[1] then num_char[0].
                for(int j=0;j<String.valueOf(i+1).length();j++){
                    part_id[i][1] = part_id[i][1] + num_char[Integer.parseInt(String.valueOf(i+1).substring(j, j+1))];
                }
                part_id[i][1] = part_id[i][1] + "4300";
            }else{
                // A missing element gives "", so when both codes are empty the branches below fall
                // through to the numbered code.
                String part_abbr_code = part_abbr.getLength() > 0 ? ((Element)part_abbr.item(0)).getAttribute("_b-code") : "";
                String sub_part_abbr_code = sub_part_abbr.getLength() > 0 ? ((Element)sub_part_abbr.item(0)).getAttribute("_b-code") : "";
                if(!part_abbr_code.equals("")){
                    part_id[i][1] = ((Element)part_abbr.item(0)).getAttribute("_b-code") + "00";
                    if(part_id[i][1].equals("00")) part_id[i][1] = "";
                }else{
                    // The sub-part abbreviation is used only when the part abbreviation's code is
                    // empty.
                    if(!sub_part_abbr_code.equals("")){
                        part_id[i][1] = ((Element)sub_part_abbr.item(0)).getAttribute("_b-code") + "00";
                        if(part_id[i][1].equals("00")) part_id[i][1] = "";
                    }else{
                        part_id[i][1] = "4347";
                        for(int j=0;j<String.valueOf(i+1).length();j++){
                            part_id[i][1] = part_id[i][1] + num_char[Integer.parseInt(String.valueOf(i+1).substring(j, j+1))];
                        }
                        part_id[i][1] = part_id[i][1] + "4300";
                    }
                }
            }
        }
        //データの部とscore-partの部の対応を取る
        NodeList parts = Doc.getElementsByTagName("part");
        // Every part whose id matches a score-part id receives that code; a part with no match
        // gets no "_b-code" here.
        for(int i=0;i<parts.getLength();i++){
            String id = ((Element)parts.item(i)).getAttribute("id");
            for(int j=0;j<num_score_parts;j++){
                if(id.equals(part_id[j][0])){
                    ((Element)parts.item(i)).setAttribute("_b-code",part_id[j][1]);
                }
            }
        }
        }catch(Exception e){
            ppw.println("W0000010 第"+ i_part +"パート　パート番号を加える処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
        }
        return;
    }

    /**
     * Inserts a print-header before the first movement-title and rewrites the first movement-title
     * that has a code so each of its lines is centred. Lines are split at "80" pairs after a
     * trailing "80" is dropped, and every output line ends with "80". A title whose code is longer
     * than page_width characters is first re-wrapped word by word with cutCode and cutCode2.
     * Without any movement-title the insertion throws and the catch logs W0000011.
     */
    void mkTitle(Document Doc,exec_paramter para){
        int page_width = para.page_width;
        try{
        //タイトルの前にprint-headerを挿入
        NodeList titles = Doc.getElementsByTagName("movement-title");
        int num_titles = titles.getLength();
        // Snapshot of the titles, taken before the print-header is inserted beside them.
        Node titles_buff[] = new Node[num_titles];
        for(int i=0;i<num_titles;i++){
            titles_buff[i] = titles.item(i);
        }
        Node print_header = Doc.createElement("print-header");
        titles.item(0).getParentNode().insertBefore(print_header, titles.item(0));
        String print_header_code = "";
        // Writes page_width - 2 blank pairs; with the 47 and 10 pairs after them the row holds
        // exactly page_width symbols before its "80", e.g. 30 blanks for a width of 32. The tail
        // has the shape addFF builds for later pages, 47 then num_char[1], so this header carries
        // page number 1.
        for(int i=0;i<(page_width*2)-4;i+=2){
            print_header_code = print_header_code + "00";
        }
        print_header_code = print_header_code + "471080";
        ((Element)print_header).setAttribute("_b-code",print_header_code);
        //タイトルテキストの処理（最初の空でないタイトルのみ）
        int num_blank;
        for(int i=0;i<num_titles;i++){
            String title_code = "";
            String title_code_org = ((Element)titles_buff[i]).getAttribute("_b-code");
            int title_code_length = title_code_org.length();
            // Titles without code are skipped; the first title with code ends the loop below, so
            // later titles stay as they are.
            if(title_code_length == 0) continue;
            if(title_code_length >= 2){
                title_code = title_code_org;
                // Dropping the final "80" keeps the split below from producing an empty last line.
                if(title_code_org.substring(title_code_org.length()-2, title_code_org.length()).equals("80")){
                    title_code = title_code_org.substring(0, title_code_org.length()-2);
                }
                //"80"を除いた改行の切れ目まで分けて格納
                    int cr_count = 1;
                    // One more line than there are "80" pairs.
                    for(int j=0;j<title_code.length();j+=2){
                        if(title_code_org.substring(j, j+2).equals("80"))cr_count++;
                    }
                    String[] title_org_buff = new String[cr_count];
                    int c_start = 0, c_end = 0, cc = 0;
                    // Each "80" closes a line; the text after the last one fills the final slot
                    // below.
                    for(int j = 0; j < title_code.length(); j+=2){
                        if(title_code.substring(j, j+2).equals("80")){
                            c_end = j;
                            title_org_buff[cc] = title_code.substring(c_start, c_end);
                            cc++;
                            c_start = c_end+2;
                        }
                    }
                    title_org_buff[cc] = title_code.substring(c_start, title_code.length());
                //行ごとに先頭へ空白を付けて位置を揃える

                    String new_title_code_sum = "";
                    // Centring: num_blank counts the free symbols (page_width minus half the
                    // line's characters) and half of that is added as leading blank pairs.
                    // Example: width 32 and a 20-character line (10 symbols) give num_blank 22 and
                    // 11 leading pairs, so the line fills symbols 12 to 21.
                    for(int l=0;l<cr_count;l++){
                        String new_title_code = "";
                        num_blank = 0;
                        // Sized by character count, more slots than there can be words or rows.
                        String[] title_buff = new String[title_code.length()];//切り出し前
                        String[] title_buff2 = new String[title_code.length()];//切り出し後
                        for(int j=0;j<title_code.length();j++){
                            title_buff[j] = "";
                            title_buff2[j] = "";
                        }
                        // When the whole title code is longer than page_width characters, each
                        // line is broken into words at "00" pairs and packed into rows of at most
                        // page_width * 2 characters, and each row is centred on its own line.
                        if(title_code.length() > page_width){
                            cutCode(title_org_buff[l],"00",title_buff);        //'00'でくぎる→ワンワードになる
                            cutCode2(title_buff,title_buff2,page_width*2);  //ページ幅ごとに分け、長い語は44で分ける
                            for(int j=0;j<title_code.length();j++){
                                if(title_buff2[j].length() != 0){
                                    // Same centring as below, applied to each packed row; empty
                                    // slots left by cutCode2 are skipped.
                                    num_blank = page_width-(title_buff2[j].length()/2);
                                    for(int n=0;n<num_blank/2;n++){
                                        new_title_code = new_title_code + "00";//先頭の空白
                                    }
                                    new_title_code = new_title_code + title_buff2[j];
                                    new_title_code = new_title_code + "80";
                                }
                            }
                        }else{
                            // The line fits: centre it as it is.
                            num_blank = page_width-(title_org_buff[l].length()/2);
                            for(int n=0;n<num_blank/2;n++){
                                new_title_code = new_title_code + "00";//先頭の空白
                            }
                            new_title_code = new_title_code + title_org_buff[l];
                            new_title_code = new_title_code + "80";
                        }
                        new_title_code_sum = new_title_code_sum + new_title_code;
                    }
                    ((Element)titles_buff[i]).setAttribute("_b-code",new_title_code_sum);
            }//title != "" if-文
            // Only the first title with code is handled. A one-character code skips the block
            // above but still ends the loop.
            break;
        }//タイトルループ
        }catch(Exception e){
            ppw.println("W0000011 タイトル名または作曲者等の処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
        }
        return;
    }

    /**
     * Aligns all creator codes to one left margin in two passes. The first pass finds the widest
     * line of any creator after splitting at "80" pairs; a line wider than the page counts as its
     * longest word or as what is left once trailing words are dropped until it fits. The second
     * pass puts blank1 blank pairs before each line, where blank1 = page_width - widest / 2, so
     * the widest line ends at the right margin. Later lines, and rows from wrapping an overlong
     * line, get two more blanks.
     */
    void mkCreators(Document Doc,exec_paramter para){
        int page_width = para.page_width;
        try{
        NodeList creators = Doc.getElementsByTagName("creator");
        int num_creators = creators.getLength();
        int blank1 = 0;
        int blank2 = 0;
        int max_creator_length = 0;
        for(int i=0;i<num_creators;i++){
            String creator = ((Element)creators.item(i)).getAttribute("_b-code");
            // Same trailing "80" removal as in mkTitle, so the split gives no empty last line.
            if(creator.length() >= 2 && creator.substring(creator.length()-2, creator.length()).equals("80"))
                creator = creator.substring(0, creator.length()-2);
            int creator_length = creator.length();
            //'80'で分けて格納
                int cr_count = 1;
                // Counts lines; an odd-length code throws at its last character and ends the
                // method through the catch.
                for(int j=0;j<creator_length;j+=2){
                    if(creator.substring(j, j+2).equals("80"))cr_count++;
                }
                String[] creator_org_buff = new String[cr_count];
                int c_start = 0, c_end = 0, cc = 0;
                for(int j = 0; j < creator_length; j+=2){
                    if(creator.substring(j, j+2).equals("80")){
                        c_end = j;
                        creator_org_buff[cc] = creator.substring(c_start, c_end);
                        cc++;
                        c_start = c_end+2;
                    }
                }
                creator_org_buff[cc] = creator.substring(c_start, creator_length);
            //行ごとの最大長を求める

            for(int l=0;l<cr_count;l++){
                //creator_lengthではなく、creator_org_buff〔l〕で判定すること
                creator_length = creator_org_buff[l].length();
                // Only lines wider than the page need the word-based width.
                if(creator_org_buff[l].length() > page_width*2){
                String[] creator_buff = new String[creator_length];
                String[] creator_buff2 = new String[creator_length];
                for(int j=0;j<creator_length;j++){
                    creator_buff[j] = "";
                    creator_buff2[j] = "";
                }
                cutCode(creator_org_buff[l],"00",creator_buff);     //'00'でくぎる→ワンワードになる
                int max_length = 0;
                for(int j=0;j<creator_length;j++){
                    if(creator_buff[j].length() > max_length) max_length = creator_buff[j].length();
                }
                    // Drops words from the end, each with its two-character separator, until the
                    // rest fits page_width * 2; creator_length keeps that fitted width.
                    for(int n=creator_length-1;n>0;n--){
                        if(creator_buff[n].length() != 0){
                            creator_length = creator_length-creator_buff[n].length()-2;
                            if(creator_length <= page_width*2) break;
                        }
                    }
                // The longest single word also counts, so an unsplittable word widens the margin
                // calculation, up to the cap below.
                if(max_length > max_creator_length) max_creator_length = max_length;
            }//end if
            if(creator_length > max_creator_length) max_creator_length = creator_length;
            }//end l loop
        }//end i loop

        if(max_creator_length == 0) return; //作詞・作曲がない場合は処理しない
        // Capped at a full row, so blank1 is never below zero.
        if(max_creator_length > page_width*2) max_creator_length = page_width*2;
        // Example: width 32 and a widest line of 40 characters (20 symbols) give blank1 = 12, so
        // that line fills symbols 13 to 32.
        blank1 = page_width - (max_creator_length/2);
        for(int i=0;i<num_creators;i++){
            String creator_buff_sum = "";
            String creator = ((Element)creators.item(i)).getAttribute("_b-code");
            int creator_length = creator.length();
            if(creator_length != 0){
                if(creator_length >= 2 && creator.substring(creator_length-2, creator_length).equals("80"))
                    creator = creator.substring(0, creator_length-2);
                creator_length = creator.length();
                //'80'で分けて格納
                    int cr_count = 1;
                    for(int j=0;j<creator_length;j+=2){
                        if(creator.substring(j, j+2).equals("80"))cr_count++;
                    }
                    String[] creator_org_buff = new String[cr_count];
                    int c_start = 0, c_end = 0, cc = 0;
                    for(int j = 0; j < creator_length; j+=2){
                        if(creator.substring(j, j+2).equals("80")){
                            c_end = j;
                            creator_org_buff[cc] = creator.substring(c_start, c_end);
                            cc++;
                            c_start = c_end+2;
                        }
                    }
                    creator_org_buff[cc] = creator.substring(c_start, creator_length);
                //行ごとに先頭へ空白を付けて位置を揃える

                for(int l=0;l<cr_count;l++){
                    String creator_buff = "";
                    creator_length = creator_org_buff[l].length();  //80を除く

                if(creator_length > max_creator_length){
                    String[] creator_buff1 = new String[creator_length];    //切り出し前
                    String[] creator_buff2 = new String[creator_length];    //切り出し後
                        for(int j=0;j<creator_length;j++){
                            creator_buff1[j] = "";
                            creator_buff2[j] = "";
                        }
                cutCode(creator_org_buff[l],"00",creator_buff1);        //'00'でくぎる→ワンワードになる

                //ページ幅に収まるように行を分ける
                int jj = creator_length;
                int num_cut = 0;
                creator_buff2[num_cut] = "";
                // Characters left after the margin; with width 32 and blank1 12 it is 40.
                int page_size = (page_width-blank1)*2;
                int page_size_buff = 0;
                for(int n=0;n<jj;n++){
                    // Rows after the first start two symbols further in, so 4 characters are held
                    // back for them.
                    if(n != 0) page_size_buff = 4;
                    if(creator_buff1[n].length() != 0){
                        // A word longer than the space left is cut into pieces, each but the last
                        // ending in "44". With page_size 40 and the first word, the first piece
                        // holds 38 characters plus "44"; later pieces hold 34 plus "44", leaving
                        // room for the deeper indent.
                        if(creator_buff1[n].length() > page_size - page_size_buff){
                            // A row that already holds words is closed first, so the long word
                            // starts its own row.
                            if(creator_buff2[num_cut].length() != 0){
                                num_cut++;
                            }
                            if(num_cut != 0) page_size_buff = 4;//2行以上の時は行末に44入れなければいけないので、これも含めて整数を判定
                            int i_start = 0;
                            int i_end = (page_size - 2) - page_size_buff;
                            while(true){
                                creator_buff2[num_cut] = creator_buff1[n].substring(i_start, i_end);    //1行分切り出し
                                if(i_end != creator_buff1[n].length()){
                                    creator_buff2[num_cut] = creator_buff2[num_cut] + "44";             //行末に44を挿入
                                }
                                i_start = i_start + (page_size - 2) - page_size_buff;
                                page_size_buff = 4;
                                i_end = i_end + (page_size - 2) - page_size_buff;
                                if(i_start >= creator_buff1[n].length()) break;
                                if(i_end > creator_buff1[n].length()) i_end = creator_buff1[n].length();
                                num_cut++;
                            }
                        }else{
                            int new_code_length = creator_buff2[num_cut].length();
                            page_size_buff = 0;
                            if(num_cut != 0) page_size_buff = 4;
                            // Fits when the row, a "00" separator and the word stay within the
                            // space left.
                            if((new_code_length + creator_buff1[n].length() + 2) > page_size - page_size_buff){
                                num_cut++;
                                creator_buff2[num_cut] = creator_buff1[n];
                            }else{
                                // The separator goes before every word except the very first.
                                if(n != 0)creator_buff2[num_cut] = creator_buff2[num_cut] + "00";
                                creator_buff2[num_cut] = creator_buff2[num_cut] + creator_buff1[n];
                            }
                        }
                    }
                }
                // First row: blank1 blank pairs.
                for(int j=0;j<blank1;j++){
                    creator_buff = creator_buff + "00";//先頭の空白
                }
                blank2 = blank1;
                for(int n=0;n<=num_cut;n++){
                    if(n != 0){ //二行目以上は２文字分追加下げる
                        // Later rows: blank1 + 2 pairs, two symbols deeper than the first.
                        for(int j=0;j<blank1+2;j++){
                            creator_buff = creator_buff + "00";
                        }
                    }
                    creator_buff = creator_buff + creator_buff2[n];
                    creator_buff = creator_buff + "80";
                }
                }else{
                    // Lines that fit: a creator's first line at blank1, every later line two
                    // symbols deeper.
                    blank2 = blank1;
                    if(l != 0) blank2 = blank2 + 2;
                    for(int j=0;j<blank2;j++){
                        creator_buff = creator_buff + "00";//先頭の空白
                    }
                    creator_buff = creator_buff + creator_org_buff[l];
                    creator_buff = creator_buff + "80";
                }
                creator_buff_sum = creator_buff_sum+creator_buff;
                }//end l loop
                ((Element)creators.item(i)).setAttribute("_b-code",creator_buff_sum);
            }//creator != "" if-文
        }//作詞者等ループ
        }catch(Exception e){
            ppw.println("W0000011 タイトル名または作曲者等の処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
        }
        return;
    }
    
    /**
     * Packs the words in buff_b, skipping empty slots, into rows in buff_a of at most size
     * characters, joining words with "00". A word longer than size starts its own row and is cut
     * into pieces of size - 2 characters, each but the last followed by "44". Example with size
     * 64: a 150-character word gives rows of 62 + "44", 62 + "44" and the last 26 characters.
     * buff_a needs a slot for every row, and the caller must fill the slots after the first with
     * "".
     */
    void cutCode2(String[] buff_b,String[] buff_a,int size){
        int jj = buff_b.length;
        int num_cut = 0;
        buff_a[num_cut] = "";
        for(int n=0;n<jj;n++){
            if(buff_b[n].length() != 0){
                if(buff_b[n].length() > size){
                    // A row that already holds words is closed first, so the long word starts a
                    // fresh row.
                    if(buff_a[num_cut].length() != 0){
                        num_cut++;
                    }
                    int i_start = 0;
                    int i_end = size - 2;
                    while(true){
                        buff_a[num_cut] = buff_b[n].substring(i_start, i_end);
                        if(i_end != buff_b[n].length()){
                            buff_a[num_cut] = buff_a[num_cut] + "44";
                        }
                        i_start = i_start + size - 2;
                        i_end = i_end + size - 2;
                        if(i_start >= buff_b[n].length()) break;
                        if(i_end > buff_b[n].length()) i_end = buff_b[n].length();
                        // Each further piece gets its own row.
                        num_cut++;
                    }
                }else{
                    int new_code_length = buff_a[num_cut].length();
                    // A word that would push the row past size, counting its "00" separator,
                    // starts a new row.
                    if((new_code_length + buff_b[n].length() + 2) > size){
                        num_cut++;
                        buff_a[num_cut] = buff_b[n];
                    }else{
                        if(n != 0)buff_a[num_cut] = buff_a[num_cut] + "00";
                        buff_a[num_cut] = buff_a[num_cut] + buff_b[n];
                    }
                }
            }
        }
    }

     /**
      * For every score-part in the first part-list, builds two headers per staff. The name header
      * is "0000", the part or sub-part name, "0002020200" and the abbreviation when present, then
      * "80". The chord-order header is "00000000", the chord order, then "80". Headers longer than
      * the page are re-wrapped at "00" word breaks, with continuation rows starting "8000000000".
      * A single-staff part keeps its name header on the score-part and its chord header on staves;
      * a multi-staff part keeps them on each sub-part-name and chord-order element.
      */
     void mkPartList(Document Doc, exec_paramter para){

         // Width in characters, two per symbol.
         int page_width = para.page_width * 2;

         

        
         try{
        //楽譜データのルールを作成するアクセスするノードの決定
            NodeList part_lists = Doc.getElementsByTagName("part-list"); 
            // Nothing to do without a part-list; only the first one is read.
            if(part_lists.getLength() == 0) return;

        //パートリストを解析する
            NodeList score_parts = ((Element)part_lists.item(0)).getElementsByTagName("score-part");

            for(int i = 0 ; i < score_parts.getLength() ; i ++) {

                NodeList part_names      = ((Element)score_parts.item(i)).getElementsByTagName("part-name");
                NodeList part_name_abbrs = ((Element)score_parts.item(i)).getElementsByTagName("part-abbreviation");
                NodeList staves          = ((Element)score_parts.item(i)).getElementsByTagName("staves");

                // Stays 0 without staves or num, and then the staff loop below writes nothing for
                // this part.
                int staves_num = 0;
                 if(staves.getLength() > 0){
                    NodeList staves_nums = ((Element)(staves.item(0))).getElementsByTagName("num");
                    if(staves_nums.getLength() > 0){
                        staves_num = Integer.parseInt(staves_nums.item(0).getFirstChild().getNodeValue());
                    }
                 }

                 String part_name = "";
                 if(part_names.getLength() > 0){
                     part_name = (((Element)part_names.item(0)).getAttribute("_b-code"));
                     // A trailing "80" is dropped because "80" is added again after the header is
                     // built.
                     if(part_name.length() >= 2 && part_name.substring(part_name.length() - 2 , part_name.length()).equals("80")){
                         part_name = part_name.substring(0 , part_name.length() - 2);
                     }
                 }

                 
                 String part_name_abbr = null;
                 if(part_name_abbrs.getLength() > 0){
                     part_name_abbr= (((Element)part_name_abbrs.item(0)).getAttribute("_b-code"));
                 }

                
                 //----------- sub-part/sub-part-name -------------//
                 String[] sub_part_name = new String[5];
                 String[] sub_part_abbr = new String[5];
                 String[] chord_order   = new String[5];
                 String[] sub_part_bcode_p= new String[5];

                 Node[] sub_part_tmp  = new Node[5];
                 Node[] chord_order_tmp = new Node[5];

                 if(staves.getLength() > 0){
                   NodeList sub_parts = ((Element)(staves.item(0))).getElementsByTagName("sub-part");

                     for (int j = 0; j < sub_parts.getLength(); j++){
                         NodeList sub_part_names= ((Element)sub_parts.item(j)).getElementsByTagName("sub-part-name");
                         NodeList sub_part_abbrs= ((Element)sub_parts.item(j)).getElementsByTagName("sub-part-abbreviation");
                         NodeList chord_orders  = ((Element)sub_parts.item(j)).getElementsByTagName("chord-order");

                         // The sub-part-name element, possibly null, is where a multi-staff part's
                         // name header for this staff goes.
                         sub_part_tmp[j] = sub_part_names.item(0);
                         chord_order_tmp[j]= chord_orders.item(0);

                         if (sub_part_names.getLength() > 0){
                             sub_part_name[j] = (((Element)sub_part_names.item(0)).getAttribute("_b-code"));
                         }

                         if (sub_part_abbrs.getLength() > 0){
                             sub_part_abbr[j] = (((Element)sub_part_abbrs.item(0)).getAttribute("_b-code"));
                             sub_part_bcode_p[j]=(((Element)sub_part_abbrs.item(0)).getAttribute("_b-code-p"));
                         }

                         if(chord_orders.getLength() > 0){
                             chord_order[j]   = (((Element)chord_orders.item(0)).getAttribute("_b-code"));
                         }
                     }
                 }

                  // One header pair per staff; staff k uses the k-th sub-part's values.
                  for(int k = 0 ; k < staves_num ; k++){
                      // Two leading blank pairs indent the name header.
                      String header_part       = "0000";
                      String header_chord_order= "00000000";
               
                      if(staves_num == 1){
                          //when staves num is one
                          header_part += part_name;
                          if(part_name_abbr != null && !part_name_abbr.equals("")){
                             //when part_name_abbr is not empty
                            header_part += "0002020200"+part_name_abbr;
                         }
                         header_chord_order += chord_order[0];
                      }
                      else if(staves_num > 1){
                             header_part += sub_part_name[k];
                             if(sub_part_abbr[k] != null){
                                // The sub-part abbreviation is written after its "_b-code-p" code.
                                header_part += "0002020200"+ sub_part_bcode_p[k]+sub_part_abbr[k];
                             }
                             header_chord_order += chord_order[k];
                      }
                       // Re-wrap: the first "00" is cut off and the rest is split into words at
                       // "00" pairs, so the leading blank does not count as a word.
                       if(header_part.length() > page_width)
                       {
                          String header_tmp = header_part.substring(2 , header_part.length());
                          int header_num = header_tmp.length();
                          String[] header_buff  = new String[header_num];
                          String[] header_buff2 = new String[header_num];

                          for(int n = 0 ; n < header_num ; n++ ){
                               header_buff[n]  = "";
                               header_buff2[n] = "";
                           }

                          int num  = this.cutCode(header_tmp , "00" , header_buff);

                         header_buff2[0] = header_buff[0];
                         int num_cut = 0;
                         for(int n = 1 ; n < header_num ; n++){
                              if(header_buff[n].length() == 0) continue;

                              int old_code_length = header_buff[n].length();
                              int new_code_length = header_buff2[num_cut].length();
                              // Continuation rows start with "80" and four blank pairs, 8
                              // characters, so they hold page_width - 8; the first row, after its
                              // "0000", holds page_width - 4.
                              int page_length     = page_width - 8;
         
                              if(num_cut == 0) page_length = page_width - 4;

                              // A word that would overflow with its "00" separator starts the next
                              // row.
                              if(new_code_length + old_code_length+ 2 > page_length){
                                   num_cut ++;
                                   header_buff2[num_cut] = header_buff[n];
                               }
                              else{
                                   header_buff2[num_cut] += "00";
                                   header_buff2[num_cut] += header_buff[n];
                               }
                          }

                          header_part = "0000" + header_buff2[0];

                          for(int n = 1 ; n < header_num ; n++){
                              if(header_buff2[n].length() == 0) continue;

                               // Each later row is preceded by "80" and four blank pairs.
                               header_part += ("8000000000" + header_buff2[n]);
                          }

                          header_part += "80";
                      }
                     else{
                          header_part += "80";
                      }


             

                      // Single staff: the header goes on the score-part itself; multi-staff: on
                      // that staff's sub-part-name element.
                      if(staves_num == 1){
                          //属性に格納する
                          ((Element)score_parts.item(i)).setAttribute("_b-code" , header_part);
                      }
                      else if(staves_num > 1){
                         //属性に格納する
                         ((Element)sub_part_tmp[k]).setAttribute("_b-code" , header_part);
                      }

                      if(header_chord_order.length() > page_width)
                      {
                          // Cuts off two of the four leading blank pairs; cutCode skips the
                          // remaining leading separators.
                          String header_tmp = header_chord_order.substring(4 , header_chord_order.length());
                          int header_num = header_tmp.length();

                          String[] header_buff = new String[header_num];
                          String[] header_buff2 = new String[header_num];
                          for(int n = 0 ; n < header_num ; n++ ){
                             header_buff[n] = "";
                             header_buff2[n] = "";
                          }
                          int num = this.cutCode(header_tmp , "00" , header_buff);

                          header_buff2[0] = header_buff[0];
                          int num_cut = 0;
                          for(int n = 1 ; n < header_num ; n++){
                              if(header_buff[n].length() == 0) continue;

                              int old_code_length = header_buff[n].length();
                              int new_code_length = header_buff2[num_cut].length();

                              // Every chord-order row, the first included, holds page_width - 8
                              // characters, since each starts with four blank pairs.
                              if(new_code_length + old_code_length + 2 > page_width - 8){
                                  num_cut ++;
                                  header_buff2[num_cut] = header_buff[n];
                              }
                              else{
                                  header_buff2[num_cut] += "00";
                                  header_buff2[num_cut] += header_buff[n];
                              }

                          }
 
                          header_chord_order = "00000000" + header_buff2[0];

                          for(int n = 1 ; n < header_num ; n++){
                             if(header_buff2[n].length() == 0) continue;
                              header_chord_order += ("8000000000" + header_buff2[n]);
                          }

                          header_chord_order += "80";
                      }
             
                      else{
                          header_chord_order += "80";
                      }


                      // A single-staff part without a chord-order leaves its staves element
                      // unchanged.
                      if(staves_num == 1 && chord_order[0] != null){
                          //属性に格納する
                          ((Element)staves.item(0)).setAttribute("_b-code" , header_chord_order);
                      }
                      else if(staves_num > 1){
                          //属性に格納する
                         ((Element)chord_order_tmp[k]).setAttribute("_b-code" , header_chord_order);
                      }
                }
            }
        }
        catch(Exception e){
              ppw.println("W0000012 パートリストの処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * Splits a display string at cut_char and its code at "00" pairs. It then packs the pieces
     * into rows no wider than page_width * 2 characters, joining strings with a space and codes
     * with "00" in step. Both splits are expected to give pieces in the same order and number.
     * cut_string and cut_code need a slot for every row.
     */
    void cutString(String string_buff , String code_buff , String cut_char ,
                                String[] cut_string , String[] cut_code, int page_width){
        String[] cut_s_buff = string_buff.split(cut_char);
        // Ten slots more than there are string pieces.
        String[] cut_c_buff = new String[cut_s_buff.length + 10];

        int start   = 0;
        int num     = 0;

        try{
            // Stops before the last pair, so a separator in the final position is not treated as a
            // break.
            for(int i = 0 ; i < code_buff.length() - 2 ; i += 2){
                String now_code = code_buff.substring(i , i + 2);
                if(now_code.equals("00") == false) continue;

                // Consecutive separators leave no empty piece.
                if(i != start){
                   //数字以外の場合
                    cut_c_buff[num] = code_buff.substring(start , i);
                    num++;
                }
                start = i + 2;
            }
            
            cut_c_buff[num] = "";
            for(int i = start ; i < code_buff.length() ; i += 2){
                String now_code = code_buff.substring(start , start + 2);
                if(now_code.equals("80") == false){
                   cut_c_buff[num] += code_buff.substring(start , start + 2);
                   start += 2;
                }
            }

            cut_string[0] = cut_s_buff[0];
            cut_code  [0] = cut_c_buff[0];

            int num_cut = 0;
            for(int i = 1 ; i < cut_s_buff.length ; i++){
               int old_code_length = cut_c_buff[i].length();
               int new_code_length = cut_code[num_cut].length();

               // Rows are measured by code length only; the display string follows the same
               // breaks.
               if(new_code_length + old_code_length + 2 > page_width*2){
                   num_cut ++;
                   cut_string[num_cut] = cut_s_buff[i];
                   cut_code  [num_cut] = cut_c_buff[i];
               }
               else{
                   cut_string[num_cut] += " ";
                   cut_string[num_cut] += cut_s_buff[i];
                   cut_code  [num_cut] += "00";
                   cut_code  [num_cut] += cut_c_buff[i];
               }
            }
        }
        catch(Exception e){
             ppw.println("W0000013 文字コード分割の処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * Splits code_buff into the pieces between cutcode pairs, checking even positions only, and
     * returns how many slots it filled. Leading or repeated separators make no empty piece. The
     * last piece loses every "80" pair and is stored even when empty. Example: "11001200001380"
     * gives "11", "12", "13" and returns 3. On error it logs and returns -1, so a caller looping
     * to the count does nothing.
     */
    int cutCode(String code_buff , String cutcode , String[] cut_code_buff){
        int start   = 0;
        int num     = 0;
       try{
           // The last pair is never taken as a separator, so a trailing "00" stays in the last
           // piece: "1100" yields the single piece "1100".
           for(int i = 0 ; i < code_buff.length() - 2 ; i += 2){
               String now_code = code_buff.substring(i , i + 2);
               if(now_code.equals(cutcode) == false) continue;
               if(i != start){
                  //拍以外の場合
                 cut_code_buff[num] = code_buff.substring(start , i);
                  num++;
               }

               // The next piece begins after the separator.
               start = i + 2;
           }
            // The last piece is built from start onward without "80" pairs, which removes a
            // trailing CR pair.
            cut_code_buff[num] = "";
            for(int i = start ; i < code_buff.length() ; i += 2){
              String now_code = code_buff.substring(i , i + 2);
              if(now_code.equals("80") == false){
                 cut_code_buff[num] += code_buff.substring(i , i + 2);
              }
            }
        }
       catch(Exception e){
          ppw.println("W0000013 文字コード分割の処理でエラーが発生しました");
           SystemCode.ExecCode = 1;
           return -1;
       }
        return (num+1);
    }

    /**
     * Like cutCode, but an opening "020066" or "0066" and a closing "660002" or "6600" are kept
     * out of the split and put back on the first and last pieces. Each piece also keeps the
     * separator that ends it, and a run of separators stays with the word before it. The code must
     * be at least six characters long, or the first substring throws and -1 is returned.
     */
    int cutCode_wordfull(String code_buff , String cutcode , String[] cut_code_buff){
        String start_code = "";
        String end_code   = "";
        int num     = 0;
        try{
            int start   = 0;
            int end     = code_buff.length();

            if(code_buff.substring(0,6).equals("020066")){
                 start_code = "020066";
                 start += 6;
             }

            // Checked after "020066"; both cannot match, as a code starting "020066" starts
            // "0200".
            if(code_buff.substring(0,4).equals("0066")){
                start_code = "0066";
                start += 4;
            }

            if(code_buff.substring(code_buff.length() - 6 , code_buff.length()).equals("660002")){
                end_code = "660002";
                end -= 6;
            }

            if(code_buff.substring(code_buff.length() - 4 , code_buff.length()).equals("6600")){
               end_code = "6600";
                end -= 4;
            }
       
            for(int i = start ; i < end - 2 ; i += 2){
                String now_code = code_buff.substring(i , i + 2);
                if(now_code.equals(cutcode) == false) continue;
               if(i != start){
                   // 連続する区切りコードはまとめて前の語に含める
                   for(;;){
                       if(i + 4 < end
                           && code_buff.substring(i + 2 , i + 4).equals(cutcode) == true) i += 2;
                       else break;
                   }
             
                    // The piece includes the separator pairs at its end.
                    cut_code_buff[num] = code_buff.substring(start , i + 2);
                   num++;
                }
               start = i + 2;
            }

           cut_code_buff[num] = "";
           for(int i = start ; i < end ; i += 2){
               String now_code = code_buff.substring(i , i + 2);
               if(now_code.equals("80") == false){
                     cut_code_buff[num] += code_buff.substring(i , i + 2);
                }
            }
           // Puts the opening and closing codes back on the outer pieces.
           cut_code_buff[0] = start_code + cut_code_buff[0];
           cut_code_buff[num] += end_code;

       }
       catch(Exception e){
            ppw.println("W0000013 文字コード分割の処理でエラーが発生しました");
           SystemCode.ExecCode = 1;
           return -1;
       }
       return (num+1);
    }

    /**
     * Runs setNextCode and setAttributeAll, then makes two passes over the blocks. The first pass
     * indents every part after the first, and every hand after the first, with blanks. It also
     * appends a CR element to each hand, section-harmony and section-lyric, coded "80" in the last
     * block and "81" elsewhere. The second pass walks braille-score's direct children in order. It
     * keeps the time signature current and runs addLyrics and addHarmonyCode per part. Per hand,
     * it measures attributes, clef and measure children, so getMeasureCode can insert the line
     * breaks.
     */
    void addCR(Document Doc,exec_paramter para){
        String BLANK1_Code = "00";
        String BLANK2_Code = "0000";
        String BLANK_Code  = "";

        final String CR_Code = "80";
        final String Block_Code = "81";
 
        // Two characters per symbol, so every width below is in characters.
        page_ww = para.page_width * 2;
        i_part = "";
        i_measure  = "";


       try{
            //楽譜データのルールを作成するアクセスするノードの決定
           this.setNextCode(Doc);
           this.setAttributeAll(Doc);
           
         
            //すべてのパートを1列改行とする
            NodeList blocks = Doc.getElementsByTagName("block");
           int num_blocks = blocks.getLength();

         
           // Set when any block holds exactly one part with one hand. The first pass ends before
           // the second starts, so one such block gives every block the "0000" prefix.
           boolean part = false;

           NodeList braille = Doc.getElementsByTagName("braille-score");
          // Without braille-score the method returns after setNextCode and setAttributeAll have
          // already changed the document.
          if(braille.getLength() == 0){
              return;
          }
          NodeList braille_children = ((Element)(braille.item(0))).getChildNodes();
        
         for(int i = 0 ; i < num_blocks ; i++){
             //block braille-score直下のノードの格納
             String block_bcode = ((Element)blocks.item(i)).getAttribute("_b-code");

             NodeList parts = ((Element)(blocks.item(i))).getElementsByTagName("part");
             int num_parts = parts.getLength();

             int b_code_total_length = block_bcode.length();
             for(int k = 0 ; k < num_parts ; k++){
                 //part直下の処理
                i_part = ((Element)(parts.item(k))).getAttribute("id");
                String part_bcode = ((Element)(parts.item(k))).getAttribute("_b-code");

                 // Width of block plus part code, the indent of the second and later hands of this
                 // part.
                 b_code_total_length = block_bcode.length() + part_bcode.length();

                 NodeList hands = ((Element)parts.item(k)).getElementsByTagName("hand");
                 int num_hands = hands.getLength();

                  Node[] hand_buff = new Node[num_hands];
                 
                  for(int j = 0 ; j < num_hands ; j++){
                    hand_buff[j] = hands.item(j);
                 }


                   if(num_parts == 1 && num_hands == 1){ part = true;}

                   //1パート目以外に空白を付加
                   if(k != 0){

                      BLANK_Code = "";
                      // As many "00" pairs as the block code has pairs, so the blank is exactly as
                      // wide as the block code; a 6-character block code gives three pairs.
                      for(int jj = 0; jj < block_bcode.length()/ 2; jj++){
                           BLANK_Code += BLANK1_Code;
                      }

                      String part_code = ((Element)parts.item(k)).getAttribute("_b-code");


                      part_code = BLANK_Code + part_code;
                    ((Element)parts.item(k)).setAttribute("_b-code" , part_code);
                  }

               
                  for(int j = 0 ; j < num_hands ; j++){
                       octave_flag = true;
                       Node hand = hand_buff[j];

                       // Closes the hand's row; CR elements inserted later by the line breaking
                       // all come before it.
                       Node CR = Doc.createElement("CR");
                       hand.appendChild(CR);

                       //最後はCRcode、それ以外はLINEcodeを付加する。
                       if(i == (num_blocks - 1)){
                          ((Element)CR).setAttribute("_b-code" , CR_Code);
                      }
                      else{
                            ((Element)CR).setAttribute("_b-code" , Block_Code);
                            }

 
                      //1パロ同士の間に空白を付加。
                       if(j != 0){

                            // Hands after the first start below the previous one, indented by the
                            // block and part code width.
                            BLANK_Code = "";
                            for(int jj = 0 ; jj < b_code_total_length/ 2 ; jj++){
                                BLANK_Code += BLANK1_Code;
                            }

                            String hand_code = ((Element)hand).getAttribute("_b-code");
                            hand_code = BLANK_Code + hand_code;
                            ((Element)hand).setAttribute("_b-code" , hand_code);

                       }


                   }

                  //----------------section harmonyの処理をパートの直下で

                  NodeList harmonies = ((Element)(parts.item(k))).getElementsByTagName("section-harmony");

                  // Each harmony section gets the same closing CR.
                  for(int j = 0 ; j < harmonies.getLength() ; j++)
                  {
                      Node CR = Doc.createElement("CR");
                      harmonies.item(j).appendChild(CR);

                      //最後はCRcode、それ以外はLINEcodeを付加する。
                      if(i == (num_blocks - 1)){
                          ((Element)CR).setAttribute("_b-code" , CR_Code);
                     }
                     else{
                            ((Element)CR).setAttribute("_b-code" , Block_Code);
                      }
                  }

            //----------------section lyricの処理をパートの直下で
                 NodeList lyrics = ((Element)parts.item(k)).getElementsByTagName("section-lyric");

                 // And so does each lyric section.
                 for(int j = 0 ; j < lyrics.getLength() ; j++){
                     Node CR = Doc.createElement("CR");
                     lyrics.item(j).appendChild(CR);
              
                        //最後はCRcode、それ以外はLINEcodeを付加する。
                      if(i == (num_blocks - 1)){
                          ((Element)CR).setAttribute("_b-code" , CR_Code);
                       }
                      else{
                            ((Element)CR).setAttribute("_b-code" , Block_Code);
                       }
                  }

             }


        }
      i_part = "";

// Only direct children, in document order, so an attribute-all sets the time signature for the
// blocks after it.
for(int ii = 0; ii < braille_children.getLength() ; ii++){

            if(braille_children.item(ii).getNodeName().equals("attribute-all")){
                NodeList times = ((Element)(braille_children.item(ii))).getElementsByTagName("time");
                if(times.getLength() > 0){
                    NodeList beats = ((Element)(times.item(0))).getElementsByTagName("beats");
                    NodeList beat_type = ((Element)(times.item(0))).getElementsByTagName("beat-type");
                    if(beats.getLength() > 0 && beat_type.getLength() > 0){
                         String s_time_beats = ((Element)(beats.item(0))).getAttribute("_number");
                        String s_time_beattype = ((Element)(beat_type.item(0))).getAttribute("_number");
                        // A value that does not parse keeps the previous time signature.
                        try{
                            time_beats = Integer.parseInt(s_time_beats);
                        }catch(NumberFormatException e){}
                        try{
                            time_beattype = Integer.parseInt(s_time_beattype);
                       }catch(NumberFormatException e){}
                    }
                }

            }

            //ブロックの直下だけを取り出す
            if(braille_children.item(ii).getNodeName().equals("block")){
                String block_bcode = ((Element)(braille_children.item(ii))).getAttribute("_b-code");

                if(part == true){
                     // Two blank pairs go before the block code when some block has a single part
                     // and hand.
                     block_bcode = BLANK2_Code + block_bcode;
                    ((Element)(braille_children.item(ii))).setAttribute("_b-code" , block_bcode);
                 }

                NodeList parts = ((Element)(braille_children.item(ii))).getElementsByTagName("part");
                int num_parts = parts.getLength();

                  int block_code_length = block_bcode.length();
              

               // The first part's code length serves as the lyric and harmony indent for every
               // part of the block; a block with no part throws here.
               String partcode = ((Element)(parts.item(0))).getAttribute("_b-code");

                for(int k = 0 ; k < num_parts ; k++){
                    //partから見ていく
                    i_part = ((Element)(parts.item(k))).getAttribute("id");
                    String part_bcode = ((Element)(parts.item(k))).getAttribute("_b-code");
              

                      NodeList hands = ((Element)parts.item(k)).getElementsByTagName("hand");
                      int num_hands = hands.getLength();

                      Node[] hand_buff = new Node[num_hands];
                    
                      for(int j = 0 ; j < num_hands ; j++){
                        hand_buff[j] = hands.item(j);
                      }


                      //part直下
  
                     this.addLyrics(Doc,parts.item(k),block_code_length,partcode.length());
                      this.addHarmonyCode(Doc,parts.item(k),block_code_length,partcode.length());


                        //lyricコードの追加はパートの直下で

                      for(int j = 0 ; j < num_hands ; j++){
                          octave_flag = true;
                          //hand直下

                          Node hand = hand_buff[j];
                          String hand_bcode=((Element)hand).getAttribute("_b-code");
                          int hand_bcode_length = hand_bcode.length();
                          NodeList hand_children = hand.getChildNodes();
                          int num_hand_children = hand_children.getLength();
                          Node[] hand_child = new Node[num_hand_children];
                          for(int jj = 0 ; jj < num_hand_children ; jj++){
                               hand_child[jj] = hand_children.item(jj);
                          }
                          int b_code_total_length = 0;

                            // The first hand of the first part shares its row with block and part
                            // codes, and the first hand of a later part follows its part code.
                            // Other hands start with only their own code.
                            if(k == 0 && j == 0){
                               b_code_total_length = block_code_length +part_bcode.length()+hand_bcode_length;
                           }
                          else if(k != 0 && j == 0){
                               b_code_total_length = part_bcode.length()+hand_bcode_length;
                           }
                          else b_code_total_length =hand_bcode_length;

                          //------------------------------- 改行位置の決定

                          //get base position
                          CR_blank = block_code_length + 2*2;

                          //パートが一つのみの場合
                         if(num_parts == 1 && num_hands == 1) CR_blank = 0;

                          // Each hand starts with no beats on its row.
                          beat_count = 0;

                                 
                          for(int jj = 0; jj < num_hand_children ; jj++){
                                Node child = hand_child[jj];
                                String hand_child_name = child.getNodeName();
                                // Text and comment nodes have names starting with "#".
                                if(hand_child_name.substring(0,1).equals("#")){
                                    continue;
                                }


                                //拍子記号の処理

                                if(hand_child_name.equals("attributes")){

                                   // Breaks before the attributes if they do not fit, then copies
                                   // the time signature they carry into the static fields.
                                   b_code_total_length = this.getAttributesCode(Doc, child,b_code_total_length);
                                    NodeList times = ((Element)child).getElementsByTagName("time");
                                    if(times.getLength() > 0){
                                        NodeList beats = ((Element)(times.item(0))).getElementsByTagName("beats");
                                        NodeList beat_type = ((Element)(times.item(0))).getElementsByTagName("beat-type");
                                        if(beats.getLength() > 0 && beat_type.getLength() > 0){
                                            String s_time_beats = ((Element)(beats.item(0))).getAttribute("_number");
                                            String s_time_beattype = ((Element)(beat_type.item(0))).getAttribute("_number");
                                            try{
                                                time_beats = Integer.parseInt(s_time_beats);
                                            }catch(NumberFormatException e){}
                                            try{
                                                time_beattype = Integer.parseInt(s_time_beattype);
                                           }catch(NumberFormatException e){}
                                        }
                                    }
                                }

                               //音部記号の処理

                                if(hand_child_name.equals("clef")){
                                    // A clef only advances the position; no break is tested here.
                                    b_code_total_length = b_code_total_length + ((Element)child).getAttribute("_b-code").length();
                                }

                                //小節の処理。hands直下の処理。
                               if(hand_child_name.equals("measure")){
                                    i_measure = ((Element)child).getAttribute("number");
                                   // getMeasureCode sets it as well; while it is set, an overflow
                                   // moves the whole measure to a new row.
                                   measure_CR_flag = true;
                                   // The returned position carries into the next measure of this
                                   // hand.
                                   b_code_total_length = this.getMeasureCode(Doc, child,b_code_total_length);
                               }
                        }
                   }
            }
    }
}
} catch(Exception e){
             ppw.println("W0000014 第" + i_part + "パート　" + i_measure + "小節　改行、改ページの挿入処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
       }
    }

    /**
     * Moves codes printed right after a note onto that note's "next-code" attribute, so line
     * measuring keeps a note and what follows it together. In turn it handles melody opening
     * codes, barline and jumpmark children of melodies, measure barlines, measure-lyric and
     * harmony-group barlines, and in-accord group codes. A moved element's "_b-code0" is set to
     * "", which getBarlineCode reads so the code is not counted twice. Finally it marks grace
     * notes with g_type, g_type_a and master_note and appends after-grace codes to their main
     * note's next-code.
     */
    void setNextCode(Document Doc) {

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

                i_part = SystemCode.getPartId(melodies.item(i));
                i_measure = SystemCode.getMeasureNumber(melodies.item(i));

                melody_code = ((Element) melodies.item(i)).getAttribute("_b-code");
                if (melody_code.length() > 0) {
                    // The previous melody in document order, which may lie in an earlier measure
                    // or part.
                    Node prev_melody = melodies.item(i - 1);
                    notes = ((Element) prev_melody).getElementsByTagName("note");
                    // The opening code goes after that melody's last note.
                    last_note = notes.item(notes.getLength() - 1);
                    ((Element) last_note).setAttribute("next-code", melody_code);
                    System.out.println("1 part=" + i_part + " measure=" + i_measure + " next-code=" + melody_code);
                }
            }

            //小節内終止コードを最終音符に代入
            i_part = "";
            i_measure = "";
            melodies = Doc.getElementsByTagName("melody");
            for (i = 0; i < melodies.getLength(); ++i) {

                i_part = SystemCode.getPartId(melodies.item(i));
                i_measure = SystemCode.getMeasureNumber(melodies.item(i));
                melody_children = melodies.item(i).getChildNodes();
                melody_notes = ((Element) melodies.item(i)).getElementsByTagName("note"); //音符全て
                // Melodies without a note are skipped, so their barline children keep their codes.
                if (melody_notes.getLength() >= 1) {
                    last_note = melody_notes.item(melody_notes.getLength() - 1); //last_note set 最終音符

                    for (j = 0; j < melody_children.getLength(); ++j) { // barline,jumpmarkは無条件に移動
                        if (melody_children.item(j).getNodeName().equals("barline") //barline
                                || melody_children.item(j).getNodeName().equals("jumpmark")) { //jumpmark
                            if (melody_children.item(j).hasChildNodes()) {
                                // A barline or jumpmark with children moves each child's code
                                // separately.
                                barline_children = melody_children.item(j).getChildNodes();
                                code_string = "";
                                next_code = "";
                                pre_note = null;
                                pre_node = null;
                                // Looks back for a note before this child; finding one decides
                                // where the codes go.
                                for (jj = j - 1; jj >= 0; --jj) {
                                    if (melody_children.item(jj).getNodeName().equals("note")){
                                        pre_note = melody_children.item(jj);
                                        break;
                                    }
                                }
                                // With no note before it, the nearest preceding element takes the
                                // codes instead.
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
                                        // "_b-code0" starts as a copy so a code that stays in
                                        // place is still counted by getBarlineCode or
                                        // getJumpmarkCode.
                                        code_string = ((Element) barline_children.item(ii)).getAttribute("_b-code");
                                        ((Element) barline_children.item(ii)).setAttribute("_b-code0", code_string);

                                        // A coda child whose "_add" is "Coda" keeps its code;
                                        // getJumpmarkCode starts a new row there instead.
                                        if (!(barline_children.item(ii).getNodeName().equals("coda")
                                                & ((Element) (barline_children.item(ii))).getAttribute("_add").equals("Coda"))) {
                                            if (pre_note == null){
                                                // With no preceding element at all, the melody
                                                // element itself receives the codes.
                                                if (pre_node != null){
                                                next_code = ((Element) pre_node).getAttribute("next-code");
                                                next_code = next_code + code_string;
                                                ((Element) pre_node).setAttribute("next-code", next_code);
                                                ((Element) barline_children.item(ii)).setAttribute("_b-code0", "");
                                                }else{
                                                next_code = ((Element) melodies.item(i)).getAttribute("next-code");
                                                next_code = next_code + code_string;
                                                ((Element) melodies.item(i)).setAttribute("next-code", next_code);
                                                ((Element) barline_children.item(ii)).setAttribute("_b-code0", ""); 
                                                }
                                            }else{
                                                // Otherwise the melody's last note receives the
                                                // codes, appended in child order.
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
                                // A childless barline or jumpmark moves its own code to the last
                                // note.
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
                    // Barlines inside a melody were handled above.
                    if (!((barlines.item(i).getParentNode().getNodeName().equals("melody")))) { //除くmelody内
                        i_part = SystemCode.getPartId(barlines.item(i));
                        i_measure = SystemCode.getMeasureNumber(barlines.item(i));
                        code_string = "";
                        next_code = "";
                        code_string = ((Element) (barlines.item(i))).getAttribute("_b-code");
                        Node measure = (barlines.item(i).getParentNode());
                        melodies = ((Element) measure).getElementsByTagName("melody");
                        // Only the measure's last melody is used; if it has no note, the barline
                        // keeps its code.
                        notes = ((Element) (melodies.item(melodies.getLength() - 1))).getElementsByTagName("note");
                        if (notes.getLength() != 0) {
                            last_note = notes.item(notes.getLength() - 1);
                            // A note inside a chord passes the code to the chord, since the melody
                            // walk reads next-code from the chord element.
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
                    i_measure = ((Element) (barlines.item(i).getParentNode())).getAttribute("number");
                    code_string = "";
                    code_string = ((Element) (barlines.item(i))).getAttribute("_b-code");
                    lyric = barlines.item(i);
                    // Walks back over earlier siblings from the barline to the nearest lyric; its
                    // first text receives the code, replacing any earlier value.
                    while (lyric != null) {
                        if (lyric.getNodeName().equals("lyric")) {
                            texts = ((Element) lyric).getElementsByTagName("text");
                            if (texts.getLength() >= 1) {
                                ((Element) (texts.item(0))).setAttribute("next-code", code_string);
                                ((Element) barlines.item(i)).setAttribute("_b-code0", "");
            System.out.println("5 part=" + i_part + " measure=" + i_measure + " next-code=" + code_string);
                            }
                            // Stops at the first lyric even when it has no text, and then the
                            // barline keeps its code.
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
                    // Same backward walk, ending at the nearest harmony or stem-harmony, whose
                    // next-code is replaced.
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
                // The group's opening code ("_b-code-s") goes to the nearest note or chord before
                // the group.
                if (in_accord_code.length() > 0) {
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
                // The closing code ("_b-code-e") goes to the group's last note, or to the chord
                // holding it.
                if (in_accord_code.length() > 0) {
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
                // Starts at 1: each later in-accord's code goes to the last note of the in-accord
                // before it, while the first in-accord's code stays.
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
                                // Ordinary notes end up with an empty g_type; the main-note search
                                // below relies on that.
                                g_type = "";
                                //graceタグ検索
                                graces = (((Element) master_note).getElementsByTagName("grace"));
                                if (graces.getLength() == 0) {
                                    graces = (((Element) master_note).getElementsByTagName("grace-slash"));
                                    if (graces.getLength() > 0) {
                                        g_type = "grace-slash";
                                    }
                                } else {
                                    g_type = "grace";
                                }
                                ((Element) master_note).setAttribute("g_type", g_type);
                                if (master_note.getParentNode().getNodeName().equals("chord")) {
                                    ((Element) (master_note.getParentNode())).setAttribute("g_type", g_type);
                                }
                                grace_length = graces.getLength();
                                if (grace_length > 0) {
                                    System.out.println("grace check! measure = " + i_measure + " note = " + j + " grace_length = " + grace_length);
                                    grace_type = ""; //con_after or after
                                    type_a = "";
                                    type_r = "";

                                    // "_type-a" "after" with "_type-r" "stop" marks the last note
                                    // of a run of after-graces (con_after). "after" without it
                                    // marks a single after-grace, and anything else a
                                    // before-grace.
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

                                    if (grace_type.equals("con_after")) { //con_afterは前に続くgrace音符のg_type変更
                                        // From the run's last note back to the note whose
                                        // "_type-r" is "start", or to the first non-grace note,
                                        // every grace note is marked as an after-grace.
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
                                                // A non-grace note ends the backward walk.
                                                break;
                                            }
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
                            for (j = 0; j < notes.getLength(); ++j) {
                                master_note = notes.item(j);
                                g_type = ((Element) master_note).getAttribute("g_type");
                                g_type_a = ((Element) master_note).getAttribute("g_type_a");
                                System.out.println("j=" + j + " g_type=" + g_type + " g_type_a=" + g_type_a);
                                // Indices are positions in this melody's note list, chord notes
                                // included.
                                if (g_type.equals("grace")
                                        || g_type.equals("grace-slash")) {
                                    if (g_type_a.equals("after")) {
                                        // After-grace: the main note is the nearest earlier
                                        // ordinary note, or -1 when there is none.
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
                                        // Before-grace: the nearest later ordinary note, or -1.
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
                            // getMelodyCode skips after-graces when measuring, so their prefix,
                            // suffix, note-type and next-code codes are appended to the main
                            // note's next-code and counted there.
                            for (j = 0; j < notes.getLength(); ++j) {
                                master_note = notes.item(j);
                                g_type = ((Element) master_note).getAttribute("g_type");
                                g_type_a = ((Element) master_note).getAttribute("g_type_a");
                                if ((g_type.equals("grace") //graceか
                                        || g_type.equals("grace-slash"))
                                        && g_type_a.equals("after")) {
                                    master_note_i = Integer.parseInt(((Element) (notes.item(j))).getAttribute("master_note"));

                                    // An after-grace without a main note keeps its codes where
                                    // they are.
                                    if (master_note_i >= 0) {
                                        master_note = notes.item(master_note_i); //主音符へ移動
                                        master_nextcode = ((Element) master_note).getAttribute("next-code");
                                        String grace_code = "";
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
            ppw.println("W0000014 第" + i_part + "パート　" + i_measure + "小節　改行、改ページの挿入処理でエラーが発生しました");
            
            SystemCode.ExecCode = 1;
        }
            return;

    }

    /* 
     * 拍子、調号、曲想用語などattribute-allの各要素を行幅に合わせて折り返す
     * attribute-allの先頭にblankを付け、最後にCRを付ける
     */
    
    void setAttributeAll(Document Doc) {
		// The row starts at 0 and each element child adds its code length. A metronome or
		// word-full also needs 8 more characters for the "0" characters added after it. A child
		// that overflows is either padded with "0" characters to exactly page_ww and followed by a
		// break, or, if too long for that, moved to a new row. A word-full may instead be wrapped
		// word by word inside its own code. Every break starts the new row with 12 blank
		// characters.
		try {
	        NodeList attribute_alls = Doc.getElementsByTagName("attribute-all");
			// Continuation rows start with 12 blank characters, six symbols.
			int attributeAll_CRoffset = 12; 
			if (attribute_alls.getLength() > 0){
				Node CR;
				CR = Doc.createElement("CR");
				// One CR before the first attribute-all separates it from what precedes it; addFF
				// counts it as a line.
				attribute_alls.item(0).getParentNode().insertBefore(CR,attribute_alls.item(0));
			}
			for (int i = 0; i < attribute_alls.getLength(); i++) {
				// 最後にCRBlankを付加するためBlankを作っておく
				Node blank;
				blank = Doc.createElement("blank");
				// Indents the attribute-all by four blank pairs; being an element child, it is
				// counted in the row length below.
				attribute_alls.item(i).insertBefore(blank,attribute_alls.item(i).getFirstChild());
				((Element)blank).setAttribute("_b-code", "00000000");
				
				NodeList attribute_all_children;
				Node attribute_all_child [];
				int child_cnt = 0;
				Node child;
				int bcode_total_length = 0;
				int bcode_length = 0;
				attribute_all_children = attribute_alls.item(i).getChildNodes();
				// Element children are copied first because the CR calls below insert siblings
				// into this list.
				attribute_all_child = new Node[attribute_all_children.getLength()];
				for (int j = 0; j < attribute_all_children.getLength(); j++) {
					if (!attribute_all_children.item(j).getNodeName().substring(0,1).equals("#")) {
						attribute_all_child[child_cnt] = attribute_all_children.item(j);
						child_cnt++;
					}
				}
				String b_code;
				// Word pieces of a word-full, at most 100.
				String cut_code[] = new String[100];
				int n_code = 0;
				for (int j = 0; j < child_cnt; j++) {
					child = attribute_all_child[j];
					b_code = "";
					if (!child.getNodeName().substring(0,1).equals("#")) {
						// 拍子記号と調号が2つ続くパターンがあるので判定
						if (child.getNodeName().equals("metronome")) {
							b_code = (((Element)child).getAttribute("_b-code"));
							bcode_length = b_code.length();
						} else
						if (child.getNodeName().equals("word-full")) {
							b_code = (((Element)child).getAttribute("_b-code"));
							bcode_length = b_code.length();
							// Splits the word-full into words at "00" pairs for wrapping.
							n_code = cutCode(b_code, "00", cut_code);
							} else
						if ((j != (child_cnt-1))
								&& ((child.getNodeName().equals("time")) || (child.getNodeName().equals("key")))) {
							b_code = (((Element)child).getAttribute("_b-code"));
							Node next_child = attribute_all_child[j+1];
							if (next_child.getNodeName().equals("time") || next_child.getNodeName().equals("key")) {
								b_code = b_code + (((Element)next_child).getAttribute("_b-code"));
								j++;
							}
							bcode_length = b_code.length();
						} else
							bcode_length = (((Element)child).getAttribute("_b-code")).length();
						
						
						int offset = 0;
						// Room for the eight "0" characters added after a fitting metronome or
						// word-full.
						if (child.getNodeName().equals("metronome") || child.getNodeName().equals("word-full")) {
							offset = 8;
						}
						
						// word-full挟み込みおよび蹴られテスト
						if (bcode_total_length + bcode_length + offset > page_ww) {
							// The child fits without its trailing blanks: fill the row to page_ww
							// and start the next child on a new row. Example: page_ww 64, row 40,
							// child 20 makes 68 with the offset but 60 without, so four "0"
							// characters are added.
							if (bcode_total_length + bcode_length <= page_ww) {
								// 行末詰め
								for (int k = 0; k < page_ww - bcode_total_length - bcode_length; k++) {
									b_code = b_code + "0";
								}
								((Element)child).setAttribute("_b-code", b_code);
								
								// 最後の時折り返さない
								if (j != child_cnt - 1) {
									CR(Doc, attribute_all_child[j+1], false, attributeAll_CRoffset ,0);
									bcode_total_length = 0;
								}
							} else {
								// 長いので折り返し処理等
								if (child.getNodeName().equals("word-full")) {
									// 最初の語も書き込めない場合は先に折り返す
									if (bcode_total_length + cut_code[0].length() + 2 > page_ww) {
										CR(Doc, child, false, attributeAll_CRoffset ,0);
							            bcode_total_length = 0;
									}
									if (bcode_total_length + bcode_length > page_ww) {
										for (int k = 0; k < n_code; k++){
											// A word that does not fit ends the previous word with
											// "80" and 12 blank characters, so it starts the next
											// row.
											if (bcode_total_length + cut_code[k].length() + 2 > page_ww) {
												// CROffsetも含める
												// 前の語の末尾に折り返しのコードを付ける
												// (最初の語は既に行頭にある)
												if (k != 0)
													cut_code[k-1] = cut_code[k-1] + "80000000000000";
												// Pieces of page_ww - 14 characters. Example:
												// page_ww 64 and a 120-character word give (119 /
												// 50) + 1 = 3 pieces of 50, 50 and 20 characters,
												// leaving the row at 12 + 20 = 32.
												int num_cut_word = ((cut_code[k].length() - 1) / (page_ww - 2 - attributeAll_CRoffset)) + 1;
												if (num_cut_word == 1) {
													// 分割しない
													bcode_total_length = attributeAll_CRoffset + cut_code[k].length();
												} else {
													// 語を行幅ごとに分割する
													String code_buff []; 
													code_buff = new String[num_cut_word];
													for (int l = 0; l < num_cut_word; l++) {
														int i_start, i_end;
														i_start = l * (page_ww - 2 - attributeAll_CRoffset);
														i_end = (l+1) * (page_ww - 2 - attributeAll_CRoffset);
														if (l == num_cut_word-1)
															i_end = cut_code[k].length();
														code_buff[l] = cut_code[k].substring(i_start, i_end);
														// Every piece but the last ends in "44", "80" and 12
														// blank characters.
														if (l < num_cut_word-1)
															code_buff[l] = code_buff[l] + "4480000000000000";
													} 
													bcode_total_length = attributeAll_CRoffset + code_buff[num_cut_word-1].length();
													
													// 分割した語をつなぎ直す
													cut_code[k]="";
													for (int l = 0; l < num_cut_word; l++) {
														cut_code[k] = cut_code[k] + code_buff[l];
													}
												}
											}
											else {
												// A fitting word counts with its "00" separator,
												// which is appended to the previous word.
												bcode_total_length = bcode_total_length + cut_code[k].length()+2;
												// 前の語との区切りを付ける
												if (k !=0)
													cut_code[k-1] = cut_code[k-1] + "00";
											}
								        }
										// 解体したWordFullの帳尻
										b_code = "";
										for (int k = 0; k < n_code; k++){
											b_code = b_code + cut_code[k];
										}
										// With fewer than four characters left, the row is padded
										// to its end and the break is appended inside the
										// word-full (mode 1); otherwise four "0" characters follow
										// it.
										if (bcode_total_length + 4 > page_ww){
											// 行末詰め
											for (int k = 0; k < page_ww - bcode_total_length; k++) {
												b_code = b_code + "0";
											}
											((Element)child).setAttribute("_b-code", b_code);
											
											CR(Doc, child, false, attributeAll_CRoffset ,1);
								            bcode_total_length = 0;
										} else {
											b_code = b_code + "0000";
											((Element)child).setAttribute("_b-code", b_code);
										}
									} else
										bcode_total_length = bcode_total_length + bcode_length;
								} else {
								// 上部注釈など単体で行折り返ししなければいけないもの
								if (child.getNodeName().equals("metronome")) {
									// An overflowing metronome always starts a new row and is
									// followed by four "0" characters, which the new row length
									// includes.
									CR(Doc, child, false, attributeAll_CRoffset ,0);
									b_code = b_code + "0000";
									((Element)child).setAttribute("_b-code", b_code);
									bcode_total_length = bcode_length + 4;
								} else {
									// Any other overflowing child moves to a new row whole.
									CR(Doc, child, false, attributeAll_CRoffset ,0);
									bcode_total_length = bcode_length;
								}
								}
							} 
						} else {
							// addBlank
							if (offset != 0) {
								String addblank = "";
								for(int k = 0; k< offset; k++) {
							        addblank = addblank + "0";
							    }
								String bcode = (((Element)child).getAttribute("_b-code"));
								bcode = bcode + addblank;
								((Element)child).setAttribute("_b-code", bcode);	
							}
							bcode_total_length = bcode_total_length + bcode_length + offset;
						}
					}
				}
				// attribute-allの末尾にCRを付ける
				appendCR(Doc, attribute_alls.item(i));	
			}
        } catch (Exception e) {
        	ppw.println("W0000003 拍子や調号、曲想用語の処理でエラーが発生しました");
        	SystemCode.ExecCode = 1;
        }
	}
	
	/**
	 * Sums the code lengths of the attributes element's element children and returns the new row
	 * position. If they would pass page_ww, a CR with no blank goes before the attributes element
	 * and the position restarts at 2 plus their length. Example: page_ww 64, position 60 and
	 * attributes of 8 cause a break and return 10.
	 */
	int getAttributesCode(Document Doc, Node attributes_node, int total_length) {
		try {
			Node child;
			int attributes_code_length = 0;

			NodeList attributes_children = attributes_node.getChildNodes();
			int num_attributes_children = attributes_children.getLength();
			Node attributes_child[] = new Node[num_attributes_children];
			for (int i = 0; i < num_attributes_children; i++) {
				attributes_child[i] = attributes_children.item(i);
			}
			int CROffset = 2;
			for (int i = 0; i < num_attributes_children; i++) {
				child = attributes_child[i];
				if (!child.getNodeName().substring(0,1).equals("#")) {

					attributes_code_length = attributes_code_length + 
							((Element)child).getAttribute("_b-code").length();
				}
			}
			
			if (total_length + attributes_code_length > page_ww) {
				CR(Doc, attributes_node, false, 0,0);
				total_length = CROffset + attributes_code_length;
			} else {
				total_length = total_length + attributes_code_length;
			}

			return total_length;
			
		} catch (Exception e) {
	        ppw.println("W0000003　第" + i_part +"パート　" + i_measure + "小節　拍子や調号、曲想用語の処理でエラーが発生しました ");
	        SystemCode.ExecCode = 1;
	        return total_length;
		}
	}

	/**
	 * Sets measure_CR_flag, reads the measure's divisions and recomputes the beat units. It then
	 * measures the attributes and melody children in order, passing the row position through
	 * getAttributesCode and getMelodyCode, and returns it.
	 */
	int getMeasureCode (Document Doc, Node now_node, int total_length) {
		// CRの行頭に拍子を付けるフラグをON
		measure_CR_flag = true;
		NodeList measure_children;
		measure_children = ((Element)now_node).getChildNodes();
		int measure_length = total_length;
		try {
			String div = ((Element)now_node).getAttribute("_divisions");
			((Element)now_node).getAttribute("number");
			// Without "_divisions" the previous measure's value stays.
			if (!div.equals("")) {
				measure_div = Integer.parseInt(div);
			}
			// The units must be current before getMelodyCode tests beat boundaries.
			getUnitLength();

			int num_measure_children;
			num_measure_children = measure_children.getLength();
			Node measure_child[];
			measure_child = new Node[num_measure_children];
			for (int i = 0; i < num_measure_children; i++) {
				measure_child[i] = measure_children.item(i);
			}
			
			for (int i = 0; i < num_measure_children; i++) {
				Node child;
				child = measure_child[i];
				String measure_child_name = child.getNodeName();
				if (!measure_child_name.substring(0,1).equals("#")) {
					if (measure_child_name.equals("attributes")) {
						measure_length = getAttributesCode(Doc, child, measure_length);
					}
					// repeat-melody and harmony-group children add nothing to the position.
					if (measure_child_name.equals("melody")) {
						measure_length = getMelodyCode(Doc, child, measure_length);
					} else
					if (measure_child_name.equals("repeat-melody")) {
					} else
					if (measure_child_name.equals("harmony-group")) {
					}
				}
			}
			
			return measure_length;
			
		} catch (Exception e) {
	        ppw.println("W0000001　第" + i_part +"パート　" + i_measure + "小節で予期せぬエラーが発生しました[5] ");
	        SystemCode.ExecCode = 1;
	        return measure_length;
		}
	}
	
	/**
	 * Walks the melody's element children, adding each one's code length to code_length and its
	 * next-code length to next_code_length. It calls checkCodeLine when a beat completes, when a
	 * child has no duration and at the last child. checkCodeLine either commits the pending code
	 * to melody_length or inserts a break and returns an earlier index, from which this loop reads
	 * again. Before-graces are held back with the note that follows them.
	 */
	int getMelodyCode(Document Doc, Node now_node, int total_length) {
		melody_length = total_length;
		int grace_length[] = new int[1];
		try {
			NodeList melody_children;
			melody_children = ((Element)now_node).getChildNodes();
			int num_melody_children_tmp = melody_children.getLength(),num_melody_children = 0;
			boolean grace_flag = false;
			grace_length[0] = 0;
			// Element children only, packed from index 0; checkCodeLine indexes into this array.
			Node melody_child [] = new Node[num_melody_children_tmp];
			String[] melody_child_dstart = new String[num_melody_children_tmp];
			int[] note_code_buff = new int [4];
			int[] next_code_buff = new int [2];
			int[] wordfull_code = new int [num_wordfull];
			for (int i = 0; i < num_wordfull; i++) {
				wordfull_code[i] = 0;
			}
			for (int i = 0; i < num_melody_children_tmp; i++) {
				if (!melody_children.item(i).getNodeName().substring(0,1).equals("#")) {
					melody_child[num_melody_children] = melody_children.item(i);
					melody_child_dstart[num_melody_children] = "";
					num_melody_children++;
				}
			}
			// buwake
			String buwake;
			buwake = ((Element)now_node).getAttribute("_b-code");
			// A melody with its own code keeps the measure on the current row; breaks fall inside
			// the melody instead.
			if (buwake.length() > 0) {
				// buwakeがある場合は行頭に拍子を付けない
				measure_CR_flag = false;
			}
			
			int i   = 0;
			Node child;
			// note-durationがunit1で割り切れない場合を判定する。beat_durationをnote-durationが来るたびに変化させるがリセットしない
			beat_duration = 0;
			
			String next_code="";
			String grace_type_a;
			int next_code_length;
			
			code_length = 0;
			// Each melody starts testing beats at the full beat unit.
			unit1_tmp = unit1;
			break_note_flag = false;
			beat_first_note = true;

			String grace_check = "off";
			String melody_child_name;
					
			int beat_first_note_i = 0;
			while (i < num_melody_children) {
				next_code_length = 0;
				next_code = "";
				grace_type_a = "";
				grace_check = "off";
				
				child = melody_child[i];
				melody_child_name = child.getNodeName();
				for (int iii=0 ; iii<4 ; iii++) {
					note_code_buff[iii] = -1;
				}
				
	            if (!melody_child_name.substring(0,1).equals("#")) {
	            	melody_child_dstart[i] = (((Element)melody_child[i]).getAttribute("_d-start"));
					if (melody_child_name.equals("clef") || melody_child_name.equals("ending")) {
						code_length = code_length + ( ((Element)child).getAttribute("_b-code")).length();
					} else
					if (melody_child_name.equals("tremolo-group")) {
						// The tremolo group's next-code length comes back in next_code_buff[0].
						code_length = code_length + getTremoloGroupCode(child, next_code_buff);
						next_code_length = next_code_length + next_code_buff[0];
					} else
					if (melody_child_name.equals("word"))	{
				        // A word child counts as having no duration, so the row check runs for it.
				        note_duration = 0;
					} else
					if (melody_child_name.equals("note"))	{
						System.out.println("before note code-length = "+code_length);
						grace_type_a = ((Element)child).getAttribute("g_type_a");
						grace_check = ((Element)child).getAttribute("grace");
						// After-graces are not measured; setNextCode already added their codes to
						// the main note's next-code.
						if (!grace_type_a.equals("after")){
					        code_length = code_length + getNoteCode(child, note_code_buff, wordfull_code);
							next_code = ((Element)child).getAttribute("next-code");
							System.out.println("note getNoteCode next_code : " + next_code +" code-length = "+code_length);
							next_code_length = next_code_length + next_code.length();
						}
					} else
					if (melody_child_name.equals("chord"))	{
						grace_type_a = ((Element)child).getAttribute("g_type_a");
				        grace_check = ((Element)child).getAttribute("grace");
						if (!grace_type_a.equals("after")){
							code_length = code_length + getChordCode(child, note_code_buff, wordfull_code);
							next_code = ((Element)child).getAttribute("next-code");
							next_code_length = next_code_length + next_code.length();
						}
					} else
					if (melody_child_name.equals("in-accord-group")) {
						// getInAccordGroup measures and breaks the group itself; with
						// note_duration 0, the row check below runs if code is still pending.
						getInAccordGroup(Doc, child, now_node);					
						next_code_length = 0;
						note_duration = 0;
					} else
					if (melody_child_name.equals("barline")) {
						// Only barline codes that setNextCode left in "_b-code0" are counted.
						code_length = code_length + getBarlineCode(child);
					} else
					if (melody_child_name.equals("jumpmark")) {
						System.out.println("jumpmark code_length = "+code_length);
						code_length = code_length+ getJumpmarkCode(Doc, child, CR_blank);
						System.out.println("code_length = "+code_length);
						// セーニョが入るのでbeatリセット
						note_duration = 0;
					}
					
					
					// Nothing pending means nothing to place.
					if (code_length != 0) {
						// A beat starts where beat_duration is a multiple of the unit; its index
						// is kept unless a grace run is open, so a break before the beat moves the
						// graces too.
						if (beat_duration % unit1_tmp == 0) {
							// 強拍の開始位置をとっておく
							if (!grace_flag) beat_first_note_i = i;
						}
						if (melody_child_name.equals("note") || melody_child_name.equals("chord")) {
							grace_type_a = ((Element)child).getAttribute("g_type_a");
							// Before-graces add their full length to grace_length, so
							// checkCodeLine can move them with their note.
							if (grace_type_a.equals("before")) {
								// 前に付く装飾音の長さを足し込む
								grace_length[0] = grace_length[0] + note_code_buff[0] + note_code_buff[1] + note_code_buff[2] + note_code_buff[3];
								grace_flag = true;
							} else if (grace_type_a.equals("after")) {
								// An after-grace clears the held length but keeps the grace run
								// open.
								grace_length[0] = 0;
							    grace_flag = true;
							} else {
								// 装飾音が続いていない場合のみリセットする
							    if (!grace_flag) {
							    	grace_length[0] = 0;
							    }
							    grace_flag = false;
							}
						} else {
							grace_flag = false;
							grace_length[0] = 0;
						}
					        
					    if (beat_first_note) {
					    	// 拍頭は常時代入する
					    	beat_first_note_i = i;
					    }
		    	        // Inside a grace run no check is made; the graces are placed together with
		    	        // the note that ends the run.
		    	        if (!break_note_flag && grace_flag) {
		    	        	System.out.println("grace音なので継続　code_length = "+ code_length);
		    				beat_first_note = false;
		    			} else {
						    // Check when the child has no duration, completes a beat, or is the
						    // last child. Example: unit1_tmp 4, beat_duration 2 and a note of 2
						    // give 4 % 4 == 0, so the check runs; a note of 1 gives 3, so its code
						    // stays pending.
						    if (note_duration == 0 || ((beat_duration + note_duration) % unit1_tmp == 0) || (i == (num_melody_children-1))) {
						    	beat_first_note = true;
					        	// Two characters are kept free at the row end unless the chunk
					        	// carries a next-code and its "grace" attribute is not "on".
					        	int CR_offset = 2;
					        	if ((next_code_length > 0) && (!grace_check.equals("on")))
				        		{
					        		CR_offset = 0;
				        		} 
					        	if ((melody_length + code_length) == (page_ww - CR_offset) && next_code.equals("00")){
					        		// 行末ちょうどでnext-codeが00の場合はリセット
					        		next_code_length = 0;
					        	}
					        	
					        	System.out.println( melody_child_name + " : melody_length = "+ melody_length + " code_length = " + code_length +" next_code_length = "+next_code_length +" CR_offset = "+ CR_offset);    
					        	
					        	System.out.println("call checkCode Line i = "+i);
				    	    	// checkCodeLine may return an earlier index; the i + 1 below then
				    	    	// resumes at the node after it.
				    	    	i = checkCodeLine(Doc, child, i, next_code_length, 
				    	    			beat_first_note, beat_first_note_i, note_code_buff, wordfull_code, melody_child, CR_offset, grace_length, grace_check);
					        	System.out.println("return checkCode Line i = "+i);
					        } else {
					        	// 拍をまたがるNoteリズムはその場では拍動継続させず次の拍に送りコード仮登録して次に送る
					        	beat_duration = beat_duration + note_duration;
					        	// Mid-beat: the note's duration joins the beat and its code stays
					        	// pending.
					        	note_duration = 0;
					        	beat_first_note = false;
					        }
					    }
				    }
				}
				i = i + 1;
			}
			return melody_length;
		} catch (Exception e) {
			ppw.println("W0000001　第" + i_part +"パート　" + i_measure + "小節で予期せぬエラーが発生しました[6] ");
	        SystemCode.ExecCode = 1;
	        return melody_length;
		}
	}

    /**
     * Measures each in-accord of the group the way getMelodyCode measures a melody. Element
     * children are summed into code_length and checked at beat boundaries, and the last child of
     * each in-accord is always checked. Beat state restarts at every in-accord. checkCodeLine
     * works on the in-accord's own child array, so a rewind stays inside the current in-accord.
     */
    void getInAccordGroup(Document Doc, Node in_accord_group, Node now_node) {
        try {
            boolean grace_flag = false;
            String grace_check, grace_type_a;
            int[] grace_length = new int[1];
            grace_length[0] = 0;
            int[] note_code_buff = new int[4];
            int[] next_code_buff = new int[2];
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
            Node[] in_accord_buff = new Node[num_in_accord];


            for (int i = 0; i < num_in_accord; i++) {
                in_accord_buff[i] = in_accords.item(i);
            }
            code_length = 0;

            for (int i = 0; i < num_in_accord; i++) {
                Node in_accord = in_accord_buff[i];
                if (in_accord.getNodeName().substring(0, 1).equals("#")) {
                    continue;
                }

                ((Element) in_accord).getAttribute("_b-code0");

                NodeList notes = in_accord.getChildNodes();
                int num_note = 0;
                // Element children only, packed from index 0.
                Node[] note_buff = new Node[notes.getLength()];
                for (int j = 0; j < notes.getLength(); j++) {
                    if (notes.item(j).getNodeName().substring(0, 1).equals("#")) {
                        continue;
                    }
                    note_buff[num_note] = notes.item(j);
                    num_note++;
                }

                // The beat starts over for each in-accord.
                beat_duration = 0;
                int beat_first_note_i = 0;
                // Local flag, separate from the field of the same name.
                boolean beat_first_note = true;
                unit1_tmp = unit1;
                for (int j = 0; j < num_note; j++) {

                    Node child = note_buff[j];

                    next_code = "";
                    next_code_length = 0;
                    grace_check = "off";


                    grace_type_a = "";

                    if (child.getNodeName().equals("note")) {

                        grace_type_a = ((Element) child).getAttribute("g_type_a");

                        if (!grace_type_a.equals("after")) {

                            code_length += getNoteCode(child, note_code_buff, wordfull_code);
                            next_code = ((Element) child).getAttribute("next-code");
                            // The "grace" attribute is read for notes only; chords leave it "off".
                            grace_check = ((Element) child).getAttribute("grace");
                            next_code_length += next_code.length();
                        }

                    }
                    else if (child.getNodeName().equals("chord")) {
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

                    // Records the beat start unless a before-grace is pending.
                    if (beat_duration % unit1_tmp == 0) {
                        if (!grace_flag) {
                            beat_first_note_i = j;
                        }
                    }

                    if (child.getNodeName().equals("note") || child.getNodeName().equals("chord")) {
                        grace_type_a = ((Element) child).getAttribute("g_type_a");
                        // Unlike getMelodyCode, an after-grace closes the grace run here.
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

                    // For all but the last child the check is skipped inside a grace run,
                    // mid-beat, or when nothing is pending; the last child goes straight to
                    // checkCodeLine.
                    if (j != num_note - 1) {
                        if (beat_first_note) {
                            beat_first_note_i = j;
                        }
                        if (!break_note_flag && grace_flag) {
                            beat_first_note = false;
                            continue;
                        }
                        // Mid-beat: carry the duration and keep the code pending.
                        if (note_duration != 0 && ((beat_duration + note_duration) % unit1_tmp) != 0 && j != num_note - 1) {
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

                    int CR_offset = 2;
                    // No end-of-row reserve when the chunk has a next-code.
                    if (next_code.length() > 0) {
                        CR_offset = 0;
                    }

                    j = checkCodeLine(Doc, child, j, next_code_length, beat_first_note, beat_first_note_i, note_code_buff, wordfull_code, note_buff, CR_offset, grace_length, grace_check);
                }
            }
            return;
        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[7] ");
            SystemCode.ExecCode = 1;
            return;
        }
    }

    /**
     * Sums "_b-code0" over the barline's element children. setNextCode empties it for codes it
     * moved into a note's next-code, so those are not counted twice; a childless barline counts 0.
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
     * Sums the codes of the jumpmark's element children. repeat-forward counts by "_b-code" and
     * the others by "_b-code0", which setNextCode empties for codes it moved. A coda child whose
     * "_add" is "Coda" gets a break before it, indented by CR_blank.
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
                                // Assigned, not added: after the break the count restarts at 2,
                                // dropping what earlier children added, and the coda's own code is
                                // added next.
                                code_length = 2;
                                // The next note after the break gets its octave code again.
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
     * Returns the summed code length of the note and chord children. next_code_buff[0] ends as the
     * next-code length of the last note or chord read, 0 if none. It keeps its previous value if
     * the group has no element child.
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
                    code_length = 0;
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
     * Sums the code lengths of the chord's notes. note_code_buff gets the first note's word-full
     * and other prefix lengths in [0] and [1]. [2] gets the first note's body plus suffix plus the
     * full length of every later note, and [3] stays 0. Example: a first note of (0, 2, 4, 2) and
     * a second of (0, 0, 4, 0) give (0, 2, 10, 0) and return 14. The last note's next-code, if
     * non-empty, is copied onto the chord.
     */
    int getChordCode(Node now_node, int[] note_code_buff, int[] wordfull_code) {
        int code_length = 0;

        try {
            NodeList chord_children = ((Element) now_node).getChildNodes();

            int num_chord_children = chord_children.getLength();
            Node[] chord_child = new Node[num_chord_children];
            int[] note_code_buff0 = new int[4];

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
                            // Each later note overwrites next_code, so the chord takes the last
                            // note's value.
                            next_code = ((Element) child).getAttribute("next-code");
                            note_code_buff[2] += note_code_buff0[0] + note_code_buff0[1] + note_code_buff0[2] + note_code_buff0[3];
                        }

                    }
                }
            }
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
     * Returns the note's total code length and fills note_code_buff with its parts: [0] word-full
     * prefixes, [1] other prefixes, [2] note-type or note-stem, [3] suffix. It also sets
     * note_duration from the note-type's duration child, 0 without one. Example: word-full 6,
     * other prefix 2, note-type 4 and suffix 2 give 14 and (6, 2, 4, 2).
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
                        // The octave code is added before the length is read, so it is counted.
                        if (octave_flag) {
                            addOctaveCode(child);
                        }

                        code = ((Element) child).getAttribute("_b-code");
                        code_length += code.length();
                        note_code_buff[2] = code.length();

                        NodeList duration = ((Element) child).getElementsByTagName("duration");
                        if (duration.getLength() > 0) {
                            // A non-numeric duration throws, and the catch returns the length
                            // counted so far.
                            note_duration = Integer.parseInt(duration.item(0).getFirstChild().getNodeValue());
                        } else {
                            note_duration = 0;
                        }
                    } else if (note_child_name.equals("note-stem")) {
                        code = ((Element) child).getAttribute("_b-code");
                        code_length += code.length();
                        // A note-stem replaces the note-type length in [2], while both count in
                        // the total.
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
     * Puts the octave's "_b-code" in front of the note-type's code unless the code already starts
     * with it, then clears octave_flag. A note with an octave-shift is left alone. Without an
     * octave child octave_flag stays set, so getNoteCode tries again on the next note; every line
     * break and hand start sets it again, so the first note on each row carries its octave.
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
                // Octave 8 or 0 compares the first four characters, other octaves the first two; a
                // note-type code shorter than that throws.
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
     * Sums the code lengths of the prefix's element children other than word-full;
     * getPrefixCode_word counts those.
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
     * Sums the word-full children's code lengths and stores each in wordfull_code from slot 0;
     * slots past the last word-full keep their old values.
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

    /**
     * Sums the code lengths of all element children of the suffix.
     */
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
     * Inserts a line break at now_node. Mode 0 puts before now_node an optional fifth-point
     * ("02"), the CR ("80"), and, when CR_blank is non-zero, a blank of CR_blank "0" characters.
     * Mode 1 appends the same three, in the same order, as now_node's last children. Example:
     * CR_blank 10 makes a ten-character blank, five symbols. Any other mode inserts nothing.
     */
    void CR(Document Doc, Node now_node, boolean fifth_flag, int CR_blank, int mode) {
        String FIFTHPOINT_Code = "02";
        String CR_Code = "80";
        String Blank_code = "";
        try {
            CR_count++;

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
     * Appends a CR coded "80" as the node's last child, with no blank.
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

// 小節末のbarlineが無ければ補う
void changeMeasureCode(Document Doc){
  // Removes "_b-code" from every measure inside a hand, then gives each measure lacking a barline
  // at its end a barline coded "00". A barline is at the end when its "_d-start" equals the
  // measure's "_dur". Both must be integers, or the loop stops at that measure and the catch logs.
  try
  {
    String measure_code="00";
    // barlineの処理
    NodeList hands = Doc.getElementsByTagName("hand");
    for (int i = 0; i < hands.getLength(); i++)
    {
      NodeList measures = ((Element)hands.item(i)).getElementsByTagName("measure");
      for (int j = 0; j < measures.getLength(); j++){
        ((Element)measures.item(j)).removeAttribute("_b-code");
      }
    }
    NodeList measures = Doc.getElementsByTagName("measure");
    for (int i=0; i < measures.getLength(); i++)
    {
    // 小節の長さを取得
      int dur = Integer.parseInt(((Element)measures.item(i)).getAttribute("_dur"));
    // バーラインの各要素を取得
      NodeList barlines = ((Element)measures.item(i)).getElementsByTagName("barline");
    // 小節の長さの位置にバーラインがあるかどうか
      boolean barline_flag = false;
      // Every barline in the measure is checked, nested ones included.
      for (int ii=0; ii < barlines.getLength(); ii++){
        int d_start = Integer.parseInt(((Element)barlines.item(ii)).getAttribute("_d-start"));
        if(d_start==dur){
          barline_flag = true;
        }
      }
      if(barline_flag==false){
        Node barline = Doc.createElement("barline");
        // Appended as the measure's last child.
        measures.item(i).appendChild(barline); //barlineを追加
        ((Element)barline).setAttribute("_b-code",measure_code);
      }
    }
  }
  catch (Exception e)
  {
    ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[19] ");
  	SystemCode.ExecCode=1;
  }
}

// 改ページ(FF)とページ番号ヘッダの挿入
void addFF(Document Doc, exec_paramter para)
{
  // Counts output lines down braille-score's direct children and starts a new page before any
  // attribute-all or block that would not fit. Title, creator and part-list codes and bare CR
  // children only add lines. A block that follows another block adds one more line. A page break
  // inserts an FF ("82") and a print-header with the page number before the element, and the new
  // page starts with that element's lines.
  try
  {
    // braille_scoreタグに書き保存
    NodeList braille_score = Doc.getElementsByTagName("braille-score");
    Node braille = braille_score.item(0);
    int length = 0; //現在の行の位置
    int page_no = 1; //現在の頁数
    int page_length = para.page_length;//印刷可能行数
    int page_width = para.page_width; //印刷可能文字幅
    int FF_offset=0; //1ページ内でのずれ最大1
    String FF_Code = "82";
    String num_char[] = {"23","10","30","11","13","12","31","33","32","21"};
    String score_type="part"; //スタートする点字譜のタイプ"part":partwise, "score":scorewise

    NodeList part_lists = Doc.getElementsByTagName("part-list");
    if(part_lists.getLength() > 0){
        // score-partリストを取得
        NodeList score_parts = ((Element)part_lists.item(0)).getElementsByTagName("score-part");
        // part-listの数でタイプ判定
        int num_parts = score_parts.getLength();
        if(num_parts > 1){ //この条件はよわい
          score_type="score";
        }
    }
    if(score_type.equals("score")){
      FF_offset=1;
    }
    NodeList children = braille.getChildNodes();
    int num_children = children.getLength();
    // Copied first because FF and header elements are inserted into this child list.
    Node[] children_buff = new Node[num_children];
    // 子供のリストを作成（ここでFFを入れても配列を作ってるのでエラーにならない）
    for(int i=0; i<num_children; i++){
      children_buff[i] = children.item(i);
    }
    String old_child="";
    // 子供のリストからタグを取得
    for(int i=0; i<num_children; i++){
      Node child = children_buff[i];
      // 各シーケンス判定
      if (child.getNodeName().equals("attribute-all") || child.getNodeName().equals("block")){
        NodeList CRs = ((Element)child).getElementsByTagName("CR");
        int CR_num = CRs.getLength();
        // 単語のなかのCRチェック
        NodeList wordfull = ((Element)child).getElementsByTagName("word-full");
        int wordfull_num = 0;
        for(int j=0; j < wordfull.getLength(); j++){
          String code = ((Element)wordfull.item(j)).getAttribute("_b-code");
          // A "44" followed by "80" inside a word-full code is a row break written into the code
          // rather than a CR element, so it is counted here.
          for(int jj=0; jj<code.length()-4; jj+=2){
            if(code.substring(jj,jj+2).equals("44") && code.substring(jj+2,jj+4).equals("80")){
              wordfull_num ++;
            }
          }
        }
        CR_num = CR_num + wordfull_num;
        FF_offset=0;
        if(old_child.equals("block")){
          FF_offset =1; //block間も空行
        }
        // 各場所での位置判定
        if(length + CR_num +FF_offset > page_length -1){
          page_no ++;
          length = CR_num ;
          //  ページ送り
          Node FF = Doc.createElement("FF");
          child.getParentNode().insertBefore(FF,child);
          ((Element)FF).setAttribute("_b-code",FF_Code);
          //  ヘッダ挿入
          Node print_header = Doc.createElement("print-header");
          child.getParentNode().insertBefore(print_header,child);
          //  空白とページ番号を設定
          String num_code = String.valueOf(page_no);  //文字列に変換
          String print_header_bcode="";
          int num_code_width = num_code.length();
          // page_width - digits - 1 blank pairs, then "47", one num_char pair per digit and "80",
          // so the number ends at the right margin: page 12 at width 32 gives 29 blanks, "47",
          // "10", "30".
          for(int jj=0; jj < page_width - num_code_width -1; jj++){
            print_header_bcode=print_header_bcode+"00";
          }
          print_header_bcode = print_header_bcode + "47"; //47は数符
          for(int jj=0; jj<num_code_width; jj++){
            print_header_bcode = print_header_bcode + num_char[Integer.parseInt(num_code.substring(jj,jj+1))];
          }
          print_header_bcode = print_header_bcode+"80";
          ((Element)print_header).setAttribute("_b-code",print_header_bcode);
        } else {
          length = length + CR_num +FF_offset;
        }
        old_child = child.getNodeName();
      } else if(child.getNodeName().equals("movement-title")){
        // タイトルの行数
        String code_buff = ((Element)child).getAttribute("_b-code");
        if(code_buff.length() > 0){
          // Each "80" pair ends one line.
          int CR_cc = countChar(code_buff,"80");
          length = length + CR_cc;
        }
      } else if(child.getNodeName().equals("identification")){
        // 作者などの行数
        NodeList creators = ((Element)child).getElementsByTagName("creator");
        for(int jj=0; jj < creators.getLength(); jj++){
          String code_buff = ((Element)creators.item(jj)).getAttribute("_b-code");
          if(code_buff.length() > 0){
            int CR_cc = countChar(code_buff,"80");
            length = length + CR_cc;
          }
        }
      } else if(child.getNodeName().equals("part-list")){
        // パート名の行数
        NodeList score_parts = ((Element)child).getElementsByTagName("score-part");
        for(int jj=0; jj < score_parts.getLength(); jj++){
          String code_buff = ((Element)score_parts.item(jj)).getAttribute("_b-code");
          if(code_buff.length() > 0){
            int CR_cc = countChar(code_buff,"80");
            length = length + CR_cc;
          }
          NodeList staves = ((Element)score_parts.item(jj)).getElementsByTagName("staves");
          if(staves.getLength() > 0){
            NodeList sub_parts = ((Element)staves.item(0)).getElementsByTagName("sub-part");
            // Multi-staff parts: count the headers mkPartList stored on each sub-part-name and
            // chord-order.
            if(sub_parts.getLength() > 1){
              // sub-partごとの名前と和音の順序
              for(int ii=0; ii < sub_parts.getLength(); ii++){
                NodeList sub_part_name = ((Element)sub_parts.item(ii)).getElementsByTagName("sub-part-name");
                if(sub_part_name.getLength() > 0){
                  code_buff = ((Element)sub_part_name.item(0)).getAttribute("_b-code");
                  if(code_buff.length() > 0){
                    int CR_cc = countChar(code_buff,"80");
                    length = length + CR_cc;
                  }
                }
                NodeList chord_order = ((Element)sub_parts.item(ii)).getElementsByTagName("chord-order");
                if(chord_order.getLength() > 0){
                  code_buff = ((Element)chord_order.item(0)).getAttribute("_b-code");
                  if(code_buff.length() > 0){
                    int CR_cc = countChar(code_buff,"80");
                    length = length + CR_cc;
                  }
                }
              }
            } else {
              // Single staff: the chord-order header mkPartList stored on the staves element.
              code_buff = ((Element)staves.item(0)).getAttribute("_b-code");
              if(code_buff.length() > 0){
                int CR_cc = countChar(code_buff,"80");
                length = length + CR_cc;
              }
            }
          }
        }
      } else if(child.getNodeName().equals("CR")){
        // A bare CR child, such as the one setAttributeAll puts before the first attribute-all, is
        // one line.
        length ++;
      }
    }
  }
  catch (Exception e)
  {
    ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[20] ");
  	SystemCode.ExecCode=1;
  }

}

// 2桁ごとのコードの中のccCharの数を数える
int countChar(String buff, String ccChar){
  // Counts pairs at even positions equal to ccChar: "11801280" with "80" gives 2. An odd-length
  // buff throws on its last pair and the catch returns the count so far.
  int cc=0;
  try
  {
    for(int i=0; i < buff.length(); i+=2){
      if(buff.substring(i,i+2).equals(ccChar)){
        cc++;
      }
    }
  }
  catch (Exception e)
  {
    ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[21] ");
  	SystemCode.ExecCode=1;
  }
  return(cc);
}

// ノードの次のコードを見つける
private String getNextCode(Node now, String code){
  // Walks now's subtree depth first and returns as soon as the gathered code is non-empty. now's
  // own "_b-code" is added unless now is a note, chord or octave. movement-title, sub-part-name
  // and sub-part-abbreviation return without adding theirs or descending. A word-full sets
  // getNextCode_wordfull. Example: for an element without code whose first element child is a note
  // holding a note-type coded "1234", the result is "1234".
  String buff0=code; //バッファ用
  String buff1=""; //タグなどをくっつける
  try
  {
    if(now.getNodeName().substring(0,1).equals("#")){ //タグの名前は#から
      return(buff0);
    }
    if(now.getNodeName().equals("movement-title")){
      return(buff0);
    }
    if(now.getNodeName().equals("sub-part-name")){
      return(buff0);
    }
    if(now.getNodeName().equals("sub-part-abbreviation")){
      return(buff0);
    }
    if (now.getNodeName().equals("note") || now.getNodeName().equals("chord") || now.getNodeName().equals("octave")){
    } else {
      buff1 = ((Element)now).getAttribute("_b-code");
      if(now.getNodeName().equals("word-full")){
        getNextCode_wordfull=true;
      }
      buff0 = buff0 + buff1;
    }

    if(!buff0.equals("")){
    }
    for(Node G = now.getFirstChild(); G!=null; G=G.getNextSibling()){
      if(G.getNodeName().substring(0,1).equals("#")){
        G = G.getNextSibling();
        if(G == null){
          return(buff0);
        }
      }
      buff0 = getNextCode(G,buff0);
      // The first child that yields any code ends the walk.
      if(!buff0.equals("")){
        return(buff0);
      }
    }
    return(buff0);
  }
  catch (Exception e)
  {
    ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[22] ");
  	SystemCode.ExecCode=1;
  	return(buff0);
  }

}

// block終端のCR8H80までの変更 8H81に
void chgBlkCR(Document Doc)
  {
  // Sets the last CR child of every block to "8081"; only direct children are checked, and a block
  // without a CR child is unchanged.
  try
  {
	  NodeList blocks = Doc.getElementsByTagName("block");
	  for(int i=0;i<blocks.getLength();i++) {
		  Node block = blocks.item(i);
		  for(Node next=block.getLastChild();next!=null;next=next.getPreviousSibling()) {
			  if(!next.getNodeName().equals("CR"))
				  { continue; }
			  ((Element)next).setAttribute("_b-code","8081");
			  break;
		  }
	  }
  }
  catch (Exception e)
  {
    ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[23] ");
  	SystemCode.ExecCode=1;
  }
}

    // 音符のword-full先頭の0200または00を取り除く
Node chkCR5thPointNote(Node now_node){
      // checkCodeLine calls it on the node a new row starts with. The first word-full anywhere
      // inside the note loses a leading "0200", or else a leading "00". The node passed in is
      // returned.
      try
      {
        NodeList words = ((Element)now_node).getElementsByTagName("word-full");
        if(words.getLength() == 0){
            return(now_node);
        }
        String word_code = ((Element)words.item(0)).getAttribute("_b-code");
        if(word_code.equals(null)){
          return(now_node);
        }
        // replaceFirst removes the prefix because this check guarantees the first match is at
        // index 0.
        if(word_code.startsWith("0200")){
            // word-fullのみ変更
            String new_word_code = word_code.replaceFirst("0200","");
            // word-fullを新しいコードに
            ((Element)words.item(0)).setAttribute("_b-code",new_word_code);
        }else if(word_code.startsWith("00")){
            // word-fullのみ変更
            String new_word_code = word_code.replaceFirst("00","");
            // word-fullを新しいコードに
            ((Element)words.item(0)).setAttribute("_b-code",new_word_code);
        }
        return(now_node);
      }
      catch (Exception e)
      {
        ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[24] ");
      	SystemCode.ExecCode=1;
      	return(now_node);
      }

    }

    // 和音の最初の音符のword-full先頭の0200を取り除く
Node chkCR5thPointChord(Node now_node){
      // For a chord only a leading "0200" is removed, and only from the first note's first
      // word-full; the chord is returned.
      try
      {
          // 単語のバッファ
          NodeList words = ((Element)now_node).getElementsByTagName("word-full");
          if(words.getLength() == 0){
              return(now_node);
          }
          // 音符タグの処理 最初の音符を使う
          NodeList notes = ((Element)now_node).getElementsByTagName("note");
          if(notes.getLength() == 0){
              return(now_node);
          }
          Node note = notes.item(0);
          // word-fullの検索
          words = ((Element)note).getElementsByTagName("word-full");
          if(words.getLength() == 0){
              return(now_node);
          }
          String word_code = ((Element)words.item(0)).getAttribute("_b-code");
          if(word_code.equals(null)){
              return(now_node);
          }
          // 5点目検索
          if(word_code.startsWith("0200")){
              // word-fullのみ変更
              String new_word_code = word_code.replaceFirst("0200","");
              // word-fullを新しいコードに
              ((Element)words.item(0)).setAttribute("_b-code",new_word_code);
          }
          return(now_node);
      }
      catch (Exception e)
      {
        ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[25] ");
      	SystemCode.ExecCode=1;
        return(now_node);
      }

    }

    // ノードのコード先頭の0200を取り除く
Node chkCR5thPointClef(Node now_node){
      // For a clef, a leading "0200" is removed from its own code.
      try
      {
        String clef_code = ((Element)now_node).getAttribute("_b-code"); //チェックするclef_b-code
        if(clef_code.equals(null)){
          return(now_node);
        }
        if(clef_code.startsWith("0200")){
            // コード変更
            String new_clef_code = clef_code.replaceFirst("0200","");
            // clefコードを、新しいコードに
            ((Element)now_node).setAttribute("_b-code",new_clef_code);
        }
        return(now_node);
      }
      catch (Exception e)
      {
        ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[26] ");
      	SystemCode.ExecCode=1;
        return(now_node);
      }

    }

// 2つ目のパターン
void chk3rdPoint(Document doc){
    // For every fifth-point inside a melody, walks back over its earlier siblings. The nearest
    // note, or the last note of the nearest chord, loses a trailing "40" from its last suffix
    // through note3rdPoint. An element met first goes to getPrevCode, which strips a trailing "40"
    // from it, and the walk stops at the first such element with any code.
    try
    {
        i_part=""; //エラーの通知用
        i_measure=""; //エラーの通知用
        // まず<fifth-point/>を検索
        // partタグの読み込み
        NodeList parts = doc.getElementsByTagName("part");
        //partのループ
        for(int p = 0; p < parts.getLength(); p++){
            String id = ((Element)parts.item(p)).getAttribute("id");
            i_part = id; //エラーのときのLog用
              // measureタグの読み込み
              NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
              //measureからループ
              for(int k = 0; k < measures.getLength(); k++){
                  // measureの属性読み込み
                  i_measure = ((Element)measures.item(k)).getAttribute("number");
                  // melodyタグから
                  NodeList melodies = ((Element)measures.item(k)).getElementsByTagName("melody");
                  for(int i = 0; i < melodies.getLength(); i++){
                      // fifth-pointの読み込み
                      NodeList fifthPoints = ((Element)melodies.item(i)).getElementsByTagName("fifth-point");
                      // fifth-pointのループ
                      for(int j = 0; j < fifthPoints.getLength(); j++){
                          // 現在のノードを取得
                          Node fifth_point = fifthPoints.item(j);
                          // 一つ前のコードを記憶しておく
                          String prev_code="";
                          // 兄弟間を遡る
                          for(Node prev_node = fifth_point; prev_node != null; prev_node = prev_node.getPreviousSibling()){
                              // nodeがnote,chordの時、lastの探索を開始
                              if(prev_node.getNodeName().equals("note")){
                                  note3rdPoint(prev_node);
                                  break;
                              } else if(prev_node.getNodeName().equals("chord")){
                                  // 和音の最後の音符
                                  NodeList chordNotes = ((Element)prev_node).getElementsByTagName("note");
                                  note3rdPoint(chordNotes.item(chordNotes.getLength()-1));
                                  break;
                              } else {
                                  // ゴミノードの場合を取り扱う
                                  if(prev_node.getNodeName().equals("#text") || prev_node.getNodeName().equals("#comment") || prev_node.getNodeName().equals("fifth-point")){
                                      // Text, comments and fifth-points, including the starting
                                      // fifth-point itself, are passed over.
                                      continue;
                                  }
                                  // 一つ前の文脈コードを検索および記憶
                                  prev_code = getPrevCode(prev_node);
                                  if(prev_code.length() > 0){
                                      // An element with code ends the search; no note before it is
                                      // changed.
                                      break;
                                  }
                              }
                          }
                      }
                  }
              }
          }
      }
      catch (Exception e)
      {
        ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[27] ");
      	SystemCode.ExecCode=1;
      }
  }

  // 最後のsuffixの末尾のコード40を取り除く
  void note3rdPoint(Node note){
      // Only the last suffix is used, and within it the last child that has any code; a trailing
      // "40" is removed from that child. A note without a suffix is unchanged.
      try
      {
          // notesのsuffix全部読み
          NodeList suffixes = ((Element)note).getElementsByTagName("suffix");
          if(suffixes.getLength() == 0){
              return;
          }
          // suffixの最終部分を抽出
          Node suffix = suffixes.item(suffixes.getLength()-1);
          // コードの最後から遡ってみる
          for(Node suffix_lastchild = suffix.getLastChild(); suffix_lastchild != null;
                  suffix_lastchild = suffix_lastchild.getPreviousSibling()){
              if(suffix_lastchild.getNodeName().equals("#comment") || suffix_lastchild.getNodeName().equals("#text")){
                  continue;
              }
              // 最初に見つかるノード
              String bcode = ((Element)suffix_lastchild).getAttribute("_b-code");
              // ノードの中にコードがあるなら修正
              if(bcode.length() > 0){
                  // ノードのコードの最後が40なら修正
                  if(bcode.substring(bcode.length()-2, bcode.length()).equals("40")){
                      String new_bcode = bcode.substring(0, bcode.length()-2);
                      ((Element)suffix_lastchild).setAttribute("_b-code", new_bcode);
                  }
                  // Children without code are passed over; the first with code ends the search
                  // whether or not it changed.
                  break; //中身があった場合は抜ける
              }
          }
      }
      catch (Exception e)
      {
        ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[28] ");
      	SystemCode.ExecCode=1;
      }

  }

  /**
   * Joins the tag's own code and its element children's codes in order. If the result ends in
   * "40", that pair is removed from the last element that contributed code, which is the tag
   * itself when no child has code, and from the returned string. Example: no own code and children
   * "12" and "3440" change the second child to "34" and return "1234".
   */
  String getPrevCode(Node tag){
      String bcode = "";
      try
      {
          // 子供のノードを解析　末尾が40なら取り除く
          NodeList children = ((Element)tag).getChildNodes();
          Node last_node = null;
          String last_code = "";
          String code_buff="";
          // 一つ前のノードコード
          code_buff = ((Element)tag).getAttribute("_b-code");
          if(code_buff.length() > 0){
              last_node = tag;
              last_code = code_buff;
              bcode = bcode + code_buff;
          }
          for(int i = 0; i < children.getLength(); i++){
              // ノード名を確認
              if(children.item(i).getNodeName().equals("#comment") || children.item(i).getNodeName().equals("#text")){
                  continue;
              }
              code_buff = ((Element)children.item(i)).getAttribute("_b-code");
              if(code_buff.length() > 0){
                  bcode = bcode + code_buff;
                  last_node = children.item(i);
                  last_code = code_buff;
              }
          }
          // An empty result, or one not ending in "40", is returned with nothing changed.
          if(bcode.length() == 0 || !bcode.substring(bcode.length()-2, bcode.length()).equals("40")){
              return(bcode);
          }
          last_code = last_code.substring(0, last_code.length()-2);
          bcode = bcode.substring(0, bcode.length()-2);
          ((Element)last_node).setAttribute("_b-code", last_code);
          return(bcode);
      }
      catch (Exception e)
      {
        ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[29] ");
      	SystemCode.ExecCode=1;
        return(bcode);
      }
  }

// 単位長の抽出
void getUnitLength(){
  // Leaves the units unchanged until both divisions and beat type are known. Example: 4/4 with
  // divisions 4 gives unit0 4, unit1 4, unit2 1. 6/8 with divisions 4 gives unit1 2 first, then
  // unit2 2, unit1 6 and unit0 2.
  if(measure_div==0||time_beattype==0){
    return;
  }
  unit0=time_beats;
  unit2=1;
  // Dividing by 4.0 keeps the fraction: beat type 8 gives 2.0, so divisions 3 give 1.5, which the
  // cast turns into 1.
  unit1=(int)(measure_div/(time_beattype/4.0));
  // 6, 9 or 12 beats: groups of three beat-type units form one beat, and the single unit becomes
  // the subdivision.
  if(time_beats==6||time_beats==9||time_beats==12){
    unit2=unit1;
    unit1*=3;
    unit0/=3;
  }
}

    // Builds lyric and harmony sections in a score document and inserts CR/blank markers where a line
    // runs past the page width.
    /*-----------------------------------------------*/
    /* mk_measure_lyric関係の処理　                  */
    /*-----------------------------------------------*/
    //小節中の歌詞をまとめて<section-lyric>〜</section-lyric>にする
    // block毎の処理
    void mkMeasureLyric(Document Doc){
        // For each hand with lyric elements, makes as many section-lyric elements (code "0660") as
        // the highest lyric "number". Each section gets one measure-lyric per measure of the hand.
        // Every lyric moves into the measure-lyric matching its number and measure, and each
        // measure-lyric ends with a barline coded "0600". The sections go right after the hand, in
        // number order, and a hand without code gets "0440".
        i_part = "";
        i_measure = "";
        try{
            NodeList blocks = Doc.getElementsByTagName("block");
            for (int i = 0; i <blocks.getLength();  i++){
                //part毎の処理
                NodeList parts = ((Element) blocks.item(i)).getElementsByTagName("part");
                for (int j = 0; j <parts.getLength();  j++){
                    i_part = ((Element) parts.item(j)).getAttribute("id"); //エラー小節特定用の変数に記録しておく
                    //hand毎の処理
                    NodeList hands = ((Element) parts.item(j)).getElementsByTagName("hand");
                    for (int jj = 0; jj <hands.getLength();  jj++){
                        i_measure = SystemCode.getMeasureNumber(hands.item(jj)); //エラー小節特定用の変数に記録しておく
                        // lyric要素が一つもなければ何もしない
                        NodeList lyrics = ((Element) hands.item(jj)).getElementsByTagName("lyric");
                        if (lyrics.getLength() >= 1){
                            //hand内のlyric要素のnumber属性の最大値を取得
                            int max_lyric_num = 1;
                            for (int k=0; k < lyrics.getLength(); k++){
                                int lyric_num = Integer.parseInt(((Element)lyrics.item(k)).getAttribute("number"));
                                if (lyric_num > max_lyric_num) max_lyric_num = lyric_num;
                            }
                            //number属性の最大値の数だけ<section-lyric>を作る
                            Node[] section_lyrics = new Node[max_lyric_num];
                            for (int k=1; k <= max_lyric_num; k++){
                                Node section_lyric = Doc.createElement("section-lyric");
                                section_lyrics[k-1] = section_lyric;
                                ((Element)section_lyric).setAttribute("number", String.valueOf(k));//番号をnumber属性に設定
                                ((Element)section_lyric).setAttribute("_b-code", "0660");
                            }
                            //hand要素に_b-code属性がなければ0440を設定する
                            String b_code = ((Element) hands.item(jj)).getAttribute("_b-code");
                            if ("".equals(b_code)){
                                ((Element) hands.item(jj)).setAttribute("_b-code", "0440");
                            }

                            //小節毎に<section-lyric>の下に<measure-lyric>を作る。小節内の各<lyric>が同じ小節番号をもつ<section-lyric>の下の<measure-lyric>の下に入るようにする。
                            NodeList measures = ((Element) hands.item(jj)).getElementsByTagName("measure");
                            // [number - 1][measure index] to the measure-lyric made for them.
                            Node lyricSectionMeasure[][] = new Node[max_lyric_num][measures.getLength()];//[<section-lyric>の番号][小節]=<measure-lyric>
                            for (int l = 0; l < measures.getLength(); l++){
                                String measure_num = ((Element) measures.item(l)).getAttribute("number");//小節番号はnumber属性の値
                                i_measure = measure_num; //エラー小節特定用の変数に記録しておく
                                for (int kk=0; kk < max_lyric_num; kk++){//各<section-lyric>の下に同じ小節番号をnumber属性の値に持つ<measure-lyric>を作る
                                    Node measure_lyric = Doc.createElement("measure-lyric");
                                    ((Element)measure_lyric).setAttribute("number", measure_num);//小節番号はnumber属性に格納
                                    section_lyrics[kk].appendChild(measure_lyric);//対応する<section-lyric>に追加
                                    lyricSectionMeasure[kk][l] = measure_lyric;//[<section-lyric>の番号][小節]=<measure-lyric>を記録
                                }
                                //各<lyric>の番号を調べ、先に作った対応する<measure-lyric>に<lyric>を入れる
                                //移した<lyric>はm_lyricsから外れるので、mは進めない
                                NodeList m_lyrics = ((Element) measures.item(l)).getElementsByTagName("lyric");
                                // m stays at 0 on every pass. Each appendChild moves item 0 out
                                // of this measure, and the live NodeList shrinks with it, so the
                                // loop ends once the measure holds no lyric.
                                for (int m=0; m < m_lyrics.getLength() ; ){
                                    Node m_lyric = m_lyrics.item(m);
                                    int m_lyric_num = Integer.parseInt(((Element)m_lyric).getAttribute("number"));
                                    // appendChild moves the lyric out of its measure.
                                    lyricSectionMeasure[m_lyric_num-1][l].appendChild(m_lyric);
                                }
                                //<measure-lyric>内に<barline>を入れる。
                                for (int kk=0; kk < max_lyric_num; kk++){
                                    Node barline = Doc.createElement("barline");
                                    lyricSectionMeasure[kk][l].appendChild(barline);
                                    ((Element)barline).setAttribute("_b-code", "0600");//小節線
                                }
                            }
                            //最後に<section-lyric>を<part>の下で<hand>の直後に挿入する。
                            for (int kk=0; kk < max_lyric_num; kk++){
                                //最後のhand要素であれば、最後に追加する。
                                if (jj == hands.getLength()-1){
                                    // Sections go in number order. mkSectionHarmony runs later and
                                    // also inserts right before the next hand, so lyric sections
                                    // come before harmony sections.
                                    parts.item(j).appendChild(section_lyrics[kk]);
                                }else{
                                    parts.item(j).insertBefore(section_lyrics[kk], hands.item(jj+1));
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {//予期せぬエラー
            ppw.println("W0000001　第"+i_part+"パート　"+i_measure+"小節で予期せぬエラーが発生しました[30] ");
            SystemCode.ExecCode = 1; //エラー発生を記録
        }
    }

    /*-----------------------------------------------*/
    /* mk_section_harmony関係の処理　                */
    /*-----------------------------------------------*/
    //小節中の和音表記をまとめて<section-harmony>〜</section-harmony>にする
    // block毎の処理
    void mkSectionHarmony(Document Doc){
        // For each hand with harmony-group elements, makes one section-harmony (code "0444"). Each
        // group is stamped with its measure's number, gets a barline coded "00" appended and moves
        // into the section, which is then placed right after the hand. A hand without code gets
        // "0440".
        try{
            i_part = "";
            i_measure = "";
            NodeList blocks = Doc.getElementsByTagName("block");
            for (int i = 0; i <blocks.getLength();  i++){
                //part毎の処理
                NodeList parts = ((Element) blocks.item(i)).getElementsByTagName("part");
                for (int j = 0; j <parts.getLength();  j++){
                    i_part = ((Element) parts.item(j)).getAttribute("id"); //エラー小節特定用の変数に記録しておく
                    //hand毎の処理
                    NodeList hands = ((Element) parts.item(j)).getElementsByTagName("hand");
                    for (int k = 0; k <hands.getLength(); k++){
                        i_measure = SystemCode.getMeasureNumber(hands.item(k)); //エラー小節特定用の変数に記録しておく
                        //harmony-group要素が一つもなければ何もしない
                        NodeList harmony_groups = ((Element) hands.item(k)).getElementsByTagName("harmony-group");
                        if (harmony_groups.getLength() >= 1){
                            //<section-harmony>を作る
                            Node section_harmony = Doc.createElement("section-harmony");
                            ((Element)section_harmony).setAttribute("_b-code", "0444");
                            //hand要素に_b-code属性がなければ0440を設定する
                            String b_code = ((Element) hands.item(k)).getAttribute("_b-code");
                            if ("".equals(b_code)){
                                ((Element) hands.item(k)).setAttribute("_b-code", "0440");
                            }
                            //小節毎に、小節内の各<harmony-group>にmeasure要素のnumber属性の値を設定して、<section-harmony>の下に移す。
                            NodeList measures = ((Element) hands.item(k)).getElementsByTagName("measure");
                            for (int l = 0; l < measures.getLength(); l++){
                                harmony_groups = ((Element) measures.item(l)).getElementsByTagName("harmony-group");
                                String measure_num = ((Element) measures.item(l)).getAttribute("number");//小節番号はnumber属性の値
                                i_measure = measure_num; //エラー小節特定用の変数に記録しておく
                                for (int m = 0; m < harmony_groups.getLength(); m++){
                                    ((Element)harmony_groups.item(m)).setAttribute("number", measure_num);//小節番号はnumber属性に格納
                                    //<harmony-group>に<barline>を付加
                                    Node barline = Doc.createElement("barline");
                                    ((Element)barline).setAttribute("_b-code", "00");
                                    harmony_groups.item(m).appendChild(barline);
                                    section_harmony.appendChild(harmony_groups.item(m));
                                    // The move drops the group from the live list, so the index
                                    // steps back to reach the next one.
                                    m--; //移した分戻す
                                }
                            }
                            //最後に<section-harmony>を<part>の下で<hand>の直後に挿入する。
                            if (k == hands.getLength()-1){
                                parts.item(j).appendChild(section_harmony);
                            }else{
                                parts.item(j).insertBefore(section_harmony, hands.item(k+1));
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {//予期せぬエラー
            ppw.println("W0000001　第"+i_part+"パート　"+i_measure+"小節で予期せぬエラーが発生しました[31] ");
            SystemCode.ExecCode = 1; //エラー発生を記録
        }
    }

    /*-----------------------------------------------*/
    /* add_lyrics関係の処理　                        */
    /*-----------------------------------------------*/
    //section-lyricの下のmeasure-lyricの下のtextの長さがpage_wwを越える場合、改行を挿入する。
    void addLyrics(Document Doc, Node part, int block_code_length, int part_code_length){
        // Indents each section-lyric by putting block_code_length + part_code_length "0"
        // characters before its code; the new code's length is the indent of every row.
        // Measure-lyrics are placed whole, counting each text's code and next-code. A CR and a
        // blank of the indent go before one that overflows a row already holding a measure. A
        // measure too long for an empty row is broken before each overflowing text except the
        // first.
        try{
            NodeList section_lyrics = ((Element) part).getElementsByTagName("section-lyric");
            for (int j = 0; j <section_lyrics.getLength(); j++){
                //section-lyricの_b-code属性を取得
                String section_lyric_code = ((Element) section_lyrics.item(j)).getAttribute("_b-code");
                String section_lyric_newcode = "";
                for (int l = 0; l < block_code_length+part_code_length; l++ ){
                    section_lyric_newcode += "0";
                }
                section_lyric_newcode += section_lyric_code;
                //section-lyricの_b-code属性を新しいコードに変更
                ((Element) section_lyrics.item(j)).setAttribute("_b-code", section_lyric_newcode);
                //行頭の空白の長さ
                int blank_length = section_lyric_newcode.length();
                int b_code_total_length = blank_length;
                //measure-lyricのtextの_b-code属性の値とnext-code属性の値の合計を求めb_code_total_lengthに加え、page_wwを越える場合、<CR>を挿入する。
                NodeList measures = ((Element) section_lyrics.item(j)).getElementsByTagName("measure-lyric");
                int total_measure = 0;
                for (int l = 0; l < measures.getLength(); l++){
                    i_measure = ((Element) measures.item(l)).getAttribute("number");//エラー小節特定用の変数に記録しておく
                    NodeList texts = ((Element) measures.item(l)).getElementsByTagName("text");
                    int total_measure_text = 0;
                    for (int m = 0; m < texts.getLength(); m++){
                        String bcode = ((Element) texts.item(m)).getAttribute("_b-code");
                        String next_code = ((Element) texts.item(m)).getAttribute("next-code");
                        total_measure_text += bcode.length() + next_code.length();
                    }
                    //b_code_total_lengthに加えるとpage_wwを越え、行に既に小節があるなら、
                    if ((b_code_total_length + total_measure_text) > page_ww  && total_measure != 0){
                        //このmeasure-lyricの位置に<CR>を挿入し、
                        Node CR = Doc.createElement("CR");
                        ((Element) CR).setAttribute("_b-code", "80");
                        // Example: page_ww 64, indent 14, measures of 30 and 25. 14 + 30 = 44
                        // fits, but 44 + 25 = 69 does not, so a break goes before the second
                        // measure, which is then counted again from 14 to 39.
                        section_lyrics.item(j).insertBefore(CR, measures.item(l));
                        //<blank>を挿入する。blank_length分だけ0を_b-code属性の値に格納
                        Node blank = Doc.createElement("blank");
                        String blank_code = "";
                        for (int n = 0; n < blank_length; n++){
                            blank_code += "0";
                        }
                        ((Element) blank).setAttribute("_b-code", blank_code);
                        section_lyrics.item(j).insertBefore(blank, measures.item(l));
                        //b_code_total_lengthをblank_lengthに変更し、
                        b_code_total_length = blank_length;
                        //行の小節数を戻す
                        total_measure = 0;
                        //この小節を次の行で再計算する
                        l--;
                    }else //1小節だけでpage_wwを越える場合は、text毎に改行を挿入する
                    if ((b_code_total_length + total_measure_text) > page_ww  && total_measure == 0){
                        // One measure too long for an empty row: break between texts instead.
                        for (int m = 0; m < texts.getLength(); m++){
                            String bcode = ((Element) texts.item(m)).getAttribute("_b-code");
                            String next_code = ((Element) texts.item(m)).getAttribute("next-code");
                            if ((b_code_total_length + bcode.length() + next_code.length()) > page_ww){
                                // The first text already starts the row, so no break goes before
                                // it.
                                if (m != 0){
                                    //このtext要素の親の位置に<CR>を挿入し、
                                    Node CR = Doc.createElement("CR");
                                    ((Element) CR).setAttribute("_b-code", "80");
                                    // The break goes before the text's parent inside the
                                    // measure-lyric.
                                    measures.item(l).insertBefore(CR, texts.item(m).getParentNode());
                                    //<blank>を挿入する。blank_length分だけ0を_b-code属性の値に格納
                                    Node blank = Doc.createElement("blank");
                                    String blank_code = "";
                                    for (int n = 0; n < blank_length; n++){
                                        blank_code += "0";
                                    }
                                    ((Element) blank).setAttribute("_b-code", blank_code);
                                    measures.item(l).insertBefore(blank, texts.item(m).getParentNode());
                                }
                                //b_code_total_lengthを新しい行の長さに変更
                                b_code_total_length = blank_length + bcode.length() + next_code.length();
                            }else{
                                b_code_total_length += bcode.length() + next_code.length();
                            }
                        }
                   }else{
                        b_code_total_length += total_measure_text;
                        total_measure++;
                   }
                }
            }
        }catch (Exception e) {//予期せぬエラー
            ppw.println("W0000001　第"+i_part+"パート　"+i_measure+"小節で予期せぬエラーが発生しました[32] ");
            SystemCode.ExecCode = 1; //エラー発生を記録
        }
    }

    /*-----------------------------------------------*/
    /* add_harmony_code関係の処理　                  */
    /*-----------------------------------------------*/
    //section-harmonyの下のharmony-groupの下の要素の長さがpage_wwを越える場合、改行を挿入する。
    void addHarmonyCode(Document Doc, Node part, int block_code_length, int part_code_length){
        // Wraps each section-harmony the way addLyrics wraps lyric sections. It sums the code and
        // next-code of each harmony-group's element children, except barline and jumpmark. A group
        // too long for an empty row is broken before each overflowing child after the first, and
        // each such break also gets a fifth-point ("02") before its CR.
        try{
            NodeList section_harmonies = ((Element) part).getElementsByTagName("section-harmony");
            for (int j = 0; j <section_harmonies.getLength(); j++){
                //section-harmonyの_b-code属性を取得
                String section_harmony_code = ((Element) section_harmonies.item(j)).getAttribute("_b-code");
                String section_harmony_newcode = "";
                for (int l = 0; l < block_code_length+part_code_length; l++ ){
                    section_harmony_newcode += "0";
                }
                section_harmony_newcode += section_harmony_code;
                //section-harmonyの_b-code属性を新しいコードに変更
                ((Element) section_harmonies.item(j)).setAttribute("_b-code", section_harmony_newcode);
                //行頭の空白の長さ
                int blank_length = section_harmony_newcode.length();
                int b_code_total_length = blank_length;
                //harmony-groupの子要素の_b-code属性の値とnext-code属性の値の合計を求めb_code_total_lengthに加え、page_wwを越える場合、<CR>を挿入する。
                NodeList measures = ((Element) section_harmonies.item(j)).getElementsByTagName("harmony-group");
                int total_measure = 0;
                for (int l = 0; l < measures.getLength(); l++){
                    i_measure = ((Element) measures.item(l)).getAttribute("number");//エラー小節特定用の変数に記録しておく
                    NodeList harmonies = ((Element) measures.item(l)).getChildNodes();
                    int total_measure_code = 0;
                    for (int m = 0; m < harmonies.getLength(); m++){
                        Node harmony_note = harmonies.item(m);
                        if (!harmony_note.getNodeName().equals("#text") && //テキスト文字は無視
                            !harmony_note.getNodeName().equals("#comment") && //コメント文字は無視
                            !harmony_note.getNodeName().equals("barline") && //バーラインは無視
                            !harmony_note.getNodeName().equals("jumpmark") ){ //ジャンプマークは無視
                            String bcode = ((Element) harmonies.item(m)).getAttribute("_b-code");
                            String next_code = ((Element) harmonies.item(m)).getAttribute("next-code");
                            ((Element) harmonies.item(m)).getAttribute("_b-code0");
                            total_measure_code += bcode.length() + next_code.length();
                        }
                    }
                    //b_code_total_lengthに加えるとpage_wwを越え、行に既に小節があるなら、
                    if ((b_code_total_length + total_measure_code) > page_ww  && total_measure != 0){
                        //このharmony-groupの位置に<CR>を挿入し、
                        Node CR = Doc.createElement("CR");
                        ((Element) CR).setAttribute("_b-code", "80");
                        section_harmonies.item(j).insertBefore(CR, measures.item(l));
                        //<blank>を挿入する。blank_length分だけ0を_b-code属性の値に格納
                        Node blank = Doc.createElement("blank");
                        String blank_code = "";
                        for (int n = 0; n < blank_length; n++){
                            blank_code += "0";
                        }
                        ((Element) blank).setAttribute("_b-code", blank_code);
                        section_harmonies.item(j).insertBefore(blank, measures.item(l));
                        //b_code_total_lengthをblank_lengthに変更し、
                        b_code_total_length = blank_length;
                        //行の小節数を戻す
                        total_measure = 0;
                        //この小節を次の行で再計算する
                        l--;
                    }else //1小節だけでpage_wwを越える場合は、子要素毎に改行を挿入する
                    if ((b_code_total_length + total_measure_code) > page_ww  && total_measure == 0){
                        int child_cc = 0;
                        int num_harmony_child = harmonies.getLength();
                        //挿入で子要素のNodeListが変わるため、先に配列にコピーしておく
                        Node[] harmony_child = new Node[num_harmony_child];
                        for (int m = 0; m < num_harmony_child; m++){
                            harmony_child[m] = harmonies.item(m);
                        }
                        for (int m = 0; m < num_harmony_child; m++){
                            Node harmony_note = harmony_child[m];
                            if (!harmony_note.getNodeName().equals("#text") && //テキスト文字は無視
                                !harmony_note.getNodeName().equals("#comment") && //コメント文字は無視
                                !harmony_note.getNodeName().equals("barline")){  //バーラインは無視
                                child_cc++;
                                String bcode = ((Element) harmony_child[m]).getAttribute("_b-code");
                                String next_code = ((Element) harmony_child[m]).getAttribute("next-code");
                                if ((b_code_total_length + bcode.length() + next_code.length()) > page_ww){
                                    // The CR is placed before the child, and the child then starts
                                    // the new line, indented by blank_length. The first child
                                    // already starts the line and gets none.
                                    if (child_cc != 1){
                                        //この子要素の位置に<CR>を挿入し、
                                        Node CR = Doc.createElement("CR");
                                        ((Element) CR).setAttribute("_b-code", "80");
                                        measures.item(l).insertBefore(CR, harmony_child[m]);
                                        //<CR>の前に<fifth-point>を挿入
                                        Node fifth_point = Doc.createElement("fifth-point");
                                        ((Element) fifth_point).setAttribute("_b-code", "02");
                                        // Inserted before the CR, giving the order fifth-point,
                                        // CR, blank, child.
                                        measures.item(l).insertBefore(fifth_point, CR);
                                        //<blank>を挿入する。blank_length分だけ0を_b-code属性の値に格納
                                        Node blank = Doc.createElement("blank");
                                        String blank_code = "";
                                        for (int n = 0; n < blank_length; n++){
                                            blank_code += "0";
                                        }
                                        ((Element) blank).setAttribute("_b-code", blank_code);
                                        measures.item(l).insertBefore(blank, harmony_child[m]);
                                    }
                                    //b_code_total_lengthを新しい行の長さに変更
                                    b_code_total_length = blank_length + bcode.length() + next_code.length();
                                }else{
                                    b_code_total_length += bcode.length() + next_code.length();
                                }
                            }
                        }
                   }else{
                        b_code_total_length += total_measure_code;
                        total_measure++;
                   }
                }
            }
        }catch (Exception e) {//予期せぬエラー
            ppw.println("W0000001　第"+i_part+"パート　"+i_measure+"小節で予期せぬエラーが発生しました[33] ");
            SystemCode.ExecCode = 1; //エラー発生を記録
        }
    }

    //noteの<prefix>要素の有無とmodeに応じて、CR()で<CR>要素を挿入する位置を決める
    void addCRPrefix(Document doc, Node note, int CR_blank, int mode){
        // Chooses where a break from checkCodeLine goes for a note, and every such break gets a
        // fifth-point. Mode 0 keeps the prefix's leading word-full elements on the old row and
        // breaks before its first other child, or at the prefix's end when all are word-full. Mode
        // 1 keeps the whole prefix on the old row. Without a prefix the break goes before the
        // note.
        try{
            // The note after the break gets its octave code again.
            octave_flag = true;

            if (mode == 0){
                //note要素の下のprefix要素を取得
                NodeList prefix = ((Element) note).getElementsByTagName("prefix");
                if (prefix.getLength() >= 1){
                    //prefix要素の子要素のうち、最初のword-full以外の要素を探す
                    NodeList prefix_child = ((Element) prefix.item(0)).getChildNodes();
                    Node next_node = null;
                    for (int ii = 0; ii < prefix_child.getLength(); ii++){
                        if (!prefix_child.item(ii).getNodeName().equals("#text") && //テキスト文字は無視
                            !prefix_child.item(ii).getNodeName().equals("#comment") &&//コメント文字は無視
                            !prefix_child.item(ii).getNodeName().equals("word-full")){ //word-full要素も無視
                            next_node = prefix_child.item(ii); //CR()挿入先を見つけた
                            break;
                        }
                    }
                    if (next_node == null){//挿入先が無ければ、<prefix>要素を対象にする
                        CR(doc, prefix.item(0), true, CR_blank, 1);
                    }else{//そうでなければ、見つけた子要素を対象にする
                        CR(doc, next_node, true, CR_blank, 0);
                    }
                }else{//prefix要素が無い場合は、note要素を対象にする
                    CR(doc, note, true, CR_blank, 0);
                }
           }else{
                NodeList prefix = ((Element) note).getElementsByTagName("prefix");
                if (prefix.getLength() < 1){//<prefix>要素がない場合は、note要素を対象にする
                    CR(doc, note, true, CR_blank, 0);
                }else{//<prefix>要素がある場合は、その<prefix>要素を対象にする
                    CR(doc, prefix.item(0), true, CR_blank, 1);
                }
            }
        }catch (Exception e) {//予期せぬエラー
            ppw.println("W0000001　第"+i_part+"パート　"+i_measure+"小節で予期せぬエラーが発生しました[34] ");
            SystemCode.ExecCode = 1; //エラー発生を記録
        }
    }
    //word-full要素の_b-codeにpage_wwを越える位置で改行を入れ、最後の行の長さを返す。
    //lengthは引数で受け取り、前から足していく。
    int addCRWordFull(Node wordfull, int melody_length, int CR_blank){
        // Words are measured from melody_length. One that overflows starts a new row after "80".
        // One longer than a row is cut into pieces of page_ww - 2 - CR_blank characters, each but
        // the last followed by "4480" and CR_blank "0" characters. Example: page_ww 64, CR_blank
        // 10 and a 120-character word give (119 / 52) + 1 = 3 pieces of 52, 52 and 16, and 26 is
        // returned. Returns -1 on error.
        try {
            String[] wordfull_buff = new String[100];//word-full要素の_b-codeを分割して格納する

            //_b-codeを"00"で区切って分割
            String wordfull0_code = ((Element) wordfull).getAttribute("_b-code");
            int num_wordfull_buff = cutCode(wordfull0_code, "00", wordfull_buff);

            int length = melody_length;
            //<word-full>要素の新しい_b-code
            String wordfull1_code = "";
            for (int ii = 0; ii < num_wordfull_buff; ii++){
                //lengthにwordfull_buff[ii]を足すとpage_wwを超える場合、改行する
                if ((length + wordfull_buff[ii].length()) > page_ww ){
                    // "80" is added only when something precedes on the old row.
                    if (wordfull1_code.length() != 0){wordfull1_code += "80";}
                    //1行に収まらない場合の分割数
                    int num_cut_word = ((wordfull_buff[ii].length()-1)/(page_ww-2-CR_blank))+1;
                    if (num_cut_word == 1){
                        length = CR_blank + wordfull_buff[ii].length();
                    }else{
                        String[] code_buff = new String[num_cut_word];
                        for (int l = 0; l < num_cut_word; l++){
                            //切断する範囲のstartとendを決定
                            int i_start = l*(page_ww - 2 - CR_blank);
                            int i_end = (l+1)*(page_ww - 2 - CR_blank);
                            if (l == num_cut_word-1){i_end = wordfull_buff[ii].length();}
                            //切断を実行
                            code_buff[l] = wordfull_buff[ii].substring(i_start,i_end);
                            //最後の切断文字列でなければ、改行のコードと行頭の空白を付ける
                            if (l < num_cut_word-1){
                                code_buff[l] = code_buff[l] + "4480";
                                for (int ll = 0; ll < CR_blank; ll++){
                                    code_buff[l] = code_buff[l] + "0";
                                }
                            }
                        }
                        length = CR_blank + code_buff[num_cut_word-1].length();
                        //分割後のコードをつなぎ直す
                        wordfull_buff[ii] = "";
                        for (int l = 0; l < num_cut_word; l++){wordfull_buff[ii] += code_buff[l];}
                    }
                    wordfull1_code += wordfull_buff[ii];
                }else{
                    //page_wwを超えない場合、区切りの"00"と合わせてlengthに加える。
                    length += wordfull_buff[ii].length() + 2;
                    // Each fitting word, the first included, is written with "00" in front and
                    // counted with it.
                    wordfull1_code += "00" + wordfull_buff[ii];
                }
            }
            //新しいコードを_b-code属性に上書きする。
            ((Element) wordfull).setAttribute("_b-code", wordfull1_code);
            return length;
        }catch (Exception e) {//予期せぬエラー
            ppw.println("W0000001　第"+i_part+"パート　"+i_measure+"小節で予期せぬエラーが発生しました[35] ");
            SystemCode.ExecCode = 1; //エラー発生を記録
            return -1;
        }
    }

    // checkCodeLine: breaks the line whenever the next chunk of code would not fit on the
    // current line. Overflows at the start of a beat, inside a split beat and elsewhere are
    // handled separately.
    // Returns the index the caller continues from, or -1 on error.
    int checkCodeLine(Document Doc, Node now_node, int num, int mt_time,
            boolean beat_first_node, int beat_first_node_i, int note_code_buff[],
            int wordfull_code[], Node melody_child[], int preCNum, int grace_length[], String tiefollow) {
        try {
            // Overflow test: row position, pending code and next-code length against page_ww less
            // the reserve. Example: page_ww 64, position 50, code 10, next-code 4 and reserve 2
            // give 64 > 62, so a break is needed.
            if ((melody_length + code_length + mt_time) > (page_ww - preCNum)) {
                // Grace notes at the start of a beat: break the line before the current node
                if ((grace_length[0] > 0) && ((beat_count == 0) && (unit1_tmp == 1)) && beat_first_node) {
                    CR(Doc, now_node, true, CR_blank, 0);
                    // The new row holds the indent and the current node. Returning num - 1 makes
                    // the caller's i + 1 land on this node again.
                    melody_length = CR_blank + note_code_buff[0] + note_code_buff[1]
                            + note_code_buff[2] + note_code_buff[3];
                    code_length = 0;
                    num--;
                    octave_flag = true;
                    beat_duration = 0;
                    grace_length[0] = 0;
                    return (num);
                }
                // Overflow at the first note of a beat
                if ((beat_count == 0) && ((unit1_tmp == 1) && beat_first_node)) {
                    // Nothing is on this row and no smaller unit is left, so the break goes inside
                    // the note. If the word-full prefixes alone overflow, those too long for any
                    // row are wrapped inside their code. The note is then measured again, and a
                    // break follows the word-fulls when the rest still overflows.
                    if ((melody_length + note_code_buff[0]) > page_ww) {
                        NodeList wordfull;
                        int note_length;
                        wordfull = ((Element) now_node).getElementsByTagName("word-full");
                        for (int i = 0; i < wordfull.getLength(); i++) {
                            Element tmp_element = (Element) wordfull.item(i);
                            String code = tmp_element.getAttribute("_b-code");
                            if ((melody_length + code.length()) > page_ww) {
                                if ((code.length() + CR_blank) > page_ww) {
                                    melody_length = addCRWordFull(wordfull.item(i), melody_length, CR_blank);
                                }

                            }
                        }
                        octave_flag = true;
                        note_length = 0;
                        if (now_node.getNodeName().equals("note")) {
                            // Measuring again refreshes note_code_buff and adds the octave code,
                            // since octave_flag is set.
                            note_length = getNoteCode(now_node, note_code_buff, wordfull_code);
                        } else if (now_node.getNodeName().equals("chord")) {
                            note_length = getChordCode(now_node, note_code_buff, wordfull_code);
                        }
                        String nextcode = ((Element) now_node).getAttribute("next-code");
                        melody_length = melody_length + note_code_buff[1] + note_code_buff[2]
                                + note_code_buff[3] + nextcode.length();
                        if ((melody_length) > (page_ww - 2)) {
                            addCRPrefix(Doc, now_node, CR_blank, 0);

                            melody_length = CR_blank + note_code_buff[1] + note_code_buff[2]
                                    + note_code_buff[3] + nextcode.length();
                        }
                        code_length = 0;
                    } else if ((melody_length + note_code_buff[0] + note_code_buff[1]) <= (page_ww - 2)) {

                        // The whole prefix fits: break after it, so the new row holds note body,
                        // suffix and next-code.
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
                        // Only the word-full part of the prefix fits: break after it, so the other
                        // prefix codes start the new row.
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
                    // The caller resumes after the beat's first node.
                    return (beat_first_node_i);
                }
                break_note_flag = false;
                // Split beat: retry the beat with the next subdivision unit
                if ((unit1_tmp != 1) && (beat_count == 0)) {
                    // Narrows the unit from unit1 to unit2 to 1, straight to 1 when unit2 is 1.
                    // Example: 6/8 with divisions 4 tries 6, then 2, then 1.
                    if (unit1_tmp != 1) {
                        if (unit1_tmp != unit2) {
                            unit1_tmp = unit2;
                        } else {
                            unit1_tmp = 1;
                        }
                    }
                    // Rewinds to just before the beat's first node and restores beat_duration from
                    // the _d-start of the beat's first node. At index 0 it returns -1 and starts
                    // from zero.
                    if (beat_first_node_i != 0) {
                        num = beat_first_node_i - 1;
                        beat_duration = Integer.parseInt(((Element) melody_child[beat_first_node_i]).getAttribute("_d-start"));
                    } else {
                        beat_duration = 0;
                        num = -1;
                    }
                    code_length = 0;
                    grace_length[0] = 0;
                    return (num);
                }
                unit1_tmp = unit1;
                // Breaks before the measure element, the melody's parent, so the whole measure
                // moves down; no fifth-point is added.
                if (measure_CR_flag) {
                    // Break the line at the measure
                    CR(Doc, now_node.getParentNode().getParentNode(), false, CR_blank, 0);
                    octave_flag = true;
                    // The node that starts the new row loses its leading separator codes.
                    if (melody_child[beat_first_node_i].getNodeName().equals("note")) {
                        melody_child[beat_first_node_i] = chkCR5thPointNote(melody_child[beat_first_node_i]);
                    } else if (melody_child[beat_first_node_i].getNodeName().equals("chord")) {
                        melody_child[beat_first_node_i] = chkCR5thPointChord(melody_child[beat_first_node_i]);
                    } else if (melody_child[beat_first_node_i].getNodeName().equals("clef")) {
                        melody_child[beat_first_node_i] = chkCR5thPointClef(melody_child[beat_first_node_i]);
                    }
                    // The caller's i + 1 restarts at the beat's first node.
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
                        } else if (melody_child[beat_first_node_i].getNodeName().equals("clef")) {
                            melody_child[beat_first_node_i] = chkCR5thPointClef(melody_child[beat_first_node_i]);
                        }
                    } else {
                        CR(Doc, melody_child[beat_first_node_i], true, CR_blank, 0);
                        if (melody_child[beat_first_node_i].getNodeName().equals("note")) {
                            melody_child[beat_first_node_i] = chkCR5thPointNote(melody_child[beat_first_node_i]);
                        } else if (melody_child[beat_first_node_i].getNodeName().equals("chord")) {
                            melody_child[beat_first_node_i] = chkCR5thPointChord(melody_child[beat_first_node_i]);
                        } else if (melody_child[beat_first_node_i].getNodeName().equals("clef")) {
                            melody_child[beat_first_node_i] = chkCR5thPointClef(melody_child[beat_first_node_i]);
                        }
                    }
                    octave_flag = true;
                    num = beat_first_node_i - 1;
                    code_length = 0;
                }
                // The new row starts at the indent, and the beat is measured again from the
                // "_d-start" of its first node.
                melody_length = CR_blank;
                beat_duration = Integer.parseInt(((Element) melody_child[beat_first_node_i]).getAttribute("_d-start"));
                beat_count = 0;
                measure_CR_flag = false;
                fifth_point = false;
            } else {
                System.out.println("step7");
                // The chunk fits: commit it to the row, advance the beat and count it.
                melody_length = melody_length + code_length + mt_time;
                measure_CR_flag = false;
                // Records that the chunk ended with a next-code, unless tiefollow is "pre"; the
                // next beat break then leaves out its fifth-point.
                if (mt_time > 0) {
                    if (tiefollow.equals("pre")) {
                        fifth_point = false;
                    } else {
                        fifth_point = true;
                    }
                } else {
                    fifth_point = false;
                }
                code_length = 0;
                beat_duration = beat_duration + note_duration;
                note_duration = 0;
                beat_count++;
            }
            // The held grace length is always cleared before returning.
            grace_length[0] = 0;
            return (num);

        } catch (Exception e) {
            ppw.println("W0000001　第" + i_part + "パート　" + i_measure + "小節で予期せぬエラーが発生しました[36] ");
            SystemCode.ExecCode = 1;
            return (-1);
        }
    }
}
