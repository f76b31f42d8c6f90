package com.evrivo.sync;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtilsTest {

    /** The list SyncClient writes reads back as the response parsers read their tags. */
    @Test
    public void listWrittenAsTextReadsBack() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element list = doc.createElement("list");
        Element el = doc.createElement("history_el");
        Element word = doc.createElement("w");
        word.appendChild(doc.createTextNode("a&b<c"));
        el.appendChild(word);
        list.appendChild(el);
        doc.appendChild(list);

        String xml = XmlUtils.getStringFromDocument(doc);
        Document read = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes()));
        assertEquals("a&b<c", XmlUtils.getTextFromNode(read.getElementsByTagName("w").item(0)));
        assertEquals("a&b<c", XmlUtils.getTextFromNode(read.getElementsByTagName("history_el").item(0)));
    }
}
