package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Second pass over the annotated score. It builds part-list header codes and appends CR elements
 * to hands and sections. Codes are strings of two-character cells: "00" is a blank cell, "80" ends
 * a line (CR_Code) and "81" ends a block (Block_Code). Widths are counted in characters, so a
 * width of n cells is n*2.
 */
public class SecondStep {
    /**
     * Static, so the last time signature read in addCR is shared by every instance and kept
     * between calls.
     */
    public static int time_beats;
    public static int time_beattype;
    public static int beat_count = 0;

    private int CR_blank;//改行時の空白数を格納する

    /**
     * Every catch block writes to this, so it must be assigned before any method here can fail.
     */
    private static PrintWriter ppw;
    private static String i_part;
    private static String i_measure;
    private boolean measure_CR_flag = true;

    private int page_ww;//ページの幅の制限
    private boolean octave_flag;


     /**
      * Builds the header code for each score-part, or for each sub-part when there are several
      * staves. It wraps the code to the page width and stores it in the matching element's
      * _b-code. The chord-order code is built the same way and stored on staves or chord-order.
      */
     void mkPartList(org.w3c.dom.Document Doc, exec_paramter para){
         String[] num_char = { "23" , "10" , "30" , "11" , "13" , "12" , "31" ,
                             "33" , "32" , "21"};

         // Page width in characters, two per cell; for example, 32 cells gives 64.
         int page_width = para.page_width * 2;

         

        
         try{
        //楽譜データのルールを作成するアクセスするノードの決定
            NodeList part_lists = Doc.getElementsByTagName("part-list"); 
            // Without a part-list the document is left unchanged.
            if(part_lists.getLength() == 0) return;

        //パートリストを解析する
            NodeList score_parts = ((Element)part_lists.item(0)).getElementsByTagName("score-part");

            int num_parts = score_parts.getLength();
            String score_type = "part";
             int piano_part_no= -1;

         

            if(num_parts > 1){
                 score_type = "score";
             }

           

            for(int i = 0 ; i < score_parts.getLength() ; i ++) {

                NodeList part_names      = ((Element)score_parts.item(i)).getElementsByTagName("part-name");
                NodeList part_name_abbrs = ((Element)score_parts.item(i)).getElementsByTagName("part-abbreviation");
                NodeList staves          = ((Element)score_parts.item(i)).getElementsByTagName("staves");

                int staves_num = 0;
                 if(staves.getLength() > 0){
                    NodeList staves_nums = ((Element)(staves.item(0))).getElementsByTagName("num");
                    if(staves_nums.getLength() > 0){
                        // When there is no staves/num, staves_num stays 0 and the header loop
                        // below does not run, so this part gets no _b-code. A non-numeric value
                        // throws, and the remaining parts are skipped.
                        staves_num = Integer.parseInt(staves_nums.item(0).getFirstChild().getNodeValue());
                    }
                 }

                 String part_name = "";
                 if(part_names.getLength() > 0){
                     part_name = (((Element)part_names.item(0)).getAttribute("_b-code"));
                     // A trailing "80" cell on the name is dropped, so the abbreviation can follow
                     // on the same line and the header ends with the single "80" added below.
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
                     int sub_part_num = sub_parts.getLength();

                     // The arrays hold five entries, so a staves element with more than five
                     // sub-parts throws and ends the whole method through the catch below.
                     for (int j = 0; j < sub_parts.getLength(); j++){
                         NodeList sub_part_names= ((Element)sub_parts.item(j)).getElementsByTagName("sub-part-name");
                         NodeList sub_part_abbrs= ((Element)sub_parts.item(j)).getElementsByTagName("sub-part-abbreviation");
                         NodeList chord_orders  = ((Element)sub_parts.item(j)).getElementsByTagName("chord-order");

                         // item(0) is null when the element is missing. When there are several
                         // staves, sub_part_tmp[k] and chord_order_tmp[k] are written to later, so
                         // each used sub-part needs both.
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

                  // One header per staff, indexed by k; sub-part k must exist for every k below
                  // staves_num.
                  for(int k = 0 ; k < staves_num ; k++){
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
                             // The blank cells around "020202" make it a separate segment when the
                             // code is later cut at "00".
                             header_part += sub_part_name[k] +"0002020200"+ sub_part_bcode_p[k]+sub_part_abbr[k];
                             header_chord_order += chord_order[k];
                      }
                       // Wrap only when the header is wider than the page; otherwise it just gets
                       // the closing "80".
                       if(header_part.length() > page_width)
                       {
                          // This drops one of the two leading blank cells. cutCode skips the other
                          // one as a leading separator, so the "0000" added back below indents the
                          // first line exactly once.
                          String header_tmp = header_part.substring(2 , header_part.length());
                          int header_num = header_tmp.length();
                          String[] header_buff  = new String[header_num];
                          String[] header_buff2 = new String[header_num];

                          for(int n = 0 ; n < header_num ; n++ ){
                               header_buff[n]  = "";
                               header_buff2[n] = "";
                           }

                          // The count is not used here. Segments fill from index 0 and unused
                          // slots stay "" and are skipped. Arrays sized by character length can
                          // never overflow, since there are at most half as many segments as
                          // characters.
                          int num  = this.cutCode(header_tmp , "00" , header_buff);

                         header_buff2[0] = header_buff[0];
                         int num_cut = 0;
                         for(int n = 1 ; n < header_num ; n++){
                              if(header_buff[n].length() == 0) continue;

                              int old_code_length = header_buff[n].length();
                              int new_code_length = header_buff2[num_cut].length();
                              // Continuation lines start with four blank cells (8 characters) and
                              // the first line with two (4), so less room is left on continuation
                              // lines. With a width of 20 characters, the first line holds 16 and
                              // later lines 12.
                              int page_length     = page_width - 8;
         
                              if(num_cut == 0) page_length = page_width - 4;

                              // The +2 counts the "00" that would join the segment to the line.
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

                               // "80" ends the previous line and the next line starts with four
                               // blank cells.
                               header_part += ("8000000000" + header_buff2[n]);
                          }

                          header_part += "80";
                      }
                     else{
                          header_part += "80";
                      }


             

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
                          // This strips the whole "00000000" prefix except the chord-order code.
                          // Leading "00" cells that remain are skipped by cutCode as separators.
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

                              // Every chord-order line, including the first, is prefixed by four
                              // blank cells, so all lines use the same width, page_width - 8.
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


                      if(staves_num == 1){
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
              // The first exception abandons all remaining parts and records failure in
              // SystemCode.ExecCode; headers already stored stay in place.
              ppw.println("W0000012 パートリストの処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * Splits text and its code into pieces and regroups them into lines. Pieces join with " " in
     * the text and "00" in the code while the code stays within page_width*2 characters.
     */
    void cutString(String string_buff , String code_buff , String cut_char ,
                                String[] cut_string , String[] cut_code, int page_width){
        // split takes a regular expression, so cut_char is matched as a pattern.
        String[] cut_s_buff = string_buff.split(cut_char);
        String[] cut_c_buff = new String[cut_s_buff.length + 10];

        int start   = 0;
        int end     = 0;
        int num     = 0;

        try{
            for(int i = 0 ; i < code_buff.length() - 2 ; i += 2){
                String now_code = code_buff.substring(i , i + 2);
                if(now_code.equals("00") == false) continue;

                if(i != start){
                   //数字以外の場合
                    cut_c_buff[num] = code_buff.substring(start , i);
                    num++;
                }
                start = i + 1;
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
            // Text piece i is paired with code piece i, so both splits must yield pieces in the
            // same order.
            for(int i = 1 ; i < cut_s_buff.length ; i++){
               int old_code_length = cut_c_buff[i].length();
               int new_code_length = cut_code[num_cut].length();

               // The +2 counts the "00" joining cell.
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
     * Splits code_buff at cells equal to cutcode and returns the number of segments, or -1 on
     * error. Leading and repeated separators produce no empty segments, and "80" cells in the last
     * segment are dropped. For example, "1100220033" cut at "00" gives "11", "22", "33" and
     * returns 3.
     */
    int cutCode(String code_buff , String cutcode , String[] cut_code_buff){
        int start   = 0;
        int end     = 0;
        int num     = 0;
       try{
           // The last cell is never treated as a separator; a trailing separator stays in the
           // final segment.
           for(int i = 0 ; i < code_buff.length() - 2 ; i += 2){
               String now_code = code_buff.substring(i , i + 2);
               if(now_code.equals(cutcode) == false) continue;
               if(i != start){
                  //拍以外の場合
                 cut_code_buff[num] = code_buff.substring(start , i);
                  num++;
               }

               // Steps over the separator cell, so it belongs to no segment.
               start = i + 2;
           }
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
        // There is always at least one (possibly empty) segment.
        return (num+1);
    }

    /**
     * Splits like cutCode, but each word keeps the separator run that follows it. An opening
     * "020066" or "0066" and a closing "660002" or "6600" are removed before splitting and put
     * back on the first and last segments. For example, "11000022" cut at "00" gives "110000" and
     * "22" and returns 2. code_buff must be at least six characters, or the substring throws and
     * -1 is returned.
     */
    int cutCode_wordfull(String code_buff , String cutcode , String[] cut_code_buff){
        String start_code = "";
        String end_code   = "";
        try{
            int start   = 0;
            int end     = code_buff.length();
            int num     = 0;

            if(code_buff.substring(0,6).equals("020066")){
                 start_code = "020066";
                 start += 6;
             }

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
       
            // The scan stops before the closing marker, so the marker's cells are never taken as
            // separators.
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
             
                    // The segment ends after the last separator of the run, so the separators stay
                    // with the word.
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
           // This is done after splitting so the markers never split a word. With a single
           // segment, both markers land on the same entry.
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
     * First pass: for every block, parts after the first get blank padding and every hand,
     * section-harmony and section-lyric gets a CR element. Second pass: the line positions are
     * computed hand by hand. The second pass depends on the padding added by the first.
     */
    void addCR(org.w3c.dom.Document Doc,exec_paramter para){
        String BLANK1_Code = "00";
        String BLANK2_Code = "0000";
        String BLANK4_Code = "00000000";
        String BLANK_Code  = "";

        String FIFTHPOINT_Code = "02";

        final String CR_Code = "80";
        final String Block_Code = "81";
        final String FF_Code = "82";
 
        // Page width in characters, two per cell.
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

         
           boolean part = false;

           NodeList braille = Doc.getElementsByTagName("braille-score");
          if(braille.getLength() == 0){
              return;
          }
          NodeList braille_children = ((Element)(braille.item(0))).getChildNodes();
        
         // getElementsByTagName finds blocks at any depth, in document order. Only the last one
         // gets "80"; the others get "81".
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

                 b_code_total_length = block_bcode.length() + part_bcode.length();

                 NodeList hands = ((Element)parts.item(k)).getElementsByTagName("hand");
                 int num_hands = hands.getLength();

                  Node[] hand_buff = new Node[num_hands];
                 
                  for(int j = 0 ; j < num_hands ; j++){
                    hand_buff[j] = hands.item(j);
                 }


                   // This stays true once any block has exactly one part with one hand. In the
                   // second pass it then indents every block by two cells.
                   if(num_parts == 1 && num_hands == 1){ part = true;}

                   //1パート目以外に空白を付加
                   if(k != 0){

                      BLANK_Code = "";
                      // One blank cell per cell of the block code, so later parts line up under
                      // the first part, which follows the block code.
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
                       int hand_length = 0;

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

                            BLANK_Code = "";
                            // The padding equals the block and part code width, so each later hand
                            // lines up under the first hand.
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
      // Cleared so the error message shows no part while the direct children are scanned.
      i_part = "";

// Only direct children of braille-score are read here, so a time signature in attribute-all
// applies before any block.
for(int ii = 0; ii < braille_children.getLength() ; ii++){

            if(braille_children.item(ii).getNodeName().equals("attribute-all")){
                NodeList times = ((Element)(braille_children.item(ii))).getElementsByTagName("time");
                if(times.getLength() > 0){
                    NodeList beats = ((Element)(times.item(0))).getElementsByTagName("beats");
                    NodeList beat_type = ((Element)(times.item(0))).getElementsByTagName("beat-type");
                    if(beats.getLength() > 0 && beat_type.getLength() > 0){
                         String s_time_beats = ((Element)(beats.item(0))).getAttribute("_number");
                        String s_time_beattype = ((Element)(beat_type.item(0))).getAttribute("_number");
                        try{
                            // A value that does not parse leaves the earlier signature in place.
                            this.time_beats = Integer.parseInt(s_time_beats);
                        }catch(NumberFormatException e){}
                        try{
                            this.time_beattype = Integer.parseInt(s_time_beattype);
                       }catch(NumberFormatException e){}
                    }
                }

            }

            //ブロックの直下だけを取り出す
            if(braille_children.item(ii).getNodeName().equals("block")){
                String block_bcode = ((Element)(braille_children.item(ii))).getAttribute("_b-code");

                // This rewrites the block code, so block_code_length below includes the added two
                // cells.
                if(part == true){
                     block_bcode = "0000" + block_bcode;
                    ((Element)(braille_children.item(ii))).setAttribute("_b-code" , block_bcode);
                 }

                NodeList parts = ((Element)(braille_children.item(ii))).getElementsByTagName("part");
                int num_parts = parts.getLength();

                  int block_code_length = block_bcode.length();
              

               // A block with no part throws here and ends the pass with warning W0000014.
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
                          int hand_length = 0;
                          String hand_bcode=((Element)hand).getAttribute("_b-code");
                          int hand_bcode_length = hand_bcode.length();
                          NodeList hand_children = hand.getChildNodes();
                          int num_hand_children = hand_children.getLength();
                          Node[] hand_child = new Node[num_hand_children];
                          for(int jj = 0 ; jj < num_hand_children ; jj++){
                               hand_child[jj] = hand_children.item(jj);
                          }
                          int b_code_total_length = 0;

                            // This is the column where the hand's content starts. Part codes after
                            // the first and hand codes after the first already contain padding
                            // from the first pass, so they carry the width of what precedes them.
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

                          // Static and reset per hand, so the beat count never carries from one
                          // hand to the next.
                          beat_count = 0;

                                 
                          for(int jj = 0; jj < num_hand_children ; jj++){
                                Node child = hand_child[jj];
                                String hand_child_name = child.getNodeName();
                                // This skips #text and #comment nodes; element names never start
                                // with "#".
                                if(hand_child_name.substring(0,1).equals("#")){
                                    continue;
                                }


                                //拍子記号の処理

                                if(hand_child_name.equals("attributes")){

                                   // The column is advanced before the time signature is read, so
                                   // a time change takes effect from this attributes element on.
                                   b_code_total_length = this.getAttributesCode(Doc, child,b_code_total_length);
                                    NodeList times = ((Element)child).getElementsByTagName("time");
                                    if(times.getLength() > 0){
                                        NodeList beats = ((Element)(times.item(0))).getElementsByTagName("beats");
                                        NodeList beat_type = ((Element)(times.item(0))).getElementsByTagName("beat-type");
                                        if(beats.getLength() > 0 && beat_type.getLength() > 0){
                                            String s_time_beats = ((Element)(beats.item(0))).getAttribute("_number");
                                            String s_time_beattype = ((Element)(beat_type.item(0))).getAttribute("_number");
                                            try{
                                                this.time_beats = Integer.parseInt(s_time_beats);
                                            }catch(NumberFormatException e){}
                                            try{
                                                this.time_beattype = Integer.parseInt(s_time_beattype);
                                           }catch(NumberFormatException e){}
                                        }
                                    }
                                }

                               //音部記号の処理

                                if(hand_child_name.equals("clef")){
                                    b_code_total_length = b_code_total_length + ((Element)child).getAttribute("_b-code").length();
                                }

                                //小節の処理。hands直下の処理。
                               if(hand_child_name.equals("measure")){
                                    i_measure = ((Element)child).getAttribute("number");
                                   measure_CR_flag = true;
                                   b_code_total_length = this.getMeasureCode(Doc, child,b_code_total_length);
                               }
                        }
                   }
            }
    }
}
} catch(Exception e){
             // The message shows the part id and measure number last entered, which locates where
             // processing stopped.
             ppw.println("W0000014 第" + i_part + "パート　" + i_measure + "小節　改行、改ページの挿入処理でエラーが発生しました");
            SystemCode.ExecCode = 1;
       }
    }

}
