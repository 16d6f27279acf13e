/*
 * Converts text into strings of two-digit braille cell codes, using fixed tables for capital
 * letters, digits and a few punctuation marks. Sentence2Braille walks a string once and inserts a
 * prefix code whenever the input switches between a run of digits and a run of other characters.
 * The WithoutPrefix variant maps each character on its own. Digits have two code sets: num, and
 * num_d, which the AlphabetAndDownNumber methods use. A character missing from the tables yields
 * the marker "87", and the down-number methods then try it as a digit before falling back to
 * ReplaceTitle.
 */
package javaapplication1;

public class OctalSymbol {
   /**
    * The index is the digit value, so num[4] holds the code for 4, and num_d[4] holds that digit's
    * code in the other set.
    */
   private final String num[] = {"23","10","30","11","13","12","31","33","32","21"};
   private final String num_d[] = {"46","20","60","22","26","24","62","66","64","42"};

    /**
     * There are 26 entries, indexed by letter minus 'A', so 'C' maps to alphabet[2].
     */
    private static final String alphabet[] = {"10","30","11","13","12","31","33","32","21","23","50","70",
                                              "51","53","52","71","73","72","61","63","54","74","27",
                                              "55","57","56"};


    
    public String AlphabetSentence2BrailleWithoutPrefix(String st) {
     String r = "";
    
     int length = st.length();   
     for (int i=0;i<length;i++){
         // There are no run prefixes here, so a digit or lowercase letter comes out as "87".
         r = r + Alphabet2BrailleSymbol(st.charAt(i));   
     }

     return r;       
    }
 
    
   public String Sentence2BrailleWithTag(String st) {
      String r;
      String tag_c,text;

      r = "";

      ReplaceTitle rt = new ReplaceTitle();
      rt.SetBuffer(st);
      
      // At most 20 tag/text pairs are taken from the buffer, and the loop stops early once both
      // come back empty.
      for (int i=0;i<20;i++) {
         tag_c = rt.GetTagCode();
         text = rt.GetText();

         if (tag_c.equals("")&&text.equals("")) break;
         
         String t = rt.StringToBrailleCode(text); // 記号列
         r=r+t;
         r = r+tag_c; 
      }
      return r;
   }
   
   
    public String Sentence2Braille (String st) {
        String r;
        boolean numb = false;
        boolean alph = false;
        int n;

        r = "";
        
        int length = st.length();   
        for (int i=0;i<length;i++){
            // Subtracting 48 ('0') puts a digit character in 0..9; any other character falls
            // outside that range and takes the letter branch.
            n = st.charAt(i)-48;
            if (n>=0 && n<10) {
                // Each flag is set by its own branch and cleared by the other, so a prefix is
                // written only at the start of a run; for example, "A1" gives "06"+"10" and then
                // "8047"+"10".
                if (!numb) {
                    r = r + "8047";
                    numb = true;
                }
                r = r + Num2BrailleSymbol(n); 
                alph = false;
            }else {
                if (!alph){
                    // The "80" separator goes only between runs, never before the first character.
                    if (i!=0) {
                        r = r + "80";
                    }
                    r = r + "06";
                    alph = true;
                }
                r = r + Alphabet2BrailleSymbol(st.charAt(i));
                numb = false;
            }
        }
        return r;       
    }

    public String AlphabetAndDownNumber2BrailleSymbol(String wd) {
        String word = new String();
        String w = new String();
        for (int j=0;j<wd.length();j++) {
            w = AlphabetAndDownNumber2BrailleSymbol_s(wd.substring(j,j+1));
            word = word + w;    
        
        }    
        return word;
    }

        

    public String AlphabetAndDownNumber2BrailleSymbol_s(String code) {
        int n;
        String c = Alphabet2BrailleSymbol(code);
       
        if (!c.equals("87")) return c;


        n = -1;
        
        // A digit parses here; any other character is passed whole to ReplaceTitle.
        try {
            n = Integer.parseInt( code );
            return Num2DownBrailleSymbol(n);
        } catch (NumberFormatException e) {
            // 数字でもない文字はReplaceTitleで変換する
            ReplaceTitle RT = new ReplaceTitle();
            return RT.StringToBrailleCode_ml(code);

        }
    }

    public String Alphabet2BrailleSymbol(String code) {
        // Only the first character is used, and an empty string makes charAt throw.
        return Alphabet2BrailleSymbol(code.charAt(0));
    }

    public String AlphabetAndDownNumber2BrailleSymbol(char code) {
        int n;
        String c = Alphabet2BrailleSymbol(code);

        if (!c.equals("87")) return c;
        
        n = -1;

        try {
            n = Integer.parseInt( String.valueOf(code)); // char -> 文字列 -> 数字
        } catch (NumberFormatException e) {
        };

        // n stays -1 when the character is not a digit, so the marker is returned unchanged.
        if (n==-1) return "87";
        return Num2DownBrailleSymbol(n);
    }

    public String Alphabet2BrailleSymbol(char code) {
        
        // Any character not listed below lands outside 0..25 unless it is a capital letter;
        // lowercase 'a', for instance, gives 32 and so "87".
        int j=code-'A';

        if (code == '.') return "40"; 
        if (code == '-') return "2222";
        if (code == '_') return "2222";
        if (code == '(') return "76";
        if (code == ')') return "67";
        if (code == '-') return "44";
        if (code == '\'') return "04"; // apostrophe
        if (code == ':') return "22"; 
        if (code == ';') return "06";
        if (code == '?') return "46";
        if (code == '!') return "26";
        if (code == ',') return "02";

        if (code == '#') return "15";
        
        
        // 大文字A-Z以外は未対応の記号"87"を返す
        if (j>25) return "87";
        if (j<0) return "87";
         
        return alphabet[j];
    }

    public String Num2BrailleSymbol(int num_t) {
        int j;
        String r;
        r = "";

        j=0;
        while(true) {
            // Digits are prepended starting from the lowest one, so 42 gives "30" and then
            // "13"+"30".
            r = num[num_t%10] + r;
            if (num_t<10) break;
            num_t = num_t / 10;

            j++;
            
            if (j < 7) continue;
            break;
        }
           
        // j counts divisions: a 7-digit number ends with j at 6, while an eighth digit pushes j to
        // 7 and the result is dropped as empty.
        if (j>=7) {return ""; } // 7桁を超える数字は扱わない.
        return r;
           
    }


    public String Num2DownBrailleSymbol(int num_t) {
        int j;
        String r;
        r = "";

        j=0;
        while(true) {
            // This walks the digits the same way as Num2BrailleSymbol, but takes codes from num_d.
            r = num_d[num_t%10] + r;
            if (num_t<10) break;
            num_t = num_t / 10;

            j++;
            
            if (j < 7) continue;
            break;
        }
           
        if (j>=7) {return ""; } // 7桁を超える数字は扱わない.
        return r;


    }

}
