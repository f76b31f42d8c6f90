/*
 * Base for sync response parsers: it copies count and the valid, auth and service flags from the
 * factory when constructed and turns the response's list into word objects. getWords takes the
 * first "list" element, keeps its children whose names end in "el" and reads w, from, to, base,
 * time and an optional action from each. The w text is Base64-decoded into the word, and time is
 * taken as seconds. A bad time is recorded by clearing the valid flag rather than by stopping the
 * parse.
 */
package com.evrivo.sync;

import android.util.Log;

import com.evrivo.almawrid.arabic_english.Base64;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class HttpResponseParser {
	
    /**
     * Subclasses get the parsed XML from this through getDocument.
     */
    public SyncResponseParserFactory factory;
    
    private boolean isValid;
    private int count;
    private boolean isAuth;
    private boolean isServiceAvailable;
    
    /**
     * Status is copied once here; afterwards only the setters change it, for example
     * setValid(false) during getWords.
     */
    public HttpResponseParser(SyncResponseParserFactory factory){
        this.factory = factory;
        this.count = factory.getCount();
        this.isValid = factory.isValid();
        this.isAuth = factory.isAuth();
        this.isServiceAvailable = factory.isServiceAvailable();
    }
    
    public boolean isAuth(){
        return isAuth;
    }
    
    public boolean isServiceAvailable(){
        return isServiceAvailable;
    }
    
    public boolean isValid(){
        return isValid;
    }
    
    public int count() {
        return count;
    }

	protected final void setValid(boolean value) {
		this.isValid = value;
	}
	
	protected final void setAuth(boolean value) {
		this.isAuth = value;
	}
	
	protected final void setServiceAvailable(boolean value) {
		this.isServiceAvailable = value;
	}

    /** 
     * Check whether node has list element tag
     * @param node Node 
     * @return boolean value whether node has list element tag
     */

    private boolean isListElement(Node node) {
        // Any node whose name ends in "el" counts, such as "history_el"; text nodes named "#text"
        // do not match.
        return node.getNodeName().endsWith("el");
    }

    /** 
     * Create list items
     * @param document XML Document 
     * @return List<IWordFaforitesSync> list 
     */

    protected List<IWordFaforitesSync> getWords(Document document) {
        // Every list element yields one item, even when parts of it fail to parse.
        List<Element> listElement = parseListResponse(document);
        List<IWordFaforitesSync> list = new LinkedList<IWordFaforitesSync>();
        for (Element el : listElement) {
            IWordSyncImpl wordItem = new IWordSyncImpl();
            String word = XmlUtils.getTextFromNode(el.getElementsByTagName(ELEMENT_TAGS.W).item(0));
            try {
                // If decoding fails, the word stays null and the item is still added.
                wordItem.setWord(new String(Base64.decode(word)));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            String from = XmlUtils.getTextFromNode(el.getElementsByTagName(ELEMENT_TAGS.FROM).item(0));
            String to = XmlUtils.getTextFromNode(el.getElementsByTagName(ELEMENT_TAGS.TO).item(0));
            String base = XmlUtils.getTextFromNode(el.getElementsByTagName(ELEMENT_TAGS.BASE).item(0));
            if (el.getElementsByTagName(ELEMENT_TAGS.ACTION).getLength() > 0) {
                String action = XmlUtils.getTextFromNode(el.getElementsByTagName(ELEMENT_TAGS.ACTION).item(0));
                // An action that fromString does not know leaves the item's action null, as does a
                // missing action tag.
                SyncAction a = SyncAction.fromString(action);
                if (a != null) wordItem.setAction(a);
            }
            // A non-numeric time leaves 0 and marks the parser invalid, but the item is still
            // added; for example "abc" gives time 0 and isValid() false.
            long time = 0;
            try {
                time = Long.valueOf(XmlUtils.getTextFromNode(el.getElementsByTagName(ELEMENT_TAGS.TIME).item(0)));
            } catch (NumberFormatException e) {
                Log.e("Parser error ", "Tag '" + ELEMENT_TAGS.TIME + "' with value " 
                        + el.getElementsByTagName(ELEMENT_TAGS.TIME).item(0).getNodeValue() + " is not long" );
                setValid(false);
            }
            wordItem.setTimeSecond(time);
            wordItem.setBaseId(base);
            wordItem.setToLanguage(to);
            wordItem.setFromLanguage(from);
            list.add(wordItem);
        }
        return list;
    }

    /** 
     * Parse list response
     * @param document XML Document 
     * @return List<Element> list 
     */

    private List<Element> parseListResponse(Document document) {
        // Only the first "list" element in the document is used; a document without one makes the
        // loop throw NullPointerException.
        Node listNode = document.getElementsByTagName(TAGS.LIST).item(0);
        Node root = document.getChildNodes().item(0);
        List<Element> listElement = new LinkedList<Element>();
        for (int i = 0; i < listNode.getChildNodes().getLength(); i++) {
            if (isListElement(listNode.getChildNodes().item(i))) {
                Element el = (Element) listNode.getChildNodes().item(i);
                listElement.add(el);
            }
        }
        return listElement;
    }

    /**
     * Child tag names read from each list element.
     */
    private class ELEMENT_TAGS {

        private static final String ACTION = "action";

        private static final String HISTORY_EL = "history_el";

        private static final String W = "w";
        private static final String BASE = "base";
        private static final String TIME = "time";
        private static final String FROM = "from";
        private static final String TO = "to";
    }

    /**
     * Top-level tag names, visible to the rest of the package.
     */
    static class TAGS {

        public static final String ANS = "ans";

        public static final String LIST = "list";


        public static final String STATUS = "status";

        public static final String COUNT = "count";
    }

}
