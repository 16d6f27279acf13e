package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Builds lyric and harmony sections in a score document and inserts CR/blank markers where a line
// runs past the page width.
public class SecondStep extends Object{

    //変数の初期化（ここから）
    private boolean fifth_point = false; //段前状態か否か
    private static PrintWriter ppw; //エラー出力
    /**
     * These are static, so an error message reports the part and measure last recorded by any
     * instance or method.
     */
    private static String i_part; //エラー小節存在パートid属性
    private static String i_measure; //エラー小節存在小節number属性
    private int num_wordfull = 100; //歌詞コード格納数の最大値
    private int page_ww; //１行に入る最大文字数
    private boolean octave_flag;//8va表記用
    //変数の初期化（ここまで）

    /*-----------------------------------------------*/
    /* mk_measure_lyric関係の処理　                  */
    /*-----------------------------------------------*/
    //小節中の歌詞をまとめて<section-lyric>〜</section-lyric>にする
    // block毎の処理
    void mkMeasureLyric(Document Doc){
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
                                // max_lyric_num starts at 1, so at least one section-lyric is
                                // built even when every number is 1 or below.
                                int lyric_num = Integer.parseInt(((Element)lyrics.item(k)).getAttribute("number"));
                                if (lyric_num > max_lyric_num) max_lyric_num = lyric_num;
                            }
                            //number属性の最大値の数だけ<section-lyric>を作る
                            Node[] section_lyrics = new Node[max_lyric_num];
                            // Sections are numbered 1 to max_lyric_num with no gaps, including
                            // numbers no lyric uses.
                            for (int k=1; k <= max_lyric_num; k++){
                                Node section_lyric = Doc.createElement("section-lyric");
                                section_lyrics[k-1] = section_lyric;
                                ((Element)section_lyric).setAttribute("number", String.valueOf(k));//番号をnumber属性に設定
                                ((Element)section_lyric).setAttribute("_b-code", "0660");
                            }
                            //hand要素に_b-code属性がなければ0440を設定する
                            String b_code = ((Element) hands.item(jj)).getAttribute("_b-code");
                            // getAttribute returns "" for a missing attribute, so an existing
                            // _b-code, even an unusual one, is kept.
                            if ("".equals(b_code)){
                                ((Element) hands.item(jj)).setAttribute("_b-code", "0440");
                            }

                            //小節毎に<section-lyric>の下に<measure-lyric>を作る。小節内の各<lyric>が同じ小節番号をもつ<section-lyric>の下の<measure-lyric>の下に入るようにする。
                            NodeList measures = ((Element) hands.item(jj)).getElementsByTagName("measure");
                            // The second index is the position l of the measure in this hand, not
                            // its number attribute.
                            Node lyricSectionMeasure[][] = new Node[max_lyric_num][measures.getLength()];//[<section-lyric>の番号][小節]=<measure-lyric>
                            for (int l = 0; l < measures.getLength(); l++){
                                String measure_num = ((Element) measures.item(l)).getAttribute("number");//小節番号はnumber属性の値
                                i_measure = measure_num; //エラー小節特定用の変数に記録しておく
                                // Every section-lyric receives one measure-lyric per measure,
                                // including measures with no lyric. All sections therefore hold
                                // the same sequence of measure numbers.
                                for (int kk=0; kk < max_lyric_num; kk++){//各<section-lyric>の下に同じ小節番号をnumber属性の値に持つ<measure-lyric>を作る
                                    Node measure_lyric = Doc.createElement("measure-lyric");
                                    ((Element)measure_lyric).setAttribute("number", measure_num);//小節番号はnumber属性に格納
                                    section_lyrics[kk].appendChild(measure_lyric);//対応する<section-lyric>に追加
                                    lyricSectionMeasure[kk][l] = measure_lyric;//[<section-lyric>の番号][小節]=<measure-lyric>を記録
                                }
                                //各<lyric>の番号を調べ、先に作った対応する<measure-lyric>に<lyric>を入れる
                                //移した<lyric>はm_lyricsから外れるので、mは進めない
                                NodeList m_lyrics = ((Element) measures.item(l)).getElementsByTagName("lyric");
                                // The update "m--, m++" leaves m at 0 on every pass. Each
                                // appendChild moves item 0 out of this measure, and the live
                                // NodeList shrinks with it, so the loop ends once the measure
                                // holds no lyric.
                                for (int m=0; m < m_lyrics.getLength() ; m--, m++){
                                    Node m_lyric = m_lyrics.item(m);
                                    int m_lyric_num = Integer.parseInt(((Element)m_lyric).getAttribute("number"));
                                    // The index is the lyric number minus 1, so a number must lie
                                    // between 1 and max_lyric_num. A number of 0 or below, or one
                                    // that is not an integer, throws, and the catch below ends the
                                    // whole method.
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
                                    // Inserting before the next hand keeps each section-lyric
                                    // right after its own hand. The hands list holds only hand
                                    // elements, so the insert does not shift jj.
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
            // An exception stops the remaining blocks and parts too. The [30] to [35] tags tell
            // apart which method logged the message.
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
                                    harmony_groups.item(0).appendChild(barline);
                                    section_harmony.appendChild(harmony_groups.item(m));
                                }
                            }
                            //最後に<section-harmony>を<part>の下で<hand>の直後に挿入する。
                            if (k == hands.getLength()-1){
                                // Like mkMeasureLyric, this inserts right after the current hand.
                                // The last hand's section is appended at the end of the part.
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
        try{
            NodeList section_lyrics = ((Element) part).getElementsByTagName("section-lyric");
            for (int j = 0; j <section_lyrics.getLength(); j++){
                //section-lyricの_b-code属性を取得
                String section_lyric_code = ((Element) section_lyrics.item(j)).getAttribute("_b-code");
                String section_lyric_newcode = "";
                // Example: block_code_length 2, part_code_length 3 and code "0660" give "00000" +
                // "0660", length 9. That length becomes blank_length, the indent of every wrapped
                // line.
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
                        // The measure-lyric list comes from getElementsByTagName on the section.
                        // Inserting CR and blank does not change it, so index l still names the
                        // same measure.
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
                        for (int m = 0; m < texts.getLength(); m++){
                            String bcode = ((Element) texts.item(m)).getAttribute("_b-code");
                            String next_code = ((Element) texts.item(m)).getAttribute("next-code");
                            if ((b_code_total_length + bcode.length() + next_code.length()) > page_ww){
                                // No break goes before the first text, because it already starts
                                // the current line. Only the running length is reset.
                                if (m != 0){
                                    //このtext要素の親の位置に<CR>を挿入し、
                                    Node CR = Doc.createElement("CR");
                                    ((Element) CR).setAttribute("_b-code", "80");
                                    // CR and blank go in front of the text's parent. That parent
                                    // must be a direct child of this measure-lyric, or
                                    // insertBefore throws and the catch ends the method.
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
        try{
            NodeList section_harmonies = ((Element) part).getElementsByTagName("section-harmony");
            for (int j = 0; j <section_harmonies.getLength(); j++){
                //section-harmonyの_b-code属性を取得
                String section_harmony_code = ((Element) section_harmonies.item(j)).getAttribute("_b-code");
                String section_harmony_newcode = "";
                // Same zero prefix as in addLyrics. Its total length is the indent for wrapped
                // harmony lines.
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
                            // Any child node other than #text, #comment, barline or jumpmark is
                            // cast to Element. Another node type throws, and the catch ends the
                            // method.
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
                                    // the new line, indented by blank_length.
                                    if (child_cc != 0){
                                        //この子要素の位置に<CR>を挿入し、
                                        Node CR = Doc.createElement("CR");
                                        ((Element) CR).setAttribute("_b-code", "80");
                                        measures.item(l).insertBefore(CR, harmony_child[m]);
                                        //<CR>の前に<fifth-point>を挿入
                                        Node fifth_point = Doc.createElement("fifth-point");
                                        ((Element) fifth_point).setAttribute("_b-code", "02");
                                        // The order in the measure becomes fifth-point, CR, blank,
                                        // then the child that starts the new line.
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
        try{
            // The flag is set to true on every call, before the prefix search.
            octave_flag = true;
            int[] note_code_buff = new int[4];
            int[] wordfull_code = new int[num_wordfull];

            // In mode 0 the target is the first prefix child that is not text, a comment or
            // word-full, with flag 0. The prefix itself, with flag 1, is used only when no such
            // child exists.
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
                // In other modes the first prefix found, searching all descendants of the note, is
                // always the target.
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
        try {
            String[] wordfull_buff = new String[100];//word-full要素の_b-codeを分割して格納する

            //_b-codeを"00"で区切って分割
            String wordfull0_code = ((Element) wordfull).getAttribute("_b-code");
            // cutCode fills wordfull_buff, which has room for 100 pieces, and returns how many it
            // filled.
            int num_wordfull_buff = cutCode(wordfull0_code, "00", wordfull_buff);

            int length = melody_length;
            //<word-full>要素の新しい_b-code
            String wordfull1_code = "";
            for (int ii = 0; ii < num_wordfull_buff; ii++){
                //lengthにwordfull_buff[ii]を足すとpage_wwを超える場合、改行する
                if ((length + wordfull_buff[ii].length()) > page_ww ){
                    // A break replaces the "00" separator with "80". No "80" goes before the first
                    // piece, because nothing precedes it on that line.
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
                                // Every piece except the last gets "4480" and then CR_blank zeros.
                                // The next piece therefore begins after a break and a row of blank
                                // codes.
                                code_buff[l] = code_buff[l] + "4480";
                                for (int ll = 0; ll < CR_blank; ll++){
                                    code_buff[l] = code_buff[l] + "0";
                                }
                            }
                        }
                        // The returned line length counts only the indent and the last piece.
                        // Example: CR_blank 6 and last piece length 2 give 8.
                        length = CR_blank + code_buff[num_cut_word-1].length();
                        //分割後のコードをつなぎ直す
                        wordfull_buff[ii] = "";
                        for (int l = 0; l < num_cut_word; l++){wordfull_buff[ii] += code_buff[l];}
                    }
                    wordfull1_code += wordfull_buff[ii];
                }else{
                    //page_wwを超えない場合、区切りの"00"と合わせてlengthに加える。
                    length += wordfull_buff[ii].length() + 2;
                    wordfull1_code += "00" + wordfull_buff[ii];
                }
            }
            //新しいコードを_b-code属性に上書きする。
            ((Element) wordfull).setAttribute("_b-code", wordfull1_code);
            return length;
        }catch (Exception e) {//予期せぬエラー
            ppw.println("W0000001　第"+i_part+"パート　"+i_measure+"小節で予期せぬエラーが発生しました[35] ");
            SystemCode.ExecCode = 1; //エラー発生を記録
            // -1 marks failure, after the message has been written and ExecCode set. The word-full
            // _b-code is left unchanged in that case.
            return -1;
        }
    }
}
