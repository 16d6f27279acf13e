package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class SecondStep {

    public static int time_beats;
    public static int time_beattype;
    public static int measure_div;
    public static int unit0;
    public static int unit1;
    public static int unit2;
    public static int unit1_tmp;
    public static int note_duration;
    public static int beat_count = 0;
    private boolean fifth_point = false;
    private int CR_count = 0;
    private int CR_blank;
    private boolean beat_first_note = true;
    private int num_wordfull = 100;
    private int melody_length;
    private int code_length;
    private int page_ww;
    private boolean break_note_flag;
    private int beat_duration;
    private boolean getNextCode_wordfull = false;
    private static PrintWriter ppw;         //ログ出力ストリーム用（メンバ）
    private static String i_part;       //現在処理中の部ＩＤ
    private static String i_measure;    //現在処理中の小節数

    /**
     * The steps run in this order on the same Document. A step that fails logs a warning and sets
     * SystemCode.ExecCode to 1, but the later steps still run.
     */
    void analyse(Document Doc,exec_paramter para,PrintWriter pw){
        // Every step's catch block logs through ppw, so it must be set before any step runs.
        ppw = pw;
        // Cleared so that warnings from this run never show a part or measure from an earlier run.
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
    private boolean octave_flag;
    private boolean measure_CR_flag = true;
    /**
     * First adds an octave code to the first non-rest note-type of each hand. Then, for
     * multi-staff parts, sets each hand's _b-code from the code of the sub-part abbreviation of
     * its staff. Every score-part must have a staves/num element, or the method ends in the catch.
     */
    void addHandCode(Document Doc){
        i_part = "";
        i_measure = "";
        try{
        //各hand要素の最初の音符にオクターブコード追加
        NodeList hands = Doc.getElementsByTagName("hand");
        for(int i=0;i<hands.getLength();i++){
            i_part = SystemCode.getPartId(hands.item(i));
            NodeList notes = ((Element)hands.item(i)).getElementsByTagName("note-type");
            for(int j=0;j<notes.getLength();j++){
                // octave_flag must be true before addOctaveCode is called for the first note of a
                // hand.
                octave_flag = true;
                NodeList rests = ((Element)notes.item(j)).getElementsByTagName("rest");
                if(rests.getLength() == 0){
                    //音符の場合オクターブコード設定
                    addOctaveCode(notes.item(j));
                    // Only the first real note in each hand gets the octave code.
                    break;
                }
            }//音価ループ終わり
        }//hand要素ループ終わり
        i_part = "";
        //手コード決定
        //該当パートの何段譜かを調べる
        NodeList parts = Doc.getElementsByTagName("score-part");
        int score_part = parts.getLength();
        int stave_num = 0;
        int stave_num_max = 0;
        for(int i=0;i<parts.getLength();i++){
            NodeList staves = ((Element)parts.item(i)).getElementsByTagName("staves");
            NodeList nums = ((Element)staves.item(0)).getElementsByTagName("num");
            stave_num = Integer.parseInt(nums.item(0).getFirstChild().getNodeValue());
            if(stave_num > stave_num_max){
                stave_num_max = stave_num;
            }
        }
        // The hand step is skipped when no part has two or more staves.
        if(stave_num_max < 2) return;   //1部譜の場合は何もしない
        // Rows are indexed by score-part, columns by staff-1. Rows for single-staff parts stay "".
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
            // Sub-part j supplies the code for staff j+1.
            for(int j=0;j<subparts.getLength();j++){
                NodeList hand_staff = ((Element)subparts.item(j)).getElementsByTagName("sub-part-abbreviation");
                hand_code_buff[i][j] = ((Element)hand_staff.item(0)).getAttribute("_b-code");
            }
        }
        parts = Doc.getElementsByTagName("part");
        for(int j=0;j<parts.getLength();j++){
            String id = ((Element)parts.item(j)).getAttribute("id");
            //データの部とscore-partの部の対応を取る
            i_part = id;
            // If no score-part id matches, index 0 is used. If several match, the last one wins.
            int id_num = 0;
            for(int i=0;i<score_part;i++){
                if(part_id[i].equals(id)){
                    id_num = i; //part_idの部のインデックス番号
                }
            }
            hands = ((Element)parts.item(j)).getElementsByTagName("hand");
            for(int i=0;i<hands.getLength();i++){
                int staff = Integer.parseInt(((Element)hands.item(i)).getAttribute("_staff"));
                String hand_code = "";
                hand_code = hand_code_buff[id_num][staff-1];
                // An empty code means a single-staff part or a sub-part without a code; the hand
                // is left unchanged.
                if(hand_code.equals("")) continue;
                // The flag must be cleared before each call because it is read right after the
                // call.
                getNextCode_wordfull = false;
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
     * Gives each part a code. The part-abbreviation code is preferred, then the
     * sub-part-abbreviation code, each with "00" appended. Without either, the code is "4347" plus
     * the 1-based part number digit by digit through num_char, plus "4300". For example, the 12th
     * part gives "4347"+"10"+"30"+"4300" = "434710304300".
     */
    void addPartCode(Document Doc){
        //部ＩＤ作成に必要（数字１字ずつのコード）
        String num_char[] = new String[]{"23","10","30","11","13","12","31","33","32","21"};
        NodeList score_parts = Doc.getElementsByTagName("score-part");
        int num_score_parts = score_parts.getLength();
        String part_id[][] = new String[num_score_parts][2];
        // With one score-part, no part code is added at all.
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
            if(part_abbr.getLength() < 1 && sub_part_abbr.getLength() < 1){
                part_id[i][1] = "4347";
                for(int j=0;j<String.valueOf(i+1).length();j++){
                    part_id[i][1] = part_id[i][1] + num_char[Integer.parseInt(String.valueOf(i+1).substring(j, j+1))];
                }
                part_id[i][1] = part_id[i][1] + "4300";
            }else{
                String part_abbr_code = part_abbr.getLength() > 0 ? ((Element)part_abbr.item(0)).getAttribute("_b-code") : "";
                String sub_part_abbr_code = sub_part_abbr.getLength() > 0 ? ((Element)sub_part_abbr.item(0)).getAttribute("_b-code") : "";
                if(!part_abbr_code.equals("")){
                    part_id[i][1] = ((Element)part_abbr.item(0)).getAttribute("_b-code") + "00";
                    if(part_id[i][1].equals("00")) part_id[i][1] = "";
                }else{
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
        // A part whose id matches no score-part gets no code. With duplicate score-part ids, the
        // last match wins.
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
     * Inserts a print-header before the first movement-title. There must be at least one
     * movement-title, or the method ends in the catch. Codes are two-character units, and "80"
     * ends a line.
     */
    void mkTitle(Document Doc,exec_paramter para){
        String num_char[] = new String[]{"23","10","30","11","13","12","31","33","32","21"};
        int page_width = para.page_width;
        try{
        //タイトルの前にprint-headerを挿入
        NodeList titles = Doc.getElementsByTagName("movement-title");
        int num_titles = titles.getLength();
        Node titles_buff[] = new Node[num_titles];
        for(int i=0;i<num_titles;i++){
            titles_buff[i] = titles.item(i);
        }
        Node print_header = Doc.createElement("print-header");
        titles.item(0).getParentNode().insertBefore(print_header, titles.item(0));
        String print_header_code = "";
        // page_width-2 "00" pairs, then "471080". With page_width 32 that is 30 pairs.
        for(int i=0;i<(page_width*2)-4;i+=2){
            print_header_code = print_header_code + "00";
        }
        print_header_code = print_header_code + "471080";
        ((Element)print_header).setAttribute("_b-code",print_header_code);
        //タイトルテキストの処理（最初の空でないタイトルのみ）
        int num_blank;
        // Empty titles are skipped, and only the first non-empty title is rewritten.
        for(int i=0;i<num_titles;i++){
            String title_code = "";
            String title_code_org = ((Element)titles_buff[i]).getAttribute("_b-code");
            int title_code_length = title_code_org.length();
            if(title_code_length == 0) continue;
            if(title_code_length >= 2){
                if(title_code_org.substring(title_code_org.length()-2, title_code_org.length()).equals("80")){
                    title_code = title_code_org.substring(0, title_code_org.length()-2);
                }
                //"80"を除いた改行の切れ目まで分けて格納
                    int cr_count = 1;
                    // "80" is only recognised on two-character boundaries.
                    for(int j=0;j<title_code.length();j+=2){
                        if(title_code_org.substring(j, j+2).equals("80"))cr_count++;
                    }
                    String[] title_org_buff = new String[cr_count];
                    int c_start = 0, c_end = 0, cc = 0;
                    for(int j = 0; j < title_code.length(); j+=2){
                        if(title_code.substring(j, j+2).equals("80")){
                            c_end = j;
                            title_org_buff[cc] = title_code.substring(c_start, c_end);
                            cc++;
                            c_start = c_end+2;
                        }
                    }
                    // Whatever follows the last "80" becomes the final line.
                    title_org_buff[cc] = title_code.substring(c_start, title_code.length());
                //行ごとに先頭へ空白を付けて位置を揃える

                    String new_title_code_sum = "";
                    for(int l=0;l<cr_count;l++){
                        String new_title_code = "";
                        num_blank = 0;
                        // Sized to the whole title so the word split can never need more slots.
                        String[] title_buff = new String[title_code.length()];//切り出し前
                        String[] title_buff2 = new String[title_code.length()];//切り出し後
                        for(int j=0;j<title_code.length();j++){
                            title_buff[j] = "";
                            title_buff2[j] = "";
                        }
                        if(title_code.length() > page_width){
                            cutCode(title_org_buff[l],"00",title_buff);        //'00'でくぎる→ワンワードになる
                            // The title is split into words on "00" and rewrapped to page_width*2
                            // characters per line.
                            cutCode2(title_buff,title_buff2,page_width*2);  //ページ幅ごとに分け、長い語は44で分ける
                            for(int j=0;j<title_code.length();j++){
                                if(title_buff2[j].length() != 0){
                                    // Centres the line by giving it half of the free words as
                                    // leading "00" pairs. For example, page_width 32 and a
                                    // 20-character line give 22 free words, so 11 pairs.
                                    num_blank = page_width-(title_buff2[j].length()/2);
                                    for(int n=0;n<num_blank/2;n++){
                                        new_title_code = new_title_code + "00";//先頭の空白
                                    }
                                    new_title_code = new_title_code + title_buff2[j];
                                    new_title_code = new_title_code + "80";
                                }
                            }
                        }else{
                            num_blank = page_width-(title_code.length()/2);
                            for(int n=0;n<num_blank/2;n++){
                                new_title_code = new_title_code + "00";//先頭の空白
                            }
                            new_title_code = new_title_code + title_code;
                        }
                        new_title_code_sum = new_title_code_sum + new_title_code;
                    }
                    ((Element)titles_buff[i]).setAttribute("_b-code",new_title_code_sum);
            }//title != "" if-文
            break;
        }//タイトルループ
        }catch(Exception e){
            ppw.println("W0000011 タイトル名または作曲者等の処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
        }
        return;
    }

    /**
     * Two passes. The first pass finds the widest creator line in characters, capped at
     * page_width*2. The second pass indents every line of every creator by the same blank1, so all
     * creators share one left edge.
     */
    void mkCreators(Document Doc,exec_paramter para){
        String num_char[] = new String[]{"23","10","30","11","13","12","31","33","32","21"};
        int page_width = para.page_width;
        try{
        NodeList creators = Doc.getElementsByTagName("creator");
        int num_creators = creators.getLength();
        int blank1 = 0;
        int blank2 = 0;
        int max_creator_length = 0;
        for(int i=0;i<num_creators;i++){
            String creator = ((Element)creators.item(i)).getAttribute("_b-code");
            if(creator.length() >= 2 && creator.substring(creator.length()-2, creator.length()).equals("80"))
                creator = creator.substring(0, creator.length()-2);
            int creator_length = creator.length();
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
            //行ごとの最大長を求める

            for(int l=0;l<cr_count;l++){
                if(creator_org_buff[l].length() > page_width*2){
                //creator_lengthではなく、creator_org_buff〔l〕で判定すること
                creator_length = creator_org_buff[l].length();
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
                    // Drops trailing words until the line fits in page_width*2 characters. The
                    // remaining length becomes this line's width.
                    for(int n=creator_length-1;n>0;n--){
                        if(creator_buff[n].length() != 0){
                            creator_length = creator_length-creator_buff[n].length()-2;
                            if(creator_length <= page_width*2) break;
                        }
                    }
                if(max_length > max_creator_length) max_creator_length = max_length;
            }//end if
            if(creator_length > max_creator_length) max_creator_length = creator_length;
            }//end l loop
        }//end i loop

        // If no creator has any text, nothing is rewritten.
        if(max_creator_length == 0) return; //作詞・作曲がない場合は処理しない
        if(max_creator_length > page_width*2) max_creator_length = page_width*2;
        // blank1 counts "00" pairs. For example, page_width 32 and a widest line of 40 characters
        // give 32-20 = 12 pairs.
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
                // These are the characters left after the indent. With page_width 32 and blank1 12
                // that is 40.
                int page_size = (page_width-blank1)*2;
                int page_size_buff = 0;
                for(int n=0;n<jj;n++){
                    // Lines after the first reserve 4 more characters, matching the extra 2-pair
                    // indent they get below.
                    if(n != 0) page_size_buff = 4;
                    if(creator_buff1[n].length() != 0){
                        if(creator_buff1[n].length() > page_size - page_size_buff){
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
                                page_size_buff = 4;
                                i_start = i_start + (page_size - 2) - page_size_buff;
                                i_end = i_end + (page_size - 2) - page_size_buff;
                                if(i_start > creator_buff1[n].length()) break;
                                if(i_end > creator_buff1[n].length()) i_end = creator_buff1[n].length();
                                num_cut++;
                            }
                        }else{
                            int new_code_length = creator_buff2[num_cut].length();
                            page_size_buff = 0;
                            if(num_cut != 0) page_size_buff = 4;
                            // The +2 makes room for the "00" word separator.
                            if((new_code_length + creator_buff1[n].length() + 2) > page_size - page_size_buff){
                                num_cut++;
                                creator_buff2[num_cut] = creator_buff1[n];
                            }else{
                                if(n != 0)creator_buff2[num_cut] = creator_buff2[num_cut] + "00";
                                creator_buff2[num_cut] = creator_buff2[num_cut] + creator_buff1[n];
                            }
                        }
                    }
                }
                for(int j=0;j<blank1;j++){
                    creator_buff = creator_buff + "00";//先頭の空白
                }
                blank2 = blank1;
                for(int n=0;n<=num_cut;n++){
                    if(n != 0){ //二行目以上は２文字分追加下げる
                        // Wrapped continuation lines are indented 2 pairs deeper than the first
                        // line.
                        for(int j=0;j<blank1+2;j++){
                            creator_buff = creator_buff + "00";
                        }
                    }
                    creator_buff = creator_buff + creator_buff2[n];
                    creator_buff = creator_buff + "80";
                }
                }else{
                    blank2 = blank1;
                    // Later "80"-separated lines of the same creator are also indented 2 pairs
                    // deeper.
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
     * Wraps the words in buff_b into lines of at most size characters in buff_a, joining words
     * with "00". A word longer than size is cut into pieces of size-2 characters, and every piece
     * but the last gets "44" appended. For example, with size 10 a 20-character word becomes
     * 8+"44", 8+"44", then 4. buff_a needs a slot for every output line.
     */
    void cutCode2(String[] buff_b,String[] buff_a,int size){
        int jj = buff_b.length;
        int num_cut = 0;
        buff_a[num_cut] = "";
        for(int n=0;n<jj;n++){
            if(buff_b[n].length() != 0){
                if(buff_b[n].length() > size){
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
                        if(i_start > buff_b[n].length()) break;
                        if(i_end > buff_b[n].length()) i_end = buff_b[n].length();
                        num_cut++;
                    }
                }else{
                    int new_code_length = buff_a[num_cut].length();
                    // The +2 makes room for the "00" that joins this word to the line; if the word
                    // doesn't fit, it starts a new line.
                    if((new_code_length + buff_b[n].length() + 2) > size){
                        num_cut++;
                        buff_a[num_cut] = buff_b[n];
                    }else{
                        // Only the very first word has no "00" in front of it.
                        if(n != 0)buff_a[num_cut] = buff_a[num_cut] + "00";
                        buff_a[num_cut] = buff_a[num_cut] + buff_b[n];
                    }
                }
            }
        }
    }
}
