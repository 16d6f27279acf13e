package javaapplication1;

/**
 * Reads a sentence in which a tag, written between "<" and ">", holds cell codes as they are
 * ("<80>" a line end), and turns the text around the tags into cell codes through OctalSymbol.
 */
public class ReplaceTitle {
    private String buffer = "";    //未読の文
    private String text = "";      //直前のタグの前の文

    public void SetBuffer(String st) {
        buffer = st;
        text = "";
    }

    /**
     * Takes the next tag off the buffer and keeps the text in front of it for GetText. With no
     * tag left, the whole rest of the buffer becomes the text and "" is returned.
     */
    public String GetTagCode() {
        int start = buffer.indexOf('<');
        int end = -1;
        if (start >= 0) end = buffer.indexOf('>', start);
        if (end < 0) {
            text = buffer;
            buffer = "";
            return "";
        }
        text = buffer.substring(0, start);
        String tag = buffer.substring(start+1, end);
        buffer = buffer.substring(end+1);
        return tag;
    }

    public String GetText() {
        return text;
    }

    /**
     * Each word, split at spaces, is upper-cased and converted by Sentence2Braille, and the words
     * are joined by the blank cell "00".
     */
    public String StringToBrailleCode(String text) {
        OctalSymbol os = new OctalSymbol();
        String r = "";
        String words[] = text.split(" ");
        for (int i=0;i<words.length;i++) {
            if (i!=0) r = r + "00";
            r = r + os.Sentence2Braille(words[i].toUpperCase());
        }
        return r;
    }

    // Alphabet2BrailleSymbolで変換できず数字でもない1文字を変換する
    public String StringToBrailleCode_ml(String code) {
        char c = code.charAt(0);
        if (Character.isLowerCase(c)) return new OctalSymbol().Alphabet2BrailleSymbol(Character.toUpperCase(c));
        if (c == ' ') return "00";
        return "87"; // 未対応の記号
    }
}
