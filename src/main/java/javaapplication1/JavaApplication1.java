/*
 * Converts one score from XML to XML: it parses the input file into a DOM, runs FirstStep.reconst
 * and then SecondStep.analyse on that same Document with a settings object filled from the
 * optional arguments, and writes the changed Document to the output path as UTF-8. Both steps
 * share one append-mode writer on ErrorLog.txt, which OutErrorLog0 restarts first, and the static
 * SystemCode.ExecCode, which is reset before the steps and returned afterwards as the exit status.
 */
package javaapplication1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import param.exec_paramter;

/**
 * The start: lays out one braille score file, with the warnings in ErrorLog.txt.
 */
public class JavaApplication1 {

    /**
     * Printed by run when fewer than the two file arguments are given.
     */
    static final String USAGE = "usage: java -jar javaapplication1-1.0.jar INPUT.xml OUTPUT.xml"
            + " [page_width [page_length [num_measure_per_line [num_measure_lines]]]]";

    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    // 終了コードを返す　0:正常　1:警告あり、入力エラー　2:引数不足
    static int run(String[] args) throws Exception {
        // Returns 2 before the log is touched or any file is opened.
        if (args.length < 2) {
            System.err.println(USAGE);
            return 2;
        }
        exec_paramter para = new exec_paramter();
        // Options are positional, so page_length can only be set by also giving page_width. A
        // non-numeric value makes Integer.parseInt throw out of run. The fourth option stays a
        // string for the settings to split.
        if (args.length > 2) para.page_width = Integer.parseInt(args[2]);
        if (args.length > 3) para.page_length = Integer.parseInt(args[3]);
        if (args.length > 4) para.num_measure_per_line = Integer.parseInt(args[4]);
        if (args.length > 5) para.num_measure_lines = args[5];

        // Restarts ErrorLog.txt before the writer below opens it in append mode, so the steps'
        // warnings follow the fresh first line.
        new OutErrorLog().OutErrorLog0();
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream("ErrorLog.txt", true), StandardCharsets.UTF_8))) {
            Document Doc;
            try {
                // A missing or non-XML input prints the parser's message and returns 1 before the
                // transform, so no output file is created.
                Doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
            } catch (Exception e) {
                System.err.println(e.getMessage());
                return 1;
            }
            // ExecCode is static, so without this reset a warning from an earlier run in the same
            // JVM would carry over; the tests call run repeatedly.
            SystemCode.ExecCode = 0;
            new FirstStep().reconst(Doc, para, pw);
            new SecondStep().analyse(Doc, para, pw);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(Doc), new StreamResult(new File(args[1])));
        }
        // Read after try-with-resources has closed the writer, so every warning line is already
        // flushed to the log.
        return SystemCode.ExecCode;
    }
}
