/*
 * Tests OctalSymbol's conversions of letters, digits, chord names and tagged sentences, each with
 * strings that are traced cell by cell.
 */
package javaapplication1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * OctalSymbol's cell tables and conversions, and ReplaceTitle behind them. The expected cells
 * are read off the tables: A "10", B "30", C "11", M "51"; upper 1 "10", 0 "23"; lower 7 "66".
 */
public class OctalSymbolTest {

    private final OctalSymbol os = new OctalSymbol();

    @Test
    public void convertsSentencesWithPrefixes() {
        // A letter run is preceded by 06, and a digit run is preceded by 8047. The 80 in front of
        // 06 appears only after digits, so "AB12C" gives 06 A B, 8047 1 2, 80 06 C.
        assertEquals("06" + "1030" + "8047" + "1030" + "80" + "06" + "11", os.Sentence2Braille("AB12C"));
        // a sentence that starts with a digit has no 80 before its first letter run's prefix
        assertEquals("8047" + "10" + "80" + "06" + "10", os.Sentence2Braille("1A"));
        assertEquals("", os.Sentence2Braille(""));
        // Without prefixes, the digit has no mapping and becomes the unmapped cell 87.
        assertEquals("10" + "30" + "87", os.AlphabetSentence2BrailleWithoutPrefix("AB1"));
    }

    @Test
    public void mapsLettersAndMarks() {
        assertEquals("10", os.Alphabet2BrailleSymbol('A'));
        assertEquals("56", os.Alphabet2BrailleSymbol('Z'));
        // Only upper-case letters are in the table, so a lower-case letter gives 87.
        assertEquals("87", os.Alphabet2BrailleSymbol('a'));
        assertEquals("87", os.Alphabet2BrailleSymbol('@'));
        assertEquals("40", os.Alphabet2BrailleSymbol("."));
        assertEquals("2222", os.Alphabet2BrailleSymbol('-'));
        assertEquals("7667", os.Alphabet2BrailleSymbol('(') + os.Alphabet2BrailleSymbol(')'));
        assertEquals("15", os.Alphabet2BrailleSymbol('#'));
    }

    @Test
    public void convertsNumbersUpToSevenDigits() {
        // 305 converts digit by digit to the upper cells 3, 0 and 5. Zero still gives one cell,
        // and a number of eight digits gives an empty string.
        assertEquals("11" + "23" + "12", os.Num2BrailleSymbol(305));
        assertEquals("10301113123133", os.Num2BrailleSymbol(1234567));
        assertEquals("", os.Num2BrailleSymbol(12345678));
        assertEquals("23", os.Num2BrailleSymbol(0));
        // The same digits as lower cells.
        assertEquals("22" + "46" + "24", os.Num2DownBrailleSymbol(305));
        assertEquals("20602226246266", os.Num2DownBrailleSymbol(1234567));
        assertEquals("", os.Num2DownBrailleSymbol(12345678));
    }

    @Test
    public void convertsChordNames() {
        // C gives 11, m takes the cell of M, 51, and 7 gives its lower cell 66.
        assertEquals("11" + "51" + "66", os.AlphabetAndDownNumber2BrailleSymbol("Cm7"));
        // a space is a blank cell, an unknown mark stays unmapped, # is the sharp
        assertEquals("10" + "15" + "00" + "87" + "33", os.AlphabetAndDownNumber2BrailleSymbol("A# /G"));
        assertEquals("66", os.AlphabetAndDownNumber2BrailleSymbol('7'));
        assertEquals("30", os.AlphabetAndDownNumber2BrailleSymbol('B'));
        assertEquals("87", os.AlphabetAndDownNumber2BrailleSymbol('m'));
    }

    @Test
    public void convertsSentencesWithTags() {
        // Each tag's code is copied as it stands. The text between tags is converted on its own
        // with its own prefix, so a space gives 00 and the lower-case e is upper-cased.
        assertEquals("061030" + "80" + "0611" + "00" + "0613" + "15" + "0612" + "8047" + "10",
                os.Sentence2BrailleWithTag("AB<80>C D<15>e1"));
        assertEquals("80" + "061030", os.Sentence2BrailleWithTag("<80>ab"));
        assertEquals("", os.Sentence2BrailleWithTag(""));
    }
}
