/*
 * Parses a downloaded byte buffer into a W3C DOM Document and keeps it as this executor's
 * downloaded object. The base class fetches and unzips the bytes in doRun, then hands them to
 * doProcessData here.
 */
package com.pr.software.beppegrillo.asyncFramework.http;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public abstract class HttpGetDomDocumentRunnableExecutor extends HttpGetRunnableExecutorBase<org.w3c.dom.Document> {
	
    public HttpGetDomDocumentRunnableExecutor(String url) {
		super(url);
	}
	
	@Override
    public void doProcessData(byte[] uncompressedBuffer) throws Exception {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Turning off external general and parameter entities stops the parser from fetching
            // outside resources named in the document. A parser that rejects either feature is
            // used with its defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // not every parser supports these features
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        ByteArrayInputStream is = new ByteArrayInputStream(uncompressedBuffer);
        mObject = db.parse(is);
        is.close();
        // normalize merges adjacent text nodes and drops empty ones under the root, so readers see
        // one text node per run of text.
        mObject.getDocumentElement().normalize();
    }	
}
