/*
 * Parses the bytes once, at construction, into a DOM document and keeps it with one XPath
 * evaluator. Every query goes through nodes, which turns a missing document, no matches or a bad
 * expression into null. The public methods then read text content: the first match, all matches,
 * or key and value pairs built from each match.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Answers XPath queries on an XML reply. Each query answers null where nothing matches, and a
 * reply that is not XML matches nothing.
 */
public class XMLDOMParser
{
    private final XPath xpath = XPathFactory.newInstance().newXPath();
    /**
     * Stays null after a failed parse.
     */
    private Document document;

    public XMLDOMParser( byte[] data )
    {
        try {
            // Any failure, including bytes that are not XML, is logged and swallowed, so bad input
            // does not stop construction.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( data ) );
        } catch ( Exception e ) {
            Log.log( "XMLDOMParser: could not parse - %s", e.getMessage() );
        }
    }

    private NodeList nodes( Object context, String query )
    {
        // A null context here comes from a failed parse, so nothing is evaluated.
        if ( context == null )
            return null;
        try {
            NodeList nodes = (NodeList)xpath.evaluate( query, context, XPathConstants.NODESET );
            // An empty result becomes null, so callers test only for null, and item(0) exists
            // whenever a list is returned.
            return nodes.getLength() > 0 ? nodes : null;
        } catch ( XPathExpressionException e ) {
            Log.log( "XMLDOMParser: bad query %s - %s", query, e.getMessage() );
            return null;
        }
    }

    /** The text of the first match. */
    public String stringFromQuery( String query )
    {
        NodeList nodes = nodes( document, query );
        // Text content joins all descendant text; for example, <a>x<b>y</b></a> gives "xy".
        return nodes != null ? nodes.item( 0 ).getTextContent() : null;
    }

    /** The text of each match. */
    public ArrayList<String> stringsFromXPath( String query )
    {
        NodeList nodes = nodes( document, query );
        if ( nodes == null )
            return null;
        ArrayList<String> strings = new ArrayList<>();
        for ( int index = 0; index < nodes.getLength(); index++ )
            strings.add( nodes.item( index ).getTextContent() );
        return strings;
    }

    /** Each match's text under the key that keyQuery finds within it. */
    public Dictionary dictionaryFromQuery( String query, String keyQuery )
    {
        NodeList nodes = nodes( document, query );
        if ( nodes == null )
            return null;
        Dictionary dictionary = new Dictionary();
        for ( int index = 0; index < nodes.getLength(); index++ ) {
            // keyQuery is evaluated relative to each match, and a match whose key query finds
            // nothing is skipped.
            NodeList keys = nodes( nodes.item( index ), keyQuery );
            if ( keys != null )
                dictionary.setObject( nodes.item( index ).getTextContent(), keys.item( 0 ).getTextContent() );
        }
        return dictionary;
    }

    /** Each matching category's term under its scheme. */
    public Dictionary categoriesFromQuery( String query )
    {
        NodeList nodes = nodes( document, query );
        if ( nodes == null )
            return null;
        Dictionary categories = new Dictionary();
        for ( int index = 0; index < nodes.getLength(); index++ ) {
            // The query must select elements, since each match is cast to Element.
            Element category = (Element)nodes.item( index );
            // The scheme becomes the key and the term the value, so of two categories with the
            // same scheme only the later term is kept.
            categories.setObject( category.getAttribute( "term" ), category.getAttribute( "scheme" ) );
        }
        return categories;
    }
}
