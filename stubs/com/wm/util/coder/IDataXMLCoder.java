// Stand-in for the Integration Server's API: reads and writes a pipeline file,
// <IDataXMLCoder version="1.0"> holding one <record> of <value>, <record>, <array>, <number>, <boolean> and <null> entries.
package com.wm.util.coder;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IDataXMLCoder
 {
 // null where the text is not well-formed XML or holds no record
 public IData decode ( InputStream is ) throws IOException
  {
  try
   {
   DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder() ;
   builder.setErrorHandler ( new DefaultHandler() ) ;
   for ( Element child : children ( builder.parse ( is ).getDocumentElement() ) )
    if ( child.getTagName().equals ( "record" ) ) return (IData)read ( child ) ;
   }
  catch ( SAXException | ParserConfigurationException e )
   {
   }
  return null ;
  }

 public IData readFromFile ( File file ) throws IOException
  {
  try ( InputStream is = new FileInputStream ( file ) )
   {
   return decode ( is ) ;
   }
  }

 public void writeToFile ( File file , IData data ) throws ServiceException
  {
  try
   {
   Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument() ;
   Element root      = document.createElement ( "IDataXMLCoder" ) ;
   root.setAttribute ( "version" , "1.0" ) ;
   root.appendChild ( write ( document , null , data ) ) ;
   document.appendChild ( root ) ;
   Transformer transformer = TransformerFactory.newInstance().newTransformer() ;
   transformer.setOutputProperty ( OutputKeys.INDENT , "yes" ) ;
   transformer.transform ( new DOMSource ( document ) , new StreamResult ( file ) ) ;
   }
  catch ( Exception e )
   {
   throw new ServiceException ( e ) ;
   }
  }

 private static List<Element> children ( Element element )
  {
  List<Element> children = new ArrayList<>() ;
  for ( Node node = element.getFirstChild() ; node != null ; node = node.getNextSibling() )
   if ( node instanceof Element ) children.add ( (Element)node ) ;
  return children ;
  }

 private static Object read ( Element element )
  {
  String text = element.getTextContent() ;
  switch ( element.getTagName() )
   {
   case "value"   : return text ;
   case "null"    : return null ;
   case "boolean" : return Boolean.valueOf ( text ) ;
   case "number"  : return "java.lang.Double".equals ( element.getAttribute ( "type" ) ) ? (Object)Double.valueOf ( text ) : Long.valueOf ( text ) ;
   case "record"  :
    IData data = IDataFactory.create() ;
    IDataCursor cursor = data.getCursor() ;
    for ( Element child : children ( element ) ) cursor.insertAfter ( child.getAttribute ( "name" ) , read ( child ) ) ;
    return data ;
   default :
    List<Element> items = children ( element ) ;
    Object[] array      = "2".equals ( element.getAttribute ( "depth" ) ) ? new String[ items.size() ][]
                        : "record".equals ( element.getAttribute ( "type" ) ) ? new IData[ items.size() ] : new String[ items.size() ] ;
    for ( int i = 0 ; i < array.length ; i++ ) array[ i ] = read ( items.get ( i ) ) ;
    return array ;
   }
  }

 private static Element write ( Document document , String name , Object value )
  {
  String tag = value == null ? "null" : value instanceof IData ? "record" : value instanceof Object[] ? "array"
             : value instanceof Boolean ? "boolean" : value instanceof Number ? "number" : "value" ;
  Element element = document.createElement ( tag ) ;
  if ( name != null ) element.setAttribute ( "name" , name ) ;
  if ( value instanceof IData )
   {
   IDataCursor cursor = ( (IData)value ).getCursor() ;
   while ( cursor.next() ) element.appendChild ( write ( document , cursor.getKey() , cursor.getValue() ) ) ;
   }
  else if ( value instanceof Object[] )
   {
   element.setAttribute ( "type" , value instanceof IData[] ? "record" : "value" ) ;
   element.setAttribute ( "depth" , value instanceof Object[][] ? "2" : "1" ) ;
   for ( Object item : (Object[])value ) element.appendChild ( write ( document , null , item ) ) ;
   }
  else if ( value != null )
   {
   if ( value instanceof Number ) element.setAttribute ( "type" , value.getClass().getName() ) ;
   element.setTextContent ( value.toString() ) ;
   }
  return element ;
  }
 }
