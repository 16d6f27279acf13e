/*
 * Tests that OutErrorLog0 restarts ErrorLog.txt with a date line, dropping earlier entries, and
 * that each OutErrorLog call then appends one line built from its four arguments.
 */
package javaapplication1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class OutErrorLogTest {

    @After
    public void removeLog() {
        new File("ErrorLog.txt").delete();
    }

    @Test
    public void startsTheLogWithTheDateAndAppendsOneLineAnEntry() throws Exception {
        long now = System.currentTimeMillis();
        OutErrorLog log = new OutErrorLog();
        // This entry, written before the restart, must not survive it, which is why only three
        // lines remain.
        log.OutErrorLog("9", "0", "4", "old");
        log.OutErrorLog0();
        log.OutErrorLog("3", "0", "4", "first");
        log.OutErrorLog("5", "2", "6", "second");

        List<String> lines = Files.readAllLines(new File("ErrorLog.txt").toPath());
        assertEquals(3, lines.size());
        // The first line must parse in the default Date.toString pattern and lie within a minute
        // of the test's start.
        long date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(lines.get(0)).getTime();
        assertTrue(lines.get(0), Math.abs(date - now) < 60000);
        // The measure is followed by "note" with no space between them.
        assertEquals("measure:3note d_start:0 d_end:4 first", lines.get(1));
        assertEquals("measure:5note d_start:2 d_end:6 second", lines.get(2));
    }
}
