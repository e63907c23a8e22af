/*
 * Downloads an XML feed from the request URL on the worker thread and parses it into a DOM
 * Document. Subclasses read the Document through getDocument in their callbacks.
 */
package com.pr.software.beppegrillo.network;

import java.io.BufferedInputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public abstract class NetworkRssRequest extends NetworkRequestBase {

	private Document mDocument = null;
	
	public NetworkRssRequest(String url, NetworkManagerInterface networkManager) {
		super(url, networkManager);
	}
	
	/**
	 * Null until runImplementation has parsed the feed, and still null if parsing failed.
	 */
	public Document getDocument(){
		return mDocument;
	}

	@Override
	protected void runImplementation() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities of the downloaded feed
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		URL posts = new URL(mURL);
		// openStream performs no HTTP status check, unlike readHttpStream. The stream is closed
		// even when parsing throws.
		BufferedInputStream in = new BufferedInputStream(posts.openStream());
		try {
			mDocument = db.parse(in);
		} finally {
			in.close();
		}
		// normalize merges adjacent text nodes, so each element's text can be read as a single
		// node.
		mDocument.getDocumentElement().normalize();
	}



}
