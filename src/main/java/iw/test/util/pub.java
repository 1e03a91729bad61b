/*
 * Static helpers for Integration Server services that work on IData pipelines. resolveBaseDir
 * turns a base directory hint and a package name into a directory under packages/, and the save,
 * restore and read paths all build their files from it; IData XML coding writes and reads the
 * files, and a SAX parse from the shared, once-configured parserFactory checks well-formedness.
 * select walks nested IData and arrays and collects values a predicate accepts, keyed by a path
 * string. invoke runs a service locally or through a remote alias, caching recent successful
 * connects in aliasTimestamps, and either rethrows errors or reports them in $success, $message
 * and $error-type.
 */
package iw.test.util;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.logging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * All fields and methods are static, so the parser factory and the alias cache are shared by every
 * caller in the JVM.
 */
public final class pub
 {
 // fields
 
 private static SAXParserFactory parserFactory = SAXParserFactory.newInstance() ;
 /**
  * Maps an alias name to the System.currentTimeMillis value of its last successful TCP connect; it
  * is a concurrent map because invoke may run on many service threads at once.
  */
 @SuppressWarnings("rawtypes")
 private static Map aliasTimestamps = new ConcurrentHashMap() ;
 /**
  * Socket connect timeout used by isHostReachable when an alias has no fresh cache entry.
  */
 private static int connectTimeout = 1000 ;  // in msec
 
 /**
  * Each setFeature has its own try, so a parser that rejects one feature still gets the others;
  * the exceptions are ignored and parsing goes on with the factory defaults for that feature.
  */
 static
  {
  // the XML checks below only test well-formedness: keep them from resolving external entities and DTDs
  try { parserFactory.setFeature ( "http://xml.org/sax/features/external-general-entities" , false ) ; } catch ( Exception e ) { }
  try { parserFactory.setFeature ( "http://xml.org/sax/features/external-parameter-entities" , false ) ; } catch ( Exception e ) { }
  try { parserFactory.setFeature ( "http://apache.org/xml/features/nonvalidating/load-external-dtd" , false ) ; } catch ( Exception e ) { }
  }
 
 // <p>
 // Sets the output variable <code>$actualBaseDir</code>:
 // <ul>
 //   <li><i>$baseDir</i> if set and absolute, rooted at '/' or '\' or below ./packages</li>
 //   <li>packages/<i>$package</i>/<i>$baseDir</i> for any other <i>$baseDir</i> if <i>$package</i> set</li>
 //   <li>packages/<i>$package</i> if only <i>$package</i> set</li>
 // </ul>
 public static final void getActualBaseDir ( IData pipeline )
  {
  // Example: $baseDir "tests" with $package "MyPkg" gives "packages/MyPkg/tests"; with neither
  // set, resolveBaseDir returns null and that null is what gets put.
  IDataMap map = new IDataMap ( pipeline ) ;
  String baseDir = map.getAsNonEmptyString ( "$baseDir" ) ;
  String pkg     = map.getAsNonEmptyString ( "$package" ) ;
  String actualBaseDir = resolveBaseDir ( baseDir , pkg ) ; 
  map.put ( "$actualBaseDir" , actualBaseDir ) ;
  }
 
 /**
  * Example: pipeline {a=1, b=2} becomes {$document={a=1, b=2}}; key order is kept because each
  * pair is inserted after the previous one.
  */
 public static final void pipelineToDocument ( IData pipeline )
  {
  IDataCursor ci = pipeline.getCursor() ;
  IData document = IDataFactory.create() ;
  IDataCursor co = document.getCursor() ;
  while ( ci.next() )
   co.insertAfter ( ci.getKey() , ci.getValue() ) ;
  // The copy is finished before the source is drained; clearing first would leave nothing to copy.
  co.destroy() ;
  // Rewind so the delete loop starts at the first element and removes every key until delete
  // reports nothing left.
  ci.first() ;
  while ( ci.delete() ) {} ;
  // The pipeline is empty here, so $document becomes its only key.
  ci.insertBefore ( "$document" , document ) ;
  ci.destroy() ;
  }
 
 public static final void restorePipelineFromFile ( IData pipeline ) throws ServiceException
  {
  IDataCursor ci = pipeline.getCursor() ;

  String path         = IDataUtil.getString ( ci , "$path" ) ;
  String asDocument   = IDataUtil.getString ( ci , "$asDocument" ) ;
  String baseDir      = IDataUtil.getString ( ci , "$baseDir" ) ;
  String pkg          = IDataUtil.getString ( ci , "$package" ) ;
  // $include-raw defaults to false when missing.
  boolean includeRaw  = IDataUtil.getBoolean ( ci , "$include-raw" , false ) ; 
  IData pipelineFromFile ;
  // A missing, empty or "true" $asDocument keeps the caller's pipeline and adds the loaded
  // $document, $problematic and optional $raw; any other value replaces the whole pipeline with
  // the document's own keys, e.g. a file holding {x=1} with $asDocument "false" leaves just {x=1}.
  if ( asDocument == null || "".equals ( asDocument ) || "true".equals ( asDocument ) )
   {
   pipelineFromFile = readPipelineFromFile ( baseDir , path , pkg , includeRaw ) ;
   // IDataUtil.merge copies the loaded keys into the caller's pipeline.
   IDataUtil.merge ( pipelineFromFile , pipeline ) ;
   // Drop the control inputs so only the loaded results remain next to the caller's other keys.
   IDataUtil.remove ( ci , "$path" ) ;
   IDataUtil.remove ( ci , "$asDocument" ) ;
   IDataUtil.remove ( ci , "$baseDir" ) ;
   IDataUtil.remove ( ci , "$package" ) ;
   IDataUtil.remove ( ci , "$include-raw" ) ;
   }
  else
   {
   // $include-raw is not honoured here, since only the contents of $document survive.
   pipelineFromFile = readPipelineFromFile ( baseDir , path , pkg , false ) ;
   // Rewind before draining so every key, including $path and the other inputs, is removed.
   ci.first() ;
   while ( ci.delete() ) {} ;
   // The document's top-level keys become the pipeline's keys.
   IDataUtil.merge ( IDataUtil.getIData ( pipelineFromFile.getCursor() , "$document" ) , pipeline ) ;
   }
  }
 
 public static final void savePipelineToFile ( IData data )
  {
  IDataMap map = new IDataMap ( data ) ;
  IData pipeline     = map.getAsIData ( "$document" ) ;
  String raw         = map.getAsNonEmptyString ( "$raw" ) ;
  String path        = map.getAsNonEmptyString ( "$path" ) ;
  String baseDir     = map.getAsNonEmptyString ( "$baseDir" ) ;
  String pkg         = map.getAsNonEmptyString ( "$package" ) ;
  // This key has no $ prefix and defaults to true, so an existing file is replaced unless
  // overwrite is explicitly false.
  boolean overwrite  = map.getAsBoolean ( "overwrite" , true) ;
  
  // Success is the default; the catch block below is the only place that changes these outputs.
  String success = "true" ;
  String message = String.format ( logging.getMessage ( "ut3" ) ) ;
  try
   {
   // When $document is present it wins and $raw is ignored.
   if ( pipeline != null)
    {
    // file should be written from a 'document' variable
    writePipelineToFile ( pipeline , baseDir , path , pkg , overwrite ) ;
    }
   else
    {
    // file should be written from a 'raw' string variable
    if ( path == null ) throw new ServiceException ( String.format ( logging.getMessage ( "ut1" ) ) ) ;
    String actualBaseDir = resolveBaseDir ( baseDir , pkg ) ;
    File file = new File ( actualBaseDir , path ) ;
    // An existing file with overwrite false raises the ut6 error, which the catch below turns into
    // $success "false".
    if ( file.exists() && ! overwrite ) 
     throw new ServiceException ( String.format ( logging.getMessage ( "ut6" ) , file.toString() ) ) ;
    file.getAbsoluteFile().getParentFile().mkdirs() ; 
    if ( raw == null ) throw new ServiceException ( String.format ( logging.getMessage ( "ut2" ) , path ) ) ;
    // $raw must both decode as IData XML and pass a SAX parse before anything is written.
    IDataXMLCoder xmlcoder = new IDataXMLCoder() ;
    InputStream is = new ByteArrayInputStream ( raw.getBytes ( "utf-8" ) ) ;
    IData document = xmlcoder.decode ( is ) ;
    is.close() ;
    // isWellFormedXml returns false instead of throwing, so the error here is the ut4 message with
    // the file name.
    if ( ! isWellFormedXml ( raw ) ) throw new ServiceException ( String.format ( logging.getMessage ( "ut4" ) , file ) ) ;
    if ( document == null ) throw new ServiceException ( String.format ( logging.getMessage ( "ut5" ) , file ) ) ;  
    // The raw text is written as UTF-8 bytes exactly as given, not re-encoded from the decoded
    // document.
    Files.write ( file.toPath() , raw.getBytes ( "utf-8" ) ) ;
    logging.log ( "iw.test.util" , Level.DEBUG , String.format ( logging.getMessage ( "ut7" ) , file.toString() ) ) ;
    }
   }
  catch ( Exception e )
   {
   // Every exception, including the ServiceExceptions thrown above, ends here and nothing
   // propagates to the caller.
   success = "false" ;
   message = e.getClass().getName() + ": " + e.getMessage() ;
   logging.log ( "iw.test.util" , Level.ERROR , message ) ;
   // At most five frames are logged: i runs 0 to 4, and the break happens after frame 4 is logged.
   StackTraceElement[] stack = e.getStackTrace() ;
   for ( int i = 0 ; i < stack.length ; i++ )
    {
    logging.log ( "iw.test.util" , Level.ERROR , stack[i].toString() ) ;
    if ( i > 3 ) break ;
    }
   }
  // Both outputs are set on success and on failure.
  map.put ( "$success" , success ) ;
  map.put ( "$message" , message ) ;
  }
  
 // ---( 'public' methods )---
 
 /**
  * This method collects elements of the given IData object where 
  * the given predicate returns true.
  * The resulting IData object contains
  * the collected elements, keyed by their path, in the order they appear in the original IData object.
  * 
  * @param input the IData object to collect elements from
  * @param predicate the predicate function to apply to each element
  * @return the elements satisfying the predicate
  */
 public static IData select ( IData input , ValueSelector predicate )
  {
  // Recursion starts at root path "/" with a fresh output map; a null input gives an empty IData.
  return selectRecursive ( input , predicate , null , null ) ;
  }
 
 /**
  * Builds paths by appending the key to basePath, "(n)" for the nth repeat of a key, "[i]" for
  * array indexes, and "/" before descending; the single output map is shared by all recursive
  * calls.
  */
 private static IData selectRecursive 
                       ( 
                       IData input , 
                       ValueSelector predicate , 
                       String basePath , 
                       IDataMap output )
  {
  if ( basePath == null ) basePath = "/" ;
  if ( output == null ) output = new IDataMap() ;
  if ( input == null ) return output.getIData() ;
  logging.log ( "iw.test.util" , Level.DEBUG , "[select] base path: " + basePath ) ;
  // Per-level occurrence counts; for keys a, b, a the paths are /a, /b and /a(1).
  Map counters = new Hashtable() ;
  IDataCursor ci = input.getCursor() ;
  while ( ci.next() )
   {
   Object value       = ci.getValue() ;
   String key         = ci.getKey() ;
   Integer i          = (Integer)counters.get ( key ) ;
   int counter        ;
   if ( i == null ) counter = 0 ;
   else counter = i.intValue() + 1 ;
   counters.put ( key , counter ) ;
   String currentPath = basePath + key ;
   if ( counter > 0 ) currentPath += "(" + counter + ")" ; 
   // The predicate sees the container itself first, so an accepted IData is stored and its
   // accepted children are stored too.
   if ( predicate.isSelected ( value ) ) 
    {
    logging.log ( "iw.test.util" , Level.DEBUG , "[selected] " + currentPath ) ;
    output.put ( currentPath , value ) ;
    }
   // IData[] is tested before IData and Object[][] before Object[] because both array types are
   // also Object[]; the other order would treat documents and rows as leaves.
   if ( value instanceof IData[] )
    {
    IData[] value_as_idata_array = (IData[])value ;
    for ( int i1 = 0 ; i1 < value_as_idata_array.length ; i1++ )
     {
     // Example: the third element of /list is searched with base path /list[2]/.
     String currentPath1 = currentPath + "[" + i1 + "]" ;
     selectRecursive ( value_as_idata_array[ i1 ] , predicate , (currentPath1 + "/") , output ) ;
     }
    }
   else if ( value instanceof IData )
    selectRecursive ( (IData)value , predicate , (currentPath + "/") , output ) ;
   else if (  value instanceof Object[][] )
    {
    Object[][] value_as_array_2 = (Object[][])value ;
    for ( int i1 = 0 ; i1 < value_as_array_2.length ; i1++ )
     {
     // Null rows are skipped, but null cells in a row are still passed to the predicate.
     if ( value_as_array_2[ i1 ] == null ) continue ;
     for ( int i2 = 0 ; i2 < value_as_array_2[ i1 ].length ; i2++ )
      {
      // Example: row 1, column 0 of /t is stored as /t[1][0]; cells are leaves and are never
      // searched further.
      String currentPath2 = currentPath + "[" + i1 + "][" + i2 + "]" ;
      if ( predicate.isSelected ( value_as_array_2[ i1 ][ i2 ] ) ) 
       {
       output.put ( currentPath2 , value_as_array_2[ i1 ][ i2 ] ) ;
       logging.log ( "iw.test.util" , Level.DEBUG , "[selected] " + currentPath2 ) ;
       }
      }
     } 
    }
   else if ( value instanceof Object[] )
    {
    Object[] value_as_array = (Object[])value ;
    for ( int i1 = 0 ; i1 < value_as_array.length ; i1++ )
     {
     String currentPath1 = currentPath + "[" + i1 + "]" ;
     if ( predicate.isSelected ( value_as_array[ i1 ] ) )
      {
      output.put ( currentPath1 , value_as_array[ i1 ] ) ;
      logging.log ( "iw.test.util" , Level.DEBUG , "[selected] " + currentPath1 ) ;
      }
     }
    }
   }
  // Recursive calls ignore this return value; only the outermost call's result is used.
  return output.getIData() ;
  }
 
 /**
  * Examples: (null, "A") gives "packages/A"; ("tests", "A") gives "packages/A/tests"; ("/tmp/x",
  * "A"), ("./packages/B", "A") and ("tests", null) are returned unchanged; (null, null) and ("",
  * null) give null, and new File(null, path) then resolves path against the working directory.
  */
 private static String resolveBaseDir ( String baseDirHint , String pkg )
  {
  String baseDir = null ;
  if ( baseDirHint == null || baseDirHint.equals ( "" ) )
   { 
   // The empty statement is the "leave null" branch.
   if ( pkg == null || pkg.equals ( "" ) ) ;
   else baseDir = "packages/" + pkg ;
   }
  else 
   {
   File baseDirFile = new File ( baseDirHint ) ;
   // The empty branches keep the hint unchanged; only the last else prefixes packages/ and the
   // package name.
   if ( baseDirFile.isAbsolute() );
   else if ( baseDirHint.startsWith ( "/" ) || baseDirHint.startsWith ( "\\" ) );
   else if ( baseDirHint.matches ( "^(\\.(\\/|\\\\))?packages.*" ) );
   else if ( pkg == null || pkg.equals ( "" ) );
   else baseDirHint = "packages/" + pkg + "/" + baseDirHint ;
   baseDir = baseDirHint ;  
   }
  return baseDir ;
  }
 
 public static void writePipelineToFile
                     (
                     IData document , 
                     String baseDir , 
                     String path 
                     ) throws ServiceException
  {
  // No package is applied and an existing file is always overwritten.
  writePipelineToFile ( document , baseDir , path , null , true ) ;
  }
 
 /**
  * Save a document at the given file
  * @param document
  * @param baseDir the optional target base directory
  * @param path
  * @param pkg like 'package' input parameter
  * @param overwrite
  */
 private static void writePipelineToFile 
                     (
                     IData document , 
                     String baseDir , 
                     String path , 
                     String pkg , 
                     boolean overwrite
                     ) throws ServiceException
  {
  // The path is required; the base directory may resolve to null.
  if ( path == null ) throw new ServiceException ( String.format ( logging.getMessage ( "ut1" ) ) ) ;
  String actualBaseDir = resolveBaseDir ( baseDir , pkg ) ;
  File file = new File ( actualBaseDir , path ) ;
  // Existence is checked before the parent directories are created.
  if ( file.exists() && ! overwrite ) 
   throw new ServiceException ( String.format ( logging.getMessage ( "ut6" ) , file.toString() ) ) ;
  file.getAbsoluteFile().getParentFile().mkdirs() ;
  if ( document == null )
   throw new ServiceException ( String.format ( logging.getMessage ( "ut2" ) , path ) ) ;
  IDataXMLCoder coder = new IDataXMLCoder() ;
  // The document is written as IData XML.
  coder.writeToFile ( file , document ) ;
  logging.log ( "iw.test.util" , Level.DEBUG , String.format ( logging.getMessage ( "ut7" ) , file.toString() ) ) ;
  } 
 
 /**
  * Read the pipeline file at the given path and return it
  * as <code>$document</code> in a new IData object.
  * @param baseDir the optional base directory, can be empty string.
  * @param path the file path relative to the base directory
  * @return IData
  */
 public static IData getPipelineFromFile ( String baseDir , String path ) throws ServiceException
  {
  // No package and no raw text, so the result holds $document and $problematic "false".
  return readPipelineFromFile ( baseDir , path , null , false ) ;
  }
 
 /**
  * Read the pipeline file at the given path and return it
  * as <code>$document</code> in a new IData object.
  * @param baseDir the optional base directory, can be empty string.
  * @param path the file path relative to the base directory
  * @param pkg optional package name
  * @param addRaw when set to 'true', also checks the document for problematic
  *        objects and adds the contents of the file as the String <code>$raw</code>.
  * @return IData
  */
 private static IData readPipelineFromFile
                      (
                      String baseDir , 
                      String path ,
                      String pkg ,
                      boolean addRaw
                      ) throws ServiceException
  {
  logging.log 
   ( 
   "iw.test.util" , 
   Level.DEBUG , 
   "[getPipelineFromFile]" + 
   " package: " + pkg + 
   "; baseDir: " + baseDir +
   "; path: " + path +
   "; includeRaw: " + addRaw 
   ) ;
 
   IDataMap res = new IDataMap() ;
   File file = null ;
   
   try
    {
    // An empty base directory is handled the same as a missing one.
    if ( "".equals ( baseDir ) ) baseDir = null ;
    String actualBaseDir = resolveBaseDir ( baseDir , pkg ) ;
    file = new File ( actualBaseDir , path ) ;
    // This and every other failure below is rewrapped by the catch with the file name.
    if ( ! file.exists() ) throw new ServiceException ( file + " does not exist" ) ;
    IDataXMLCoder coder = new IDataXMLCoder() ;
    // The file is decoded by the IData coder and then SAX-parsed on its own; isValidXmlFile throws
    // on malformed content, so the boolean result is not needed.
    IData document = coder.readFromFile ( file ) ;
    isValidXmlFile ( file ) ;
    res.put ( "$document" , document ) ;
    // $problematic is always put as "true" or "false" and stays "false" when addRaw is off,
    // because the check is skipped.
    boolean problematic = false ;
    if ( addRaw ) problematic = containsProblematicObjects ( document ) ;
    res.put ( "$problematic" , String.valueOf ( problematic ) ) ;
    // The raw text is read back as UTF-8.
    if ( addRaw ) res.put ( "$raw" , new String ( Files.readAllBytes ( file.toPath() ) , "utf-8" ) ) ;
    }
   catch ( Exception e )
    {
    // The message names the file and the original exception class, so callers see one
    // ServiceException type for missing files, decode errors and invalid XML.
    throw new ServiceException 
     ( 
     "Cannot restore pipeline: '" + file + 
     "': " + e.getClass().getName() + 
     ": " + e.getMessage() ) ;
    }
    
  return res.getIData() ;  
  }
 
 /**
  * A new parser per call means concurrent calls never share one; with no content handler the parse
  * only checks well-formedness, and any exception means false.
  */
 private static boolean isWellFormedXml ( String xml )
  {
  boolean res = true ;
  try
   {
   SAXParser parser = parserFactory.newSAXParser() ;
   XMLReader reader = parser.getXMLReader() ;
   reader.parse ( new InputSource ( new ByteArrayInputStream ( xml.getBytes ( "utf-8" ) ) ) ) ;
   }
  catch ( Exception e )
   {
   res = false ;
   }
  return res ; 
  }
 
 /**
  * Check whether the given file has valid XML format.
  * @throws ServiceException if file does not have valid XML format.
  * @return true if has valid XML format
  */
 private static boolean isValidXmlFile ( File file ) throws ServiceException
  {
  // create an InputStream object
  FileInputStream istream = null ;
  try
   {
   // Unlike isWellFormedXml this throws on failure, so it returns true whenever it returns at all.
   istream = new FileInputStream ( file ) ;
   // parse a file containing XML
   SAXParser parser = parserFactory.newSAXParser() ;
   XMLReader reader = parser.getXMLReader() ;
   reader.parse ( new InputSource ( istream ) ) ;
   }
  catch ( Exception e )
   {
   throw new ServiceException 
    ( file.getPath() + " does not contain valid XML: " + e.getClass().getName() + ": " + e.getMessage() ) ;
   }
  finally
   {
   // The stream is closed on success and on failure, and close errors are ignored.
   if ( istream != null ) 
    {
    try { istream.close() ; } catch ( IOException e ) { } ;
    }
   }
  return true ;
  }

 /**
  * Check whether given pipeline contains any objects that cannot be written as XML.
  */
 @SuppressWarnings("unchecked")
 private static boolean containsProblematicObjects ( IData pipeline )
  {
  // Depth-first check that stops at the first problem: a repeated key at the same level, an empty
  // IData[], or a value of a type outside String, String[], String[][], Double, Long, Boolean,
  // IData and IData[]; null values pass. Example: {a="x", n=Integer 5} returns true at n.
  IDataCursor ci = pipeline.getCursor() ;
  // A fresh set per level, so the same key in a parent and in a child is allowed.
  Set      keys  = new HashSet() ;
  while ( ci.next() )
   {
   String key = ci.getKey() ;
   if ( keys.contains ( key ) )
    {
    // reject IData objects having the same key (like <k>a</k><k>b</k>) occuring
    // multiple times at the same hierarchic level
    logging.log ( "iw.test.util" , Level.DEBUG , "[containsProblematicObjects] detected duplicate key :'" + key + "'" ) ;
    return true ;
    }
   logging.log ( "iw.test.util" , Level.TRACE , "[containsProblematicObjects] adding key '" + key + "' to the set" ) ;
   keys.add ( key ) ;
   Object value = ci.getValue() ;
   if ( value != null ) 
    logging.log 
     ( 
     "iw.test.util" , 
     Level.TRACE , 
     "[containsProblematicObjects]: " + ci.getValue().getClass().getName() + ": " + ci.getKey() + "=" + value ) ;
   else 
    logging.log ( "iw.test.util" , Level.TRACE , "[containsProblematicObjects]: " + ci.getKey() + "=" + value ) ;
   if ( value instanceof IData ) 
    {
    if ( containsProblematicObjects ( (IData)value ) ) 
     {
     logging.log ( "iw.test.util" , Level.DEBUG , "[containsProblematicObjects] detected problem for key :'" + key + "'" ) ;
     return true ;
     }
    }
   else if ( value instanceof IData[] ) 
    {
    IData[] value_as_idata_array = (IData[])value ;
    // An empty document list counts as a problem.
    if ( value_as_idata_array.length == 0 )
     {
     logging.log ( "iw.test.util" , Level.DEBUG , "[containsProblematicObjects] Zero length IData[] detected for key :'" + key + "'" ) ;
     return true ;
     }
    for ( int i = 0 ; i < value_as_idata_array.length ; i++ )
     if ( containsProblematicObjects ( value_as_idata_array[ i ] ) )
      {
      logging.log 
       ( "iw.test.util" , Level.DEBUG , "[containsProblematicObjects] detected problem for key :'" + key + "'[" + i + "]" ) ;
      return true ;
      }
    }
   else if ( value != null
          && ! ( value instanceof java.lang.String )
          && ! ( value instanceof java.lang.String[] )
          && ! ( value instanceof java.lang.String[][] )
          && ! ( value instanceof java.lang.Double )
          && ! ( value instanceof java.lang.Long )
          && ! ( value instanceof java.lang.Boolean )
             ) 
    {
    logging.log 
     ( "iw.test.util" , Level.DEBUG , "[containsProblematicObjects] detected unsupported type problem for key :'" + key + "'" ) ;
    return true ;
    }
   }
  return false ;
  }
 
 public static void invoke ( String serviceName , IData inputObject ) throws ServiceException
  {
  // Runs synchronously when local.
  invoke ( serviceName , inputObject , false ) ;
  }
 
 /**
  * Invoke the given service locally, or remotely through 'wm.server.remote:invoke'
  * when <code>$alias</code> names a remote server alias other than '(local)'.
  * Unless <code>throwExceptionOnError</code> is 'true', errors are reported
  * in <code>$success</code>, <code>$message</code> and <code>$error-type</code>.
  */
 public static void invoke 
                     ( 
                     String serviceName , 
                     IData inputObject , 
                     boolean runAsync 
                     ) throws ServiceException
  {
  // Outputs such as $success and $message are put through this map onto inputObject.
  IDataMap map = new IDataMap ( inputObject ) ;
  String alias = map.getAsNonEmptyString ( "$alias" ) ;
  // take the 'throw exception' flag out of the pipeline
  String throwExceptionOnError = (String)map.remove ( "throwExceptionOnError" ) ;
  // do remote invoke when alias given
  if ( map.containsKey ( "$alias" ) && ( alias != null ) && ! alias.equals ( "" ) && ! "(local)".equals ( alias ) ) 
   {
   // $service and $close travel inside inputObject as inputs of wm.server.remote:invoke, together
   // with $alias.
   map.put ( "$service" , serviceName ) ;
   map.put ( "$close" , false ) ;
   try
    {
    boolean isAliasReachable = false ;
    // check whether alias reachable
    if 
     ( 
     aliasTimestamps.containsKey ( alias ) && 
     ( (Long)aliasTimestamps.getOrDefault ( alias , 0L ) ).longValue() > ( System.currentTimeMillis() - 1000 * 60 * 60 )
     )
     {
     // found fairly recent existing alias
     isAliasReachable = true ;
     }  
    else
     {
     // check if alias exists
     IDataMap aliasLookup = new IDataMap() ;
     aliasLookup.put ( "alias" , alias ) ;
     // The alias settings are read from aliasLookup, the same IData passed to the lookup service.
     Service.doInvoke ( NSName.create ( "wm.server.remote:getAliasValues" ) , aliasLookup.getIData() ) ;
     IData aliasValues = aliasLookup.getAsIData ( "aliasValues" ) ;
     if ( aliasValues == null ) 
      throw new ServiceException
       ( 
       "Cannot execute remote invoke: alias '" + alias + "' does not exist" ) ;
     IDataMap aliasValuesMap = new IDataMap ( aliasValues ) ;
     String host = aliasValuesMap.getAsNonEmptyString ( "host" ) ;
     int port = aliasValuesMap.getAsInteger ( "port" ) ;
     // Only successful connects are cached, so an unreachable alias is probed again on every call.
     if ( isHostReachable ( host , port , connectTimeout ) ) 
      {
      // reachable - register successful connect
      isAliasReachable = true ;
      aliasTimestamps.put ( alias , System.currentTimeMillis() ) ;
      }
     logging.log ( "iw.test.util" , Level.DEBUG , "Alias '" + alias + "' (" + host + ":" + port + ") available: " + isAliasReachable ) ;
     }
    // This exception is handled by the catch below, like any remote failure.
    if ( ! isAliasReachable )
     throw new ServiceException ( "Remote invoke failed: " + alias + " not reachable" ) ;
    // make serverside remote call
    IData remoteOutput = Service.doInvoke 
                          ( 
                          NSName.create ( "wm.server.remote:invoke" ) , 
                          InvokeState.getCurrentSession() , 
                          inputObject 
                          ) ;
    // The caller's pipeline is cleared first, so afterwards it holds only what the remote invoke
    // returned, minus the temporary keys.
    map.clear() ;
    // merge the status back into this pipeline
    IDataUtil.merge ( remoteOutput , inputObject ) ;
    // clean up all temporary fields
    map.remove ( "$service" ) ;
    map.remove ( "$close" ) ;
    // In throwing mode $success is not set.
    if ( ! "true".equals ( throwExceptionOnError ) ) map.put ( "$success" , "true" ) ;
    return ;
    }
   catch ( Exception e )
    {
    // clean up all temporary fields
    map.remove ( "$service" ) ;
    map.remove ( "$close" ) ;
    // A "timed out" message evicts the cache entry so the next call probes the host again.
    if ( e.getMessage() != null && e.getMessage().contains ( "timed out" ) )
     {
     // register stale connect
     aliasTimestamps.remove ( alias ) ;
     }
    if ( "true".equals ( throwExceptionOnError ) ) 
     throw new ServiceException ( e ) ;
    map.put ( "$success" , "false" ) ; 
    // Client ServiceExceptions are classified by error type; AccessException is tested only inside
    // this branch, after the UnknownService and UnknownHost checks.
    if ( e instanceof com.wm.app.b2b.client.ServiceException )
     {
     com.wm.app.b2b.client.ServiceException serviceException = 
      (com.wm.app.b2b.client.ServiceException)e ;
     if
      ( 
      serviceException.getErrorType().contains ( "UnknownService" ) 
      )
      {
      map.put 
       ( 
       "$message" , 
       "Please install the most recent version of 'IwTestAgent' on the remote host the alias '" + alias + "' points to" ) ;
      }
     else if ( serviceException.getErrorType().contains ( "UnknownHost" ) )
      {
      map.put 
       ( "$message" , "The alias '" + alias + "' points to an unknown host: " + serviceException.getMessage() ) ;
      }
     else if ( e instanceof com.wm.app.b2b.client.AccessException )
      {
      map.put 
       ( "$message" , "Cannot access the remote host pointed to by alias '" + alias + "': " + e.getMessage() ) ;
      }
     else if 
      (
      "com.wm.app.b2b.server.ServiceException".equals ( serviceException.getErrorType() )
      )
      {
      map.put ( "$message" , e.getMessage() ) ;
      }
     else
      { 
      // The fallback branch is the only remote path that also sets $error-type.
      map.put ( "$message" , e.getMessage() ) ;
      map.put ( "$error-type" , serviceException.getErrorType() ) ;
      return ;
      }
     }
    else
     {
     // Other exceptions, such as a missing alias or an unreachable host, get the class name and
     // message.
     map.put ( "$message" , e.getClass().getName() + ": " + e.getMessage() ) ;
     }
    return ;   
    }
   }
  else
   {
   // invoke locally
   try
    {
    // The async call runs on a deep clone in another thread, so nothing it produces reaches this
    // pipeline and $success "true" only means the thread was started.
    if ( runAsync ) 
     {
     IData clone = IDataUtil.deepClone ( inputObject ) ;
     Service.doThreadInvoke ( NSName.create ( serviceName ) , clone ) ;
     }
    else
     {
     // The output IData returned by doInvoke is not used here.
     Service.doInvoke ( NSName.create ( serviceName ) , inputObject ) ;
     }
    if ( ! "true".equals ( throwExceptionOnError ) ) 
     {
     // An existing $success is left as is, so only a missing one is set to "true".
     if ( ! map.containsKey ( "$success" ) )
      map.put ( "$success" , "true" ) ;
     }
    return ;
    }
   catch ( Exception e )
    { 
    if ( "true".equals ( throwExceptionOnError ) ) 
     throw new ServiceException ( e ) ;
    // Local failures always record the exception class as $error-type.
    map.put ( "$success" , "false" ) ;
    map.put ( "$message" , e.getMessage() ) ;
    map.put ( "$error-type" , e.getClass().getName() ) ;
    return ;
    }
   }
  }
 
 /**
  * Opens a TCP connection within timeout ms and closes it at once; any IOException, including a
  * timeout or an unknown host, is logged and gives false.
  */
 private static boolean isHostReachable ( String host , int port , int timeout )
  {
  boolean reachable = false ;
  Socket sock = new Socket() ;
  try
   {
   sock.connect ( new InetSocketAddress ( host , port ) , timeout ) ;
   reachable = true ;
   }
  catch( SocketTimeoutException e )
   {
   logging.log ( "iw.test.util" , Level.ERROR , "SocketTimeoutException when connecting to " + host + ":" + port ) ;
   }
  catch ( IOException e )
   {
   logging.log ( "iw.test.util" , Level.ERROR , "IOException when connecting to " + host + ":" + port + ": " + e.getMessage() ) ;
   }
  finally
   {
   // The socket is closed on every path, and close errors are ignored.
   try {sock.close();}
   catch( Exception e ) {}
   }
  return reachable ;
  }

 }
