package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class SecondStep
{
 	/**
 	 * These are static and shared: getUnitLength reads time_beats, time_beattype and measure_div
 	 * and writes unit0 to unit2 for every instance.
 	 */
 	public static int time_beats;
 	public static int time_beattype;
 	public static int measure_div;
 	public static int unit0;
 	public static int unit1;
 	public static int unit2;
 // ２つ目のパターンのフラグ
    private boolean fifth_point = false;
    private static PrintWriter ppw; //エラー用ファイル
    private static String i_part; //エラーの通知用
    private static String i_measure; //エラーの通知用

// 小節末のbarlineが無ければ補う
void changeMeasureCode(Document Doc){
  try
  {
    String measure_code="00";
    // barlineの処理
    NodeList hands = Doc.getElementsByTagName("hand");
    for (int i = 0; i < hands.getLength(); i++)
    {
      NodeList measures = ((Element)hands.item(i)).getElementsByTagName("measure");
      // Measures under hand elements lose their _b-code before the barline pass.
      for (int j = 0; j < measures.getLength(); j++){
        ((Element)measures.item(j)).removeAttribute("_b-code");
      }
    }
    // Appending barlines inside measures does not change the length of this measure list.
    NodeList measures = Doc.getElementsByTagName("measure");
    for (int i=0; i < measures.getLength(); i++)
    {
    // 小節の長さを取得
      int dur = Integer.parseInt(((Element)measures.item(i)).getAttribute("_dur"));
    // バーラインの各要素を取得
      NodeList barlines = ((Element)measures.item(i)).getElementsByTagName("barline");
    // 小節の長さの位置にバーラインがあるかどうか
      boolean barline_flag = false;
      for (int ii=0; ii < barlines.getLength(); ii++){
        int d_start = Integer.parseInt(((Element)barlines.item(ii)).getAttribute("_d-start"));
        // Any barline whose _d-start equals the measure's _dur counts as the end barline.
        // Otherwise an empty barline with code 00 is appended as the last child. A non-integer
        // _dur or _d-start stops the whole pass, and changes to earlier measures stay.
        if(d_start==dur){
          barline_flag = true;
        }
      }
      if(barline_flag==false){
        Node barline = Doc.createElement("barline");
        measures.item(i).appendChild(barline); //barlineを追加
        ((Element)barline).setAttribute("_b-code",measure_code);
      }
    }
  }
  catch (Exception e)
  {
    // Each method catches every exception, writes this warning with its own bracketed number, sets
    // SystemCode.ExecCode to 1 and then returns normally. DOM changes made before the failure
    // remain. ppw must be non-null here, or the handler itself throws.
    ppw.println("W0000001\u3000\u7b2c"+i_part+"\u30d1\u30fc\u30c8\u3000"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[19] ");
  	SystemCode.ExecCode=1;
  }
}

// 改ページ(FF)とページ番号ヘッダの挿入
void addFF(Document Doc, exec_paramter para)
{
  try
  {
    // braille_scoreタグに書き保存
    NodeList braille_score = Doc.getElementsByTagName("braille-score");
    // Only the first braille-score element is processed. Without one, braille is null and the
    // method just logs the warning.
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
    // Because of this copy, the FF and print-header nodes inserted below are never visited by the
    // loop, and no child is skipped or visited twice.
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
          // This scans pair-aligned offsets for 44 directly followed by 80 and counts each match
          // as one more line. A 44 80 that forms the last four digits of the code is not counted.
          for(int jj=0; jj<code.length()-4; jj+=2){
            if(code.substring(jj,jj+2).equals("44") && code.substring(jj+2,jj+4).equals("80")){
              wordfull_num ++;
            }
          }
        }
        CR_num = CR_num + wordfull_num;
        FF_offset=0;
        // A blank line is added only when the previous attribute-all or block child was a block.
        // Titles, identification and part-list do not change old_child.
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
          // The page number is right-aligned: page_width - digits - 1 blank 00 pairs, then 47,
          // then one pair per digit, so the cells fill page_width exactly. For example, width 32
          // and page 12 give 29 + 1 + 2 = 32 cells, followed by 80.
          for(int jj=0; jj < page_width - num_code_width -1; jj++){
            print_header_bcode=print_header_bcode+"00";
          }
          print_header_bcode = print_header_bcode + "47"; //47は数符
          for(int jj=0; jj<num_code_width; jj++){
            // Each decimal digit indexes num_char, so num_char must keep exactly ten entries in
            // digit order 0 to 9.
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
          // Every 80 pair in the code counts as one printed line.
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
              code_buff = ((Element)staves.item(0)).getAttribute("_b-code");
              if(code_buff.length() > 0){
                int CR_cc = countChar(code_buff,"80");
                length = length + CR_cc;
              }
            }
          }
        }
      } else if(child.getNodeName().equals("CR")){
        // A CR that is a direct child of braille-score adds exactly one line.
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
  int cc=0;
  try
  {
    // Reads the buffer in aligned pairs. An odd-length buffer makes the final substring throw;
    // after the warning, the count found so far is still returned.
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
private boolean getNextCode_wordfull = false;
/**
 * This is a depth-first walk that appends now's _b-code and then descends into the children. It
 * returns as soon as the accumulated string is non-empty. note, chord and octave add no code
 * themselves, only through their children. #-named nodes and the title and sub-part name nodes
 * return code unchanged without descending.
 */
private String getNextCode(Node now, String code){
  String buff0=code; //バッファ用
  String buff1=""; //タグなどをくっつける
  String buff_out=""; //出力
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
        // This flag stays true once any word-full has been visited; nothing here resets it.
        getNextCode_wordfull=true;
      }
      buff0 = buff0 + buff1;
    }

    if(!buff0.equals("")){
    }
    for(Node G = now.getFirstChild(); G!=null; G=G.getNextSibling()){
      if(G.getNodeName().substring(0,1).equals("#")){
        // If the skipped #-node was the last child, the accumulated code is returned as is.
        G = G.getNextSibling();
        if(G == null){
          return(buff0);
        }
      }
      buff0 = getNextCode(G,buff0);
      // Because the incoming code is carried along, a non-empty code passed in ends the walk after
      // the first child.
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
  try
  {
	  NodeList blocks = Doc.getElementsByTagName("block");
	  for(int i=0;i<blocks.getLength();i++) {
		  Node block = blocks.item(i);
		  // Walks back from the last direct child, so only the last CR child of each block becomes
		  // 8081. Blocks without a CR child are left alone, and nested CRs are ignored.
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
        // A code shorter than four digits makes substring throw, so a warning is logged and the
        // node is left unchanged. replaceFirst removes the prefix because this check guarantees
        // the first match is at index 0.
        if(word_code.substring(0,4).equals("0200")){
            // word-fullのみ変更
            String new_word_code = word_code.replaceFirst("0200","");
            // word-fullを新しいコードに
            ((Element)words.item(0)).setAttribute("_b-code",new_word_code);
        }else if(word_code.substring(0,2).equals("00")){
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
          if(word_code.substring(0,4).equals("0200")){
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
      try
      {
        String clef_code = ((Element)now_node).getAttribute("_b-code"); //チェックするclef_b-code
        if(clef_code.equals(null)){
          return(now_node);
        }
        if(clef_code.substring(0,4).equals("0200")){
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
            // i_part and i_measure only label warnings; they hold the last part and measure
            // reached.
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
                                  // Uses the chord's last note in document order. A chord with no
                                  // note passes null, which fails inside note3rdPoint and is
                                  // logged there.
                                  note3rdPoint(chordNotes.item(chordNotes.getLength()-1));
                                  break;
                              } else {
                                  // ゴミノードの場合を取り扱う
                                  if(prev_node.getNodeName().equals("#text") || prev_node.getNodeName().equals("#comment") || prev_node.getNodeName().equals("fifth-point")){
                                      continue;
                                  }
                                  // 一つ前の文脈コードを検索および記憶
                                  prev_code = getPrevCode(prev_node);
                                  if(prev_code.length() > 0){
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
   * Concatenates the _b-code of tag and of its direct element children, in order. One trailing 40
   * is removed from both the result and the node that supplied the last non-empty code. An empty
   * result is returned unchanged.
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
          // Example: own code 12 and children 34 and 5640 return 123456, and the last child's code
          // becomes 56. If the last contributor's whole code was 40, it becomes empty.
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
  // A zero division or beat type leaves unit0 to unit2 at their previous values.
  if(measure_div==0||time_beattype==0){
    return;
  }
  unit0=time_beats;
  unit2=1;
  // Example: measure_div 480 and beattype 8 give unit1 = 480 / 2 = 240. With 6 beats the values
  // become unit2 = 240, unit1 = 720 and unit0 = 2. The result is truncated to int.
  unit1=(int)(measure_div/((float)time_beattype/4.0));
  if(time_beats==6||time_beats==9||time_beats==12){
    unit2=unit1;
    unit1*=3;
    unit0/=3;
  }
}

}
