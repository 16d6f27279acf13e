package param;

/**
 * The settings of one run, read by FirstStep and SecondStep.
 */
public class exec_paramter {

    public int page_width = 32;             //1行のマス数
    public int page_length = 22;            //1ページの行数
    public int num_measure_per_line = 4;    //1ブロックの小節数
    // A comma list such as "4,3,2": when not empty, the measures of blocks 1, 2, 3... (see
    // FirstStep.mkBlock).
    public String num_measure_lines = "";
}
