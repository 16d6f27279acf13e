/*
 * Rebuilds a parsed braille score DOM in place into a block-based layout. It moves repeat marks
 * and clefs into melodies, then groups each part's measures into blocks sized by the run
 * parameters. It gives each hand its own copy of the measure, lifts the blocks under
 * braille-score, and gathers every part's copy of a block under the block of the first score-part.
 * It then lifts attributes and attribute-all and reorders the children of each note. All steps
 * share the writer and the part and measure trackers for their warnings; each step catches its own
 * errors, writes one W-coded line, and sets SystemCode.ExecCode to 1.
 */
package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class FirstStep {

    /**
     * Warning output for every step; it is set only by reconst, so the steps expect reconst to
     * have run first.
     */
    private PrintWriter ppw;
    /**
     * Id of the last part reached, used only in warning text; each step resets it so a warning
     * never names a part from an earlier step.
     */
    private String i_part;
    private String i_measure;
    
    /**
     * mkBlock must run before mvAttributes, which needs the hand > measure shape that mkBlock
     * makes, and before mvAttributeAll. mkBlock starts a new block at a measure that still
     * holds attribute-all and copies attribute-all into the hand's measure, and once attribute-all
     * has been moved up those checks find nothing. Each step catches its own errors, so a failure
     * in one does not stop the later ones.
     */
    void reconst(Document Doc, exec_paramter para, PrintWriter pw){
        // The writer must be stored before any step runs, because every catch block prints to it.
        ppw = pw;
        i_part = "";
        i_measure = "";
        mvBarline(Doc);
        mvClef(Doc);
        mkBlock(Doc, para);
        mvAttributes(Doc);
        mvAttributeAll(Doc);
        reconstNote(Doc);    //prefix,note-type,suffixの順に並べる
    }
    

    //古点字譜の繰り返し記号を移動

    void mvBarline(Document Doc){
        // Only direct children of a hand with one of these names are moved; the same names deeper
        // inside a melody are left alone.
        String[] move_tag = {"ending", "jumpmark", "barline"};

        try {
            //要素の取得
            NodeList hands = Doc.getElementsByTagName("hand");
            for(int i=0;i<hands.getLength();i++){
                i_part = SystemCode.getPartId(hands.item(i));
                i_measure = SystemCode.getMeasureNumber(hands.item(i));
                Node hand = hands.item(i);

                NodeList hand_children = hands.item(i).getChildNodes();
                int num_hand_children = hand_children.getLength();
                // The children are copied into an array because each move changes the live child
                // list, which would shift indices and skip nodes.
                Node[] hand_children_buff = new Node[num_hand_children];    
                for(int j=0;j<num_hand_children;j++){
                    hand_children_buff[j] = hand_children.item(j);
                }
                for(int j=0;j<num_hand_children;j++){
                   Node hand_child = hand_children_buff[j];
                   for(int jj=0;jj<move_tag.length;jj++){
                       if(hand_child.getNodeName().equals(move_tag[jj])){
                           Node hand_child_tmp = hand_child;
                           // Walks back over earlier siblings, including whitespace text nodes and
                           // other marks, until it finds a melody or runs out of siblings.
                           do{
                               hand_child_tmp = hand_child_tmp.getPreviousSibling();
                               // No melody comes before the mark, so it goes to the front of the
                               // hand's first melody. Because later marks also go to the front,
                               // hand children [barline, ending, melody] end up as melody [ending,
                               // barline, ...].
                               if(hand_child_tmp == null){
                                   //先頭に移動
                                   hand_child_tmp = hand_child;
                                   NodeList melodies = ((Element)hand).getElementsByTagName("melody");
                                   int num_melodies = melodies.getLength();
                                   if(num_melodies > 0){   //最初のmelodyの先頭に挿入
                                       // The melody is found with getElementsByTagName, so it can
                                       // be any melody below the hand, not only a direct child.
                                       melodies.item(0).insertBefore(hand_child.cloneNode(true), 
                                               melodies.item(0).getFirstChild());
                                       hand_child.getParentNode().removeChild(hand_child);
                                   }else{  //melodyが無い場合は新規にmelodyを作成し追加
                                       // The new melody takes _dur from the hand's parent (an
                                       // empty string if that attribute is absent) and is appended
                                       // at the end of the hand.
                                       Node melody = Doc.createElement("melody");
                                       hand.appendChild(melody);
                                       //attribute設定
                                       String dur = ((Element)hand.getParentNode()).getAttribute("_dur");
                                       ((Element)melody).setAttribute("_dur", dur);
                                       ((Element)melody).setAttribute("_voice", "1");
                                       melody.appendChild(hand_child);
                                    }                               
                                   break;
                               //前の兄弟にmelodyがあれば最後のmelodyに移動
                               }else if(hand_child_tmp.getNodeName().equals("melody")){
                                   NodeList melodies = ((Element)hand).getElementsByTagName("melody");
                                   melodies.item(melodies.getLength()-1).appendChild(hand_child.cloneNode(true));
                                   hand_child.getParentNode().removeChild(hand_child);
                                   break;
                               }
                               
                           }while(true);
                       }
                   }
                }
            }   
         }catch(Exception e){
             // One try covers all hands, so the first error skips every remaining hand.
             ppw.println("W000001 第" + i_part + "パート　" + i_measure + "小節でエラーが発生しました[1]");
             SystemCode.ExecCode = 1;
         }  
                          
    }

    //古点字譜のクレフをmelodyに移動

    void mvClef(Document Doc){
        
        i_part = "";
        i_measure  = "";
        try {
            //要素の取得
            NodeList hands = Doc.getElementsByTagName("hand");
            for(int i=0;i<hands.getLength();i++){
                i_part = SystemCode.getPartId(hands.item(i));
                i_measure = SystemCode.getMeasureNumber(hands.item(i));
                Node hand = hands.item(i);
                // Clefs at any depth are collected, but only those whose parent is a hand are
                // moved; clefs already inside a melody stay put.
                NodeList clefs = ((Element)hands.item(i)).getElementsByTagName("clef");
                int num_clefs = clefs.getLength();
                Node clef_buff[] = new Node[num_clefs];
                for(int j=0;j<num_clefs;j++){
                    clef_buff[j]=clefs.item(j);
                }

                for(int j=0;j<num_clefs;j++){
                    Node clef = clef_buff[j];
                    if(clef.getParentNode().getNodeName().equals("hand")){
                            NodeList melodies = ((Element)hand).getElementsByTagName("melody");
                            if(melodies.getLength() > 0){   //最初のmelodyの先頭に挿入
                                // Each clef is inserted at the front, so two clefs c1 and c2 end
                                // up in the order [c2, c1]. This also happens when the first clef
                                // creates the melody, because the melody list is queried again for
                                // each clef.
                                melodies.item(0).insertBefore(clef.cloneNode(true), 
                                        melodies.item(0).getFirstChild());
                                clef.getParentNode().removeChild(clef);                               
                            }else{  //melodyが無い場合は新規にmelodyを作成し追加
                                 Node melody = Doc.createElement("melody");
                                 hand.appendChild(melody);
                                //attribute設定
                                String dur = ((Element)hand.getParentNode()).getAttribute("_dur");
                                ((Element)melody).setAttribute("_dur", dur);
                                ((Element)melody).setAttribute("_voice", "1");
                                melody.appendChild(clef);
                            }//else                        
                    }//if
                }//for                
            }//for   
         }catch(Exception e){
            ppw.println("W000001 第" + i_part + "パート　" + i_measure + "小節でエラーが発生しました[2]");
            SystemCode.ExecCode = 1;
         }  
                
    }

    //attribute-allをbraille-scoreの直下に移動

    void mvAttributeAll(Document Doc){
        try{
            NodeList AttributeAlls = Doc.getElementsByTagName("attribute-all");
            for(int i=0;i<AttributeAlls.getLength();i++){
                // Each attribute-all climbs its ancestors until the ancestor whose parent is
                // braille-score is found.
                Node AttributeAll = AttributeAlls.item(i);
                Node Child = AttributeAll;
                while(true){
                    Node parent = Child.getParentNode();
                    if(parent == null){
                        // An attribute-all with no braille-score ancestor reaches the document
                        // node, and the return ends the whole step, leaving any later
                        // attribute-all where it is.
                        return;
                    }
                    if(parent.getNodeName().equals("braille-score")){
                        // The element is placed just before its top-level ancestor. A second one
                        // from the same ancestor lands after the first, so their order and the
                        // live list indices hold.
                        parent.insertBefore(AttributeAll,Child);
                        break;
                    }
                    Child = parent;
                }
            }
        }catch (Exception e){
            ppw.println("W000002 attribute-allでエラーが発生しました[1]");
            SystemCode.ExecCode = 1;
        }  
    }

    //全ての段同期要素を所属直下に移動

    void mvAttributes(Document Doc){
        i_part = "";
        i_measure  = "";
        try {
            NodeList Attributes = Doc.getElementsByTagName("attributes");
            for(int i=0;i<Attributes.getLength();i++){
                Node Attribute = Attributes.item(i);
                i_part = SystemCode.getPartId(Attribute);
                i_measure  = SystemCode.getMeasureNumber(Attribute);
                
                // No names are checked: the element is moved out of its parent and placed just
                // before that parent inside the grandparent.
                Node Attribute_parent_measure = Attribute.getParentNode();
                Node Attribute_grand_parent_hand = Attribute_parent_measure.getParentNode();
                Attribute_grand_parent_hand.insertBefore(Attribute,Attribute_parent_measure);
           }
        }catch (Exception e){
            ppw.println("W000001 第" + i_part + "パート　" + i_measure + "小節でエラーが発生しました[3]");
            SystemCode.ExecCode = 1;
        }  
    }

    //prefix,note-type,suffixの順に並べる

    void reconstNote(Document Doc){
        i_part = "";
        i_measure = "";
        try{
            NodeList note_types;
            NodeList prefixes;
            NodeList suffixes;
            
            NodeList Notes = Doc.getElementsByTagName("note");
            // Notes are copied into an array first so the loop keeps a fixed set while their
            // children are moved.
            Node note_buff[] = new Node[Notes.getLength()];
            for(int i=0;i<Notes.getLength();i++){
                note_buff[i] = Notes.item(i);
            }
            for(int i=0;i<Notes.getLength();i++){
                Node note = note_buff[i];
                i_part = SystemCode.getPartId(note);
                i_measure = SystemCode.getMeasureNumber(note);
                // These lists include descendants at any depth, but insertBefore needs the
                // reference node to be a direct child of the note, so a nested suffix or note-type
                // throws and ends the step.
                prefixes = ((Element)note).getElementsByTagName("prefix");
                note_types = ((Element)note).getElementsByTagName("note-type");
                suffixes = ((Element)note).getElementsByTagName("suffix");
                int num_prefixes = prefixes.getLength();
                int num_note_types = note_types.getLength();
                int num_suffixes = suffixes.getLength();
                Node prefix = prefixes.item(0);
                Node note_type = note_types.item(0);
                Node suffix = suffixes.item(0);
                
                // Reordering needs exactly one note-type and at most one prefix and one suffix. A
                // note that breaks this is printed to standard output and keeps its order; the
                // later notes are still reordered.
                if(num_note_types != 1 || num_prefixes > 1 || num_suffixes > 1){
                    System.out.println("reconstNote: num note_type, prefix, suffix = " 
                            + num_note_types + "," + num_prefixes + "," + num_suffixes);
                    continue;
                }
               
                
                if(num_suffixes == 1){
                    // For children [suffix, note-type, prefix], this gives [note-type, suffix,
                    // prefix] and the next insert gives [prefix, note-type, suffix]. Without a
                    // suffix, note-type keeps its place and only prefix moves in front of it.
                    note.insertBefore(note_type, suffix);
                }
                if(num_prefixes == 1){
                    note.insertBefore(prefix, note_type);                    
                }
            }
        }catch (Exception e){
            ppw.println("W000001 第" + i_part + "パート　" + i_measure + "小節でエラーが発生しました[4]");
            SystemCode.ExecCode = 1;
        }         
    }

    //子供ノードに指定ノードが存在するか確認　返値＝true:存在する　false:存在しない

    boolean CheckChildNode(Node Parent,String ChildName){
        // getElementsByTagName searches every descendant, so a match anywhere inside the node
        // counts, not only a direct child.
        NodeList Children = ((Element)Parent).getElementsByTagName(ChildName);
        if(Children.getLength() > 0){
           return true;
        }       
        return false;
    }

    //点字楽譜フォーマットのブロックを作成

    void mkBlock (Document Doc, exec_paramter para){

       // Layout elements of a measure that are moved into each hand's copy of the measure.
       String[] measure_children = {"attribute-all", "attributes", "print", "repeat-hand"};
       i_part = "";
       i_measure = "";

        try{
            int num_measures;//1ブロックの小節数
            // Stays 1 when the list is empty, so the single configured per-line count is used for
            // every block.
            int num_block_measures = 1; 
            int[] block_measures;
            
            // A comma list such as "4,3,2" gives the measure counts of blocks 1, 2 and 3, and
            // every block after the third uses the last value, 2. An empty list means every block
            // uses num_measure_per_line. An entry that is not a number, or a count below 1, which
            // would never advance to the next block, throws and ends the step.
            if(para.num_measure_lines.length() > 0){
                String[] s_block_measures = para.num_measure_lines.split(",");
                num_block_measures = s_block_measures.length;
                block_measures = new int[num_block_measures];
                for(int i=0;i<num_block_measures;i++){
                    block_measures[i] = Integer.parseInt(s_block_measures[i]);
                }
            }else{
                 block_measures = new int[num_block_measures];
                 block_measures[0] = para.num_measure_per_line;
            }
            for(int i=0;i<num_block_measures;i++){
                // A zero or negative count would leave the inner loop with j at 0 and never
                // advance i.
                if(block_measures[i] < 1) throw new NumberFormatException("num_measures = " + block_measures[i]);
            }
            
            //全パート共通のスコア-パートの順番を保存
            NodeList score_parts = Doc.getElementsByTagName("score-part");
            int num_score_parts = score_parts.getLength();
            String[] part_id = new String[num_score_parts];
            for(int i=0;i<num_score_parts;i++){
                Node score_part = score_parts.item(i);
                part_id[i] = ((Element)score_part).getAttribute("id");
            }
                      
            int blocks_num = 0;
            boolean new_block_flg = false;
            
            //最初のパートの直下にブロックを作成
            
            NodeList parts = Doc.getElementsByTagName("part");
            int num_parts = parts.getLength();

            // Parts are copied into an array because inserting blocks and moving measures changes
            // the live lists.
            Node[] part_buff = new Node[parts.getLength()];
            for(int ii=0;ii<num_parts;ii++){
                part_buff[ii] = parts.item(ii);
            }
            
           // Runs once, on the first part only; its block boundaries are the pattern for all later
           // parts.
           for(int ii=0;ii<1;ii++){
                Node part0 = part_buff[0];
                i_part = ((Element)part0).getAttribute("id");
                
                NodeList measures = ((Element)part0).getElementsByTagName("measure"); //measureを取得
                Node[] p1_measure_buff = new Node[measures.getLength()];
                for(int i=0;i<measures.getLength();i++){
                    p1_measure_buff[i] = measures.item(i);
                }

                blocks_num = 0;
                // i advances by j, the number of measures the block just took, so the next block
                // starts at the first measure not yet placed.
                for(int i=0,j=0;i<measures.getLength();i+=j){   //each measure
                    blocks_num++;
                    Node measure = p1_measure_buff[i];

                    String measure_num = ((Element)measure).getAttribute("number");
                    i_measure = measure_num;

                    String measure_bcode = ((Element)measure).getAttribute("_b-code");
                    // The block's code is the first measure's _b-code with "00" appended, for
                    // example "12" becomes "1200", or just "00" if the attribute is absent.
                    measure_bcode += "00";

                    Node part = measure.getParentNode();
                    Node block = Doc.createElement("block");
                    // The block is placed where its first measure stood, so moving measures into
                    // it keeps their position in the part.
                    part.insertBefore(block,measure);
                    ((Element)block).setAttribute("_num",measure_num);
                    ((Element)block).setAttribute("_b-code",measure_bcode);
                    
                    //ブロックに含む小節数を設定
                    if(num_block_measures > 1){
                        if(blocks_num > block_measures.length-1){
                            num_measures = block_measures[block_measures.length-1];
                        }else{
                            num_measures = block_measures[blocks_num-1];
                        }
                    }else{
                        num_measures = block_measures[0];
                    }
                    
                    for(j=0;j < num_measures;j++){
                   
                        new_block_flg = false;
                        // Past the last measure; the extra j++ only makes sure i passes the
                        // measure count so the outer loop ends.
                        if(i+j >= measures.getLength()){
                            j++;    //終了
                            break;
                        }
                        
                        measure = p1_measure_buff[i+j];
                        
                        //新しいレイアウト要素があれば区切る
                        if(j != 0){
                            if(CheckChildNode(measure,"attribute-all")){
                                break;
                            }
                        }
                        
                        //この小節にバーラインがあれば以降は次小節に含める  
                        if(CheckChildNode(measure,"barline")){
                           // A measure with a barline needs a numeric _dur, and each barline a
                           // numeric _d-start; anything else throws and ends the whole step.
                           int measure_dur = Integer.parseInt(((Element)measure).getAttribute("_dur"));
                           
                           NodeList barlines = ((Element)measure).getElementsByTagName("barline");
                           for(int k=0;k<barlines.getLength();k++){
                               Node barline = barlines.item(k);
                                int d_start = Integer.parseInt(((Element)barline).getAttribute("_d-start"));
                                // A barline starting at the measure's full duration sits at its
                                // end. The measure still joins this block, but the block closes
                                // after it.
                                if(d_start == measure_dur){
                                    block.appendChild(measure);
                                    new_block_flg = true;
                                    break;
                                }                                
                           }     
                        }
                        
                        if(new_block_flg){
                            // The measure was appended without j being incremented, so i++ counts
                            // it. With size 4 and such a barline at j=1, measures 0 and 1 form the
                            // block, and i becomes 1 + 1 = 2.
                            i++;
                            break;
                        }
                        block.appendChild(measure);
                     }
                }        
            }   

            //第2パート以降のmeasureをブロック内に移動
            
            i_part = "";
            i_measure = "";
            // At this point only the first part has blocks, so this list is that part's blocks in
            // order.
            NodeList blocks = Doc.getElementsByTagName("block");
            int num_p1_blocks = blocks.getLength();
            //各blockの小節数を保存
            int[] p1_block_measures = new int[num_p1_blocks];
            for(int ii=0;ii<blocks.getLength();ii++){
                NodeList p1_measures = ((Element)blocks.item(ii)).getElementsByTagName("measure");
                // Counts every measure below the block, giving the size of each first-part block.
                p1_block_measures[ii] = p1_measures.getLength();
            }
            
            for(int ii=1;ii<num_parts;ii++){                        //最初のパートは既に処理したので除く
                Node part0 = part_buff[ii];
                i_part = ((Element)part0).getAttribute("id");
                
                NodeList measures = ((Element)part0).getElementsByTagName("measure"); //measureを取得
                Node[] measure_buff = new Node[measures.getLength()];
                for(int i=0;i<measures.getLength();i++){
                    measure_buff[i] = measures.item(i);
                }

                blocks_num = 0;
                for(int i=0,j=0;i<measures.getLength();i+=j){   //each measure
                    blocks_num++;
                    Node measure = measure_buff[i];

                    String measure_num = ((Element)measure).getAttribute("number");
                    i_measure = measure_num;

                    String measure_bcode = ((Element)measure).getAttribute("_b-code");
                    measure_bcode += "00";

                    Node part = measure.getParentNode();
                    Node block = Doc.createElement("block");
                    part.insertBefore(block,measure);
                    ((Element)block).setAttribute("_num",measure_num);
                    ((Element)block).setAttribute("_b-code",measure_bcode);
                    
                    //ブロックに含む小節数は最初のパートで求めた値
                    num_measures = p1_block_measures[blocks_num-1];

                    for(j=0;j < num_measures;j++){
                   
                        // Same end-of-measures exit as in the first part; no attribute-all or
                        // barline checks are made for these parts.
                        if(i+j >= measures.getLength()){
                            j++;    //終了
                            break;
                        }
                        
                        measure = measure_buff[i+j];

                        block.appendChild(measure);
                     }
                }        
            }              
            

            //1.5 handの直下のmeasureを上に上げる
            
            i_part = "";
            i_measure = "";
            NodeList hands = Doc.getElementsByTagName("hand");
            int num_hands = hands.getLength();
            int max_hand = 0;

            Node[] hand_buff = new Node[num_hands];
            for(int i=0;i<num_hands;i++){
                hand_buff[i] = hands.item(i);
            }
            
            //各handに対して...
            for(int i=0;i < num_hands;i++){
                Node hand = hand_buff[i];
                i_part = SystemCode.getPartId(hand);

                String st_hand_staff = ((Element)hand).getAttribute("_staff");
                // _staff must parse as an integer; the largest value sets how many staff numbers
                // the merge below tries.
                int hand_staff = Integer.parseInt(st_hand_staff);
                if(hand_staff > max_hand){
                    max_hand = hand_staff;
                }
                
                //handの親から直下にないものを抽出し、同じ兄弟をもつ"hand"の直下に移動
                //1)親のnodeからhandを除いたレプリカを作成し、 "hand"の子とする

                Node measure = hand.getParentNode();
                String measure_num = ((Element)measure).getAttribute("number");
                i_measure = measure_num;
                
                // A shallow clone keeps the measure's attributes but none of its children, and
                // becomes the hand's only measure.
                Node hand_measure = measure.cloneNode(false);
                hand.appendChild(hand_measure);

                //2)handの親とレプリカのそれぞれの子ノードを比較し、親にだけあるノードを
                //   レプリカの子ノードとしてコピー

                NodeList measure_children_list = measure.getChildNodes();
                int num_measure_children = measure_children_list.getLength();
                Node[] measure_children_buff = new Node[num_measure_children];
                for(int m=0;m<num_measure_children;m++){
                    measure_children_buff[m] = measure_children_list.item(m);
                }

                for(int m=0;m<num_measure_children;m++){
                    String measure_child_name = measure_children_buff[m].getNodeName();
                    for(int mm=0;mm<measure_children.length;mm++){
                        // Layout elements are moved, not copied, so only the first hand handled in
                        // a measure receives them; later hands of that measure find none left.
                        if(measure_child_name.equals(measure_children[mm])){
                            hand_measure.appendChild(measure_children_buff[m]);
                            break;
                        }
                    }
                    
                    // This uses the hand from the outer loop, not the child found. The hand's own
                    // children move the first time, so later hand siblings add nothing to this
                    // hand.
                    if(measure_child_name.equals("hand")){
                        //measureの子供で構文上上にきていたhand以外の要素をhand_measureの子とする
                        NodeList hand_children_list = hand.getChildNodes();
                        int num_hand_children_list = hand_children_list.getLength();
                        Node[] hand_children_buff = new Node[num_hand_children_list];
                        for(int j=0;j<num_hand_children_list;j++){
                            hand_children_buff[j] = hand_children_list.item(j);
                        }
        
                        for(int j=0;j<num_hand_children_list;j++){
                            Node hand_child = hand_children_buff[j];
                            // Skipping measure keeps the new copy from being appended into itself.
                            if(!hand_child.getNodeName().equals("measure")){
                                hand_measure.appendChild(hand_child);
                            }
                        }
                    }                    
                }
            }     
                   
            //全てのhandを各block直下に移動
            i_part = "";
            i_measure = "";
            
            blocks = Doc.getElementsByTagName("block");
            int num_blocks = blocks.getLength();
            Node[] block_buff = new Node[num_blocks];
            for(int i=0;i<num_blocks;i++){
                block_buff[i] = blocks.item(i);
            }
            for(int i=0;i <num_blocks;i++){
                hands = ((Element)block_buff[i]).getElementsByTagName("hand");
                for(int j=0;j < hands.getLength();j++){
                    Node hand = hands.item(j);
                    Node hand_parent = hand.getParentNode();
                    Node hand_grantparent = hand_parent.getParentNode();
                    // Only hands still inside a block's measure are lifted. Each is appended at
                    // the block's end, which drops it from the current index, so j-- re-examines
                    // that index; when the loop reaches it again its grandparent is no longer a
                    // block.
                    if(hand_grantparent.getNodeName().equals("block")){
                        hand_grantparent.appendChild(hand); 
                        j--; //1つ削除した分戻す
                    }
                }
            }
            
            //block直下に残ったmeasureを削除
            
            blocks = Doc.getElementsByTagName("block");
            for(int i=0;i<blocks.getLength();i++){
                NodeList measures = ((Element)blocks.item(i)).getElementsByTagName("measure"); //measureを取得
                for(int j=0;j<measures.getLength();j++){
                    Node measure = measures.item(j);
                    Node measure_parent = measure.getParentNode();
                    // Removes the now-emptied original measures along with anything still left in
                    // them; the copies inside hands are not direct children of the block, so they
                    // stay.
                    if(measure_parent.getNodeName().equals("block")){
                        ((Element)blocks.item(i)).removeChild(measures.item(j));  
                        j--;
                    }
                }
            }
            
           //ブロック内の同じstaffのhandに子供を移動
            blocks = Doc.getElementsByTagName("block");
            for(int i=0;i < blocks.getLength();i++){
                // Staff numbers from 0 up to max_hand are tried in turn; the hand list is queried
                // again each time because merging removes hands.
                for(int ii=0;ii <= max_hand;ii++){
                    hands = ((Element)blocks.item(i)).getElementsByTagName("hand");
                    if(hands.getLength() == 0){
                        continue;
                    }
                    int cnt = 0;
                    Node hand0 = hands.item(0);

                    for(int j=0;j< hands.getLength();j++){
                        Node hand = hands.item(j);
                        if(Integer.parseInt(((Element)hand).getAttribute("_staff")) == ii){
                            // The first hand with a staff value keeps its place. Each later hand
                            // with the same value hands all its children to it and is removed, so
                            // a block with hands of staff 1, 2, 1, 2 ends with one hand per staff.
                            if(cnt != 0){
                                NodeList hand_child = hand.getChildNodes();
                                // l never advances: each move shrinks the live child list, so item
                                // 0 is always the next child until none remain.
                                for (int l=0;l<hand_child.getLength();){
                                    hand0.appendChild(hand_child.item(l));
                                }
                                hand.getParentNode().removeChild(hand);             
                                j--;
                            }else{
                                hand0 = hands.item(j);
                                cnt++;
                            }
                        }
                    }
                }
            }
            
            //2 partのレプリカ(include parts)をblock直下に作成
            
            blocks = Doc.getElementsByTagName("block");
            int numm_blocks = blocks.getLength();
            for(int i=0;i<numm_blocks;i++){                   
                Node block = blocks.item(i);
                Node part = block.getParentNode();
                // A shallow clone of the block's part keeps its id and other attributes. The
                // block's other children are moved into it, and m-- makes up for the live list
                // losing each one.
                Node block_part = part.cloneNode(false);
                block.appendChild(block_part);

                NodeList children = block.getChildNodes();
                for(int m=0;m<children.getLength();m++){
                    Node child = children.item(m);
                    if(!child.getNodeName().equals("part")){
                        block_part.appendChild(child);
                        m--;  //1つ上げたので戻す
                    }
                }    
            }

            //3 blockをbraille-score直下に上げる
           
            blocks = Doc.getElementsByTagName("block");
            for(int i=0;i < blocks.getLength();i++){
                Node block = blocks.item(i);
                Node block_parent = block.getParentNode();
                Node block_grantparent = block_parent.getParentNode();
                // Lifted blocks are appended at the end of braille-score, so the current index now
                // holds the next block. The result is all first-part blocks, then the second
                // part's, and so on, after the old parts.
                if(block_grantparent.getNodeName().equals("braille-score")){
                    block_grantparent.appendChild(block);
                    i--;  //1つ上げたので戻す
                }
            }

            //4　親パート消す

            parts = Doc.getElementsByTagName("part");
            for(int i=0;i < parts.getLength();i++){
                Node part = parts.item(i);
                Node part_parent = part.getParentNode();
                // Only parts directly under braille-score are removed, discarding any children
                // they still hold; the part copies inside blocks stay.
                if(part_parent.getNodeName().equals("braille-score")){
                    ((Element)part_parent).removeChild(part);
                     i--;
                }
            }

            //5　ブロック内の子供を master_part = part-list順で先頭の part へ繋げる
            
            //masterのpartのブロックのリストを保存
            Node[] master_block = new Node[blocks_num];
            String[] block_num = new String[blocks_num];
            String master_id = part_id[0];
            parts = Doc.getElementsByTagName("part");
            int cnt=0;
            for(int ii=0;ii < parts.getLength();ii++){
                // Blocks of the master part, the first score-part, are recorded with their _num,
                // which is the number of their first measure.
                if(((Element)parts.item(ii)).getAttribute("id").equals(master_id)){
                    master_block[cnt] = parts.item(ii).getParentNode();
                    block_num[cnt] = ((Element)parts.item(ii).getParentNode()).getAttribute("_num");
                    cnt++;
                }
            }
            
            //part list順に各パートを並べて行く
            
            parts = Doc.getElementsByTagName("part");
            for(int ii=0;ii < parts.getLength();ii++){
                String id = ((Element)parts.item(ii)).getAttribute("id");
                if(!id.equals(master_id)){
                    String part_block_num = ((Element)parts.item(ii).getParentNode()).getAttribute("_num");
                    int id_num = -1;
                    // A part copy joins the master block whose _num equals its own; if several
                    // match, the last one wins.
                    for(int i=0;i<cnt;i++){
                        if(part_block_num.equals(block_num[i])){
                            id_num = i;
                        }
                    }
                    // A part with no matching master block stays in its own block.
                    if(id_num >= 0){
                        master_block[id_num].appendChild(parts.item(ii));
                    }
                }
            }
            
            //子供のないblockを削除
            NodeList d_blocks = Doc.getElementsByTagName("block"); //blockを取得
            int num_d_blocks = d_blocks.getLength();
            Node[] d_block_buff = new Node[num_d_blocks];
            for(int i=0;i<num_d_blocks;i++){
                d_block_buff[i] = d_blocks.item(i);
            }
            
            for(int i=0;i<num_d_blocks;i++){
                // Blocks whose part copy moved to a master block are now empty and are removed;
                // the array copy keeps the removals from shifting the list.
                if(!d_block_buff[i].hasChildNodes()){   //子供がない
                    d_block_buff[i].getParentNode().removeChild(d_block_buff[i]);
                }
            }
        
            
        }catch(Exception e){
            // Any error in building the blocks ends this step and leaves the document partly
            // rebuilt.
            ppw.println("W000008 第" + i_part + "パート　" + i_measure + "小節 " + "点字楽譜形式への構成でエラーが発生しました");
            SystemCode.ExecCode = 1;
        } 
    }
    

}
