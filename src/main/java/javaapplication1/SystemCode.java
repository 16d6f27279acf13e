package javaapplication1;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The exit status of a run, and the part id and measure number that the steps' warnings name.
 */
public class SystemCode {

    public static int ExecCode = 0;    //終了コード　0:正常　1:警告あり

    //ノードが属するpartのid属性（なければ""）
    public static String getPartId(Node node){
        return getAncestorAttribute(node, "part", "id");
    }

    //ノードが属するmeasureのnumber属性（なければ""）
    public static String getMeasureNumber(Node node){
        return getAncestorAttribute(node, "measure", "number");
    }

    // The node itself counts as its own nearest ancestor.
    private static String getAncestorAttribute(Node node, String tag, String attribute){
        for(Node n = node; n != null; n = n.getParentNode()){
            if(n.getNodeName().equals(tag)){
                return ((Element)n).getAttribute(attribute);
            }
        }
        return "";
    }
}
