package javaapplication1;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecondStep {
    public static int measure_div;
    public static int unit1;
    public static int unit1_tmp;
    public static int note_duration;
    private int CR_blank;
    private boolean beat_first_note = true;
    
    private static PrintWriter ppw;
    
    private static String i_part, i_measure;
    
    private boolean measure_CR_flag = true;

    
    
    private int num_wordfull = 100;
    
    private int melody_length;
    private int code_length;
    
    private int page_ww;
    
    private boolean break_note_flag;

    private int beat_duration;
    
    /* 
     * 拍子、調号、曲想用語などattribute-allの各要素を行幅に合わせて折り返す
     * attribute-allの先頭にblankを付け、最後にCRを付ける
     */
    
    void setAttributeAll(Document Doc) {
		try {
	        NodeList attribute_alls = Doc.getElementsByTagName("attribute-all");
			int attributeAll_CRoffset = 12; 
			// Only one CR is added, before the first attribute-all, in its parent.
			if (attribute_alls.getLength() > 0){
				Node CR;
				CR = Doc.createElement("CR");
				attribute_alls.item(0).getParentNode().insertBefore(CR,attribute_alls.item(0));
			}
			for (int i = 0; i < attribute_alls.getLength(); i++) {
				// 最後にCRBlankを付加するためBlankを作っておく
				Node blank;
				blank = Doc.createElement("blank");
				// Every attribute-all starts with an 8-column blank, counted like any other child
				// in the width sum.
				attribute_alls.item(i).insertBefore(blank,attribute_alls.item(i).getFirstChild());
				((Element)blank).setAttribute("_b-code", "00000000");
				
				NodeList attribute_all_children;
				Node attribute_all_child [];
				int child_cnt = 0;
				Node child;
				int bcode_total_length = 0;
				int bcode_length = 0;
				attribute_all_children = attribute_alls.item(i).getChildNodes();
				// getChildNodes is live, so the element children are copied first; j then stays
				// valid if the tree changes during the loop.
				attribute_all_child = new Node[attribute_all_children.getLength()];
				for (int j = 0; j < attribute_all_children.getLength(); j++) {
					if (!attribute_all_children.item(j).getNodeName().substring(0,1).equals("#")) {
						attribute_all_child[child_cnt] = attribute_all_children.item(j);
						child_cnt++;
					}
				}
				String b_code;
				// cutCode results go here, so one word-full can yield at most 100 pieces.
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
						
						
						// metronome and word-full reserve 8 extra columns, but the 8 zeros are
						// appended only when the element fits on the current line.
						int offset = 0;
						if (child.getNodeName().equals("metronome") || child.getNodeName().equals("word-full")) {
							offset = 8;
						}
						
						// word-full挟み込みおよび蹴られテスト
						if (bcode_total_length + bcode_length + offset > page_ww) {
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
											if (bcode_total_length + cut_code[k].length() + 2 > page_ww) {
												// CROffsetも含める
												// 前の語の末尾に折り返しのコードを付ける
												cut_code[k-1] = cut_code[k-1] + "80000000000000";
												// Width of one chunk is page_ww minus 2 minus
												// attributeAll_CRoffset, and this is its ceiling
												// division. With page_ww 40 the chunk is 26 columns,
												// so a 60-column piece gives (59/26)+1 = 3 chunks of
												// 26, 26 and 8. page_ww must exceed 14 or the
												// divisor is zero or negative.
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
												// A piece that fits costs its length plus 2 for the
												// 00 separator added to the previous piece; the
												// first piece gets no separator.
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
										// Fewer than 4 columns left means pad and wrap after the
										// word-full; otherwise it ends with 4 zeros.
										if (bcode_total_length + 4 > page_ww){
											// 行末詰め
											for (int k = 0; k < page_ww - bcode_total_length - bcode_length; k++) {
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
									CR(Doc, child, false, attributeAll_CRoffset ,0);
									b_code = b_code + "0000";
									((Element)child).setAttribute("_b-code", b_code);
									bcode_total_length = bcode_length + 4;
								} else {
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
        	// An error stops all remaining attribute-all elements; changes already made to Doc
        	// stay.
        	ppw.println("W0000003 拍子や調号、曲想用語の処理でエラーが発生しました");
        	SystemCode.ExecCode = 1;
        }
	}
	
	/**
	 * Sums _b-code lengths of the element children and returns the new line total; on error the
	 * input total is returned.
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
			
			// On overflow a CR goes before the attributes node and the new line counts 2 plus its
			// length: total 35, length 8 and page_ww 40 give 10.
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

	int getMeasureCode (Document Doc, Node now_node, int total_length) {
		// CRの行頭に拍子を付けるフラグをON
		measure_CR_flag = true;
		NodeList measure_children;
		measure_children = ((Element)now_node).getChildNodes();
		int measure_length = total_length;
		try {
			// measure_div is updated only when _divisions is present, so it carries over from the
			// previous measure; getUnitLength runs after that update.
			String div = ((Element)now_node).getAttribute("_divisions");
			((Element)now_node).getAttribute("number");
			if (!div.equals("")) {
				measure_div = Integer.parseInt(div);
			}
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
	
	int getMelodyCode(Document Doc, Node now_node, int total_length) {
		melody_length = total_length;
		// A one-element array so checkCodeLine can update the grace length.
		int grace_length[] = new int[1];
		try {
			NodeList melody_children;
			melody_children = ((Element)now_node).getChildNodes();
			int num_melody_children_tmp = melody_children.getLength(),num_melody_children = 0;
			boolean grace_flag = false;
			int child_cnt = 0;
			grace_length[0] = 0;
			String d_start = "";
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
			if (buwake.length() > 0) {
				// buwakeがある場合は行頭に拍子を付けない
				measure_CR_flag = false;
			}
			
			int i   = 0;
			Node child, beat_first_node = null;
			// note-durationがunit1で割り切れない場合を判定する。beat_durationをnote-durationが来るたびに変化させるがリセットしない
			beat_duration = 0;
			Node thirdNode = null;
			
			String next_code="";
			String grace_type, grace_type_a;
			int next_code_length;
			
			code_length = 0;
			// unit1_tmp is the modulus below, so unit1 must be non-zero or the melody ends in the
			// error branch.
			unit1_tmp = unit1;
			break_note_flag = false;
			beat_first_note = true;

			String grace_check = "off";
			String melody_child_name;
			boolean next_code_flag = false;
					
			int beat_first_note_i = 0;
			while (i < num_melody_children) {
				next_code_length = 0;
				next_code = "";
				grace_type = "";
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
						code_length = code_length + getTremoloGroupCode(child, next_code_buff);
						next_code_length = next_code_length + next_code_buff[0];
					} else
					if (melody_child_name.equals("word"))	{
				        note_duration = 0;
					} else
					if (melody_child_name.equals("note"))	{
						System.out.println("before note code-length = "+code_length);
						grace_type = ((Element)child).getAttribute("g_type");
						grace_type_a = ((Element)child).getAttribute("g_type_a");
						grace_check = ((Element)child).getAttribute("grace");
						// Notes marked after-grace add no code length here.
						if (!grace_type_a.equals("after")){
					        code_length = code_length + getNoteCode(child, note_code_buff, wordfull_code);
							next_code = ((Element)child).getAttribute("next-code");
							System.out.println("note getNoteCode next_code : " + next_code +" code-length = "+code_length);
							next_code_length = next_code_length + next_code.length();
							((Element)child).getElementsByTagName("word-full");
							d_start = ((Element)child).getAttribute("_d-start");
						}
					} else
					if (melody_child_name.equals("chord"))	{
						grace_type = ((Element)child).getAttribute("g_type");
						grace_type_a = ((Element)child).getAttribute("g_type_a");
				        grace_check = ((Element)child).getAttribute("grace");
						if (!grace_type_a.equals("after")){
							code_length = code_length + getChordCode(child, note_code_buff, wordfull_code);
							next_code = ((Element)child).getAttribute("next-code");
							next_code_length = next_code_length + next_code.length();
						}
					} else
					if (melody_child_name.equals("in-accord-group")) {
						getInAccordGroup(Doc, child, now_node);					
						next_code_length = 0;
						note_duration = 0;
					} else
					if (melody_child_name.equals("barline")) {
						code_length = code_length + getBarlineCode(child);
					} else
					if (melody_child_name.equals("jumpmark")) {
						System.out.println("jumpmark code_length = "+code_length);
						code_length = code_length+ getJumpmarkCode(Doc, child, CR_blank);
						System.out.println("code_length = "+code_length);
						// セーニョが入るのでbeatリセット
						note_duration = 0;
					}
					
					
					if (code_length != 0) {
						if (beat_duration % unit1_tmp == 0) {
							// 強拍の開始位置をとっておく
							if (!grace_flag) beat_first_note_i = i;
						}
						if (melody_child_name.equals("note") || melody_child_name.equals("chord")) {
							grace_type = ((Element)child).getAttribute("g_type");
							grace_type_a = ((Element)child).getAttribute("g_type_a");
							// Consecutive before-grace notes keep adding to grace_length; it is
							// cleared only after a plain note that does not follow a grace note.
							if (grace_type_a.equals("before")) {
								// 前に付く装飾音の長さを足し込む
								grace_length[0] = grace_length[0] + note_code_buff[0] + note_code_buff[1] + note_code_buff[2] + note_code_buff[3];
								grace_flag = true;
							} else if (grace_type.equals("after")) {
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
		    	        // Grace notes never trigger a line check; their length rides with the
		    	        // following note.
		    	        if (!break_note_flag && grace_flag) {
		    	        	System.out.println("grace音なので継続　code_length = "+ code_length);
		    				beat_first_note = false;
		    			} else {
					        child_cnt++;
						    // A line check runs only at a beat boundary: zero duration,
						    // beat_duration plus note_duration a multiple of unit1_tmp, or the
						    // last child. With unit1_tmp 4, beat_duration 2 and note_duration 2
						    // the sum 4 triggers it.
						    if (note_duration == 0 || ((beat_duration + note_duration) % unit1_tmp == 0) || (i == (num_melody_children-1))) {
						    	beat_first_note = true;
					        	int CR_offset = 2;
					        	// CR_offset is 0 when a non-grace note has a next-code, else 2.
					        	if ((next_code_length > 0) && (!grace_check.equals("on")))
				        		{
					        		CR_offset = 0;
				        		} 
					        	// An exact fit with next-code 00 drops the next-code from the
					        	// check.
					        	if ((melody_length + code_length) == (page_ww - CR_offset) && next_code.equals("00")){
					        		// 行末ちょうどでnext-codeが00の場合はリセット
					        		next_code_length = 0;
					        	}
					        	
					        	System.out.println( melody_child_name + " : melody_length = "+ melody_length + " code_length = " + code_length +" next_code_length = "+next_code_length +" CR_offset = "+ CR_offset);    
					        	
					        	System.out.println("call checkCode Line i = "+i);
				    	    	// checkCodeLine returns the index to continue from; the loop then
				    	    	// adds 1.
				    	    	i = checkCodeLine(Doc, child, i, next_code_length, 
				    	    			beat_first_note, beat_first_note_i, note_code_buff, wordfull_code, melody_child, CR_offset, grace_length, grace_check);
					        	System.out.println("return checkCode Line i = "+i);
					        } else {
					        	// 拍をまたがるNoteリズムはその場では拍動継続させず次の拍に送りコード仮登録して次に送る
					        	beat_duration = beat_duration + note_duration;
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
}
