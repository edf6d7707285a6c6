package unnamed;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.tidy.Tidy;

/**
 * Utility class for extracting text from html pages
 */
public final class HtmlTextExtractor {

	/**
	 * extracts text from html page
	 * @param original html source
	 * @return text of the body, or null if the document has no root element
	 * @throws Exception
	 */
	public final String htmlToText(String original)throws Exception{
		//setup the tidy parser
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setQuoteNbsp(true);
		tidy.setQuoteAmpersand(true);
		tidy.setInputEncoding("UTF-8");
		tidy.setOutputEncoding("UTF-8");
		tidy.setRawOut(true);
		
		//create the document
		Document doc = tidy.parseDOM(
				new ByteArrayInputStream(original.getBytes("UTF-8")), null);
		//extract the text from the body of the document
		String text = bodyText(doc.getDocumentElement());
		//handle encoding issues
		if(text != null){
			text = text.replace((char)160,' ');
		}
		return text;
	} 
	
	/**
	 * gets text from body nodes
	 * @param root document element
	 * @return text of the first body element, empty if none, null if root is null
	 */
	private String bodyText(Element root){
		//return if nothing to search
		if(root == null){
			return null;
		}
		
		//default
		String ret = "";
		
		//find body node, if exists
		NodeList body = root.getElementsByTagName("body");
		//if text bodies found
		if(body.getLength()>0) {
			ret = nodeText(body.item(0));
		}
		//respond
		return ret;
	}
	
	/**
	 * gets text from a node
	 * @param node node to read
	 * @return concatenated text of the node's children
	 */
	private String nodeText(Node node) {
		//respond with children nodes
		NodeList children = node.getChildNodes();
		//buffer for output
		StringBuffer buf = new StringBuffer();
		//take child nodes
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeType()) {
			//child nodes possibly with text
			case Node.ELEMENT_NODE:
				buf.append(nodeText(child));
				buf.append(" ");
				break;
			//child nodes for sure with text
			case Node.TEXT_NODE:
				buf.append(((Text) child).getData());
				break;
			//not elements or text, ignore
			default:
				break;
			}
		}
		return buf.toString();
	}
	
}
