/*
 * Keeps a text log in ErrorLog.txt in the working directory. OutErrorLog0 empties the file and
 * writes the current date. Each OutErrorLog call then appends one line. Write failures are printed
 * to standard output.
 */
package javaapplication1;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class OutErrorLog {
    /**
     * It has the class name but returns void, so it is an ordinary method rather than a
     * constructor.
     */
    public void OutErrorLog(String measure_num, String d_start, String d_end, String error_message) {

        try {
            File file = new File("ErrorLog.txt");
            FileWriter filewriter = new FileWriter(file,true);
            filewriter.write("measure:"+measure_num+"note d_start:"+d_start+" d_end:"+d_end+" "+error_message+System.lineSeparator());
            filewriter.close();
        }catch(IOException e) {
            System.out.println(e);
        }
    
    }

    public void OutErrorLog0() {

        try {
            File file = new File("ErrorLog.txt");
            FileWriter filewriter = new FileWriter(file,false);
            Date date  = new Date();
            filewriter.write(date.toString()+System.lineSeparator());
            filewriter.close();
        }catch(IOException e) {
            System.out.println(e);
        }
    
    }

}
