/*
 * Tests the services of pub by running each one as the server would, on a pipeline built from
 * key/value pairs, and checking the pipeline it leaves behind. The file tests share a JUnit
 * temporary folder: one service saves and another restores, so both directions of the pipeline XML
 * format are exercised. The invoke tests call pub.invoke on a map's pipeline and read the outputs
 * it leaves in that same map, for a local call, a background call and calls through remote aliases
 * set as system properties.
 */
package iw.test.util;

import static org.junit.jupiter.api.Assertions.*;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class pubTest
 {
 @TempDir
 File dir ;

 // runs the service as the server does, on a pipeline of the given key/value pairs
 static IDataMap run ( String service , Object... pairs ) throws Exception
  {
  IData pipeline = IDataFactory.create() ;
  IDataCursor cursor = pipeline.getCursor() ;
  // Each even index holds a key and the next index holds its value; insertAfter keeps the given
  // order and lets a key repeat, which pipelineToDocument's test needs.
  for ( int i = 0 ; i < pairs.length ; i += 2 ) cursor.insertAfter ( (String)pairs[ i ] , pairs[ i + 1 ] ) ;
  // The part before the colon names the class and the part after it names the method; the result
  // is the pipeline itself unless the service returns its own IData.
  return new IDataMap ( Service.doInvoke ( NSName.create ( "iw.test.util.pub:" + service ) , pipeline ) ) ;
  }

 static String actualBaseDir ( String baseDir , String pkg ) throws Exception
  {
  // getAsNonEmptyString gives null for an empty result as well as for a missing one.
  return run ( "getActualBaseDir" , "$baseDir" , baseDir , "$package" , pkg ).getAsNonEmptyString ( "$actualBaseDir" ) ;
  }

 @Test
 void getActualBaseDirFollowsItsRules () throws Exception
  {
  // By these expectations, a base directory starting with / or ./ is kept, a relative one goes
  // under packages/<package>, an empty package leaves it as given, an empty base gives the package
  // folder, and no inputs give no output.
  assertEquals ( "/abs/dir" , actualBaseDir ( "/abs/dir" , "P" ) ) ;
  assertEquals ( "./packages/Q/x" , actualBaseDir ( "./packages/Q/x" , "P" ) ) ;
  assertEquals ( "packages/P/config" , actualBaseDir ( "config" , "P" ) ) ;
  assertEquals ( "config" , actualBaseDir ( "config" , "" ) ) ;
  assertEquals ( "packages/P" , actualBaseDir ( "" , "P" ) ) ;
  assertNull ( actualBaseDir ( null , null ) ) ;
  }

 @Test
 void pipelineToDocumentMovesEveryEntryInOrder () throws Exception
  {
  // Key a repeats with b between its two entries, so the test also shows that the document keeps
  // duplicates in their order.
  IDataCursor cursor = run ( "pipelineToDocument" , "a" , "1" , "b" , "2" , "a" , "3" ).getIData().getCursor() ;
  assertTrue ( cursor.next() ) ;
  assertEquals ( "$document" , cursor.getKey() ) ;
  IDataCursor document = ( (IData)cursor.getValue() ).getCursor() ;
  // $document must be the only entry left, so the inputs were moved into it, not copied.
  assertFalse ( cursor.next() ) ;
  StringBuilder entries = new StringBuilder() ;
  while ( document.next() ) entries.append ( document.getKey() + "=" + document.getValue() + ";" ) ;
  assertEquals ( "a=1;b=2;a=3;" , entries.toString() ) ;
  }

 @Test
 void selectKeysTheChosenValuesByTheirPaths ()
  {
  IDataMap sub = new IDataMap() ;
  sub.put ( "sub" , "x" ) ;
  IData input = IDataFactory.create() ;
  IDataCursor cursor = input.getCursor() ;
  // Only the second key entry holds x, so the expected /key(1) counts a key's occurrences from 0.
  // List and array items get [index], nested entries /name, and a string table two indexes.
  cursor.insertAfter ( "key" , "no" ) ;
  cursor.insertAfter ( "key" , "x" ) ;
  cursor.insertAfter ( "list" , new IData[] { sub.getIData() } ) ;
  cursor.insertAfter ( "doc" , sub.getIData() ) ;
  cursor.insertAfter ( "arr" , new String[] { "a" , "b" , "x" } ) ;
  cursor.insertAfter ( "table" , new String[][] { { "a" } , { "x" } } ) ;
  // Five values equal x, and each one comes back as a key holding its path, in document order.
  IDataCursor selected = pub.select ( input , value -> "x".equals ( value ) ).getCursor() ;
  StringBuilder paths = new StringBuilder() ;
  while ( selected.next() ) paths.append ( selected.getKey() + ";" ) ;
  assertEquals ( "/key(1);/list[0]/sub;/doc/sub;/arr[2];/table[1][0];" , paths.toString() ) ;
  }

 /**
  * Two values share the key k, and the second one holds non-ASCII characters, so this text tests
  * both repeated keys and the file's encoding.
  */
 static final String RAW = "<IDataXMLCoder version=\"1.0\"><record><value name=\"k\">v</value><value name=\"k\">gr\u00fc\u00dfe</value></record></IDataXMLCoder>" ;

 @Test
 void savedRawXmlIsRestored () throws Exception
  {
  // The folder sub does not exist yet, so a true $success shows that the save creates it.
  IDataMap saved = run ( "savePipelineToFile" , "$baseDir" , dir.getPath() , "$path" , "sub/p.xml" , "$raw" , RAW ) ;
  assertEquals ( "true" , saved.getAsNonEmptyString ( "$success" ) ) ;
  // With $include-raw true, restore is expected to return the file text unchanged as $raw and the
  // record as $document, and to drop its own $path and $include-raw inputs.
  IDataMap restored = run ( "restorePipelineFromFile" , "$baseDir" , dir.getPath() , "$path" , "sub/p.xml" , "$include-raw" , "true" ) ;
  assertEquals ( RAW , restored.getAsNonEmptyString ( "$raw" ) ) ;
  assertEquals ( "true" , restored.getAsNonEmptyString ( "$problematic" ) ) ;  // the key k repeats
  // A lookup by key finds the first entry, so this reads v, the first k.
  assertEquals ( "v" , new IDataMap ( restored.getAsIData ( "$document" ) ).getAsNonEmptyString ( "k" ) ) ;
  assertFalse ( restored.containsKey ( "$path" ) || restored.containsKey ( "$include-raw" ) ) ;
  // With $asDocument false the record's entries are expected directly in the pipeline, and no
  // $document is made.
  IDataMap asPipeline = run ( "restorePipelineFromFile" , "$baseDir" , dir.getPath() , "$path" , "sub/p.xml" , "$asDocument" , "false" ) ;
  // Each remove takes the first remaining k, so the two calls read v and then the second value in
  // file order.
  assertEquals ( "v" , asPipeline.remove ( "k" ) ) ;
  assertEquals ( "gr\u00fc\u00dfe" , asPipeline.remove ( "k" ) ) ;
  assertFalse ( asPipeline.containsKey ( "$document" ) || asPipeline.containsKey ( "$path" ) ) ;
  }

 /**
  * Every fault is expected as $success false with its text in $message; callers match only a
  * fragment of that text.
  */
 static String saveFault ( Object... pairs ) throws Exception
  {
  IDataMap map = run ( "savePipelineToFile" , pairs ) ;
  assertEquals ( "false" , map.getAsNonEmptyString ( "$success" ) ) ;
  return map.getAsNonEmptyString ( "$message" ) ;
  }

 @Test
 void saveReportsItsFaults () throws Exception
  {
  String base = dir.getPath() ;
  // Without $baseDir and $path, the message is expected to end with the missing-path text.
  assertTrue ( saveFault ( "$raw" , RAW ).endsWith ( "No file path given" ) ) ;
  assertTrue ( saveFault ( "$baseDir" , base , "$path" , "a.xml" ).contains ( "Nothing to write" ) ) ;
  // <a> is not well-formed XML, while <a/> is well-formed but holds no record, and each case has
  // its own message.
  assertTrue ( saveFault ( "$baseDir" , base , "$path" , "a.xml" , "$raw" , "<a>" ).contains ( "not well-formed" ) ) ;
  assertTrue ( saveFault ( "$baseDir" , base , "$path" , "a.xml" , "$raw" , "<a/>" ).contains ( "holds no document" ) ) ;
  // The file exists before the save, so overwrite false must refuse it; that key is passed without
  // a $ prefix.
  Files.writeString ( new File ( dir , "a.xml" ).toPath() , RAW ) ;
  assertTrue ( saveFault ( "$baseDir" , base , "$path" , "a.xml" , "$raw" , RAW , "overwrite" , "false" ).contains ( "overwriting is off" ) ) ;
  }

 @Test
 void restoreFailsOnAMissingOrInvalidFile () throws Exception
  {
  // bad.xml exists but does not parse, while missing.xml does not exist; each must fail in the
  // same way.
  Files.writeString ( new File ( dir , "bad.xml" ).toPath() , "<a>" ) ;
  for ( String path : new String[] { "missing.xml" , "bad.xml" } )
   {
   // Unlike save, restore throws ServiceException instead of reporting $success false.
   Exception e = assertThrows ( ServiceException.class , () -> run ( "restorePipelineFromFile" , "$baseDir" , dir.getPath() , "$path" , path ) ) ;
   assertTrue ( e.getMessage().startsWith ( "Cannot restore pipeline: " ) ) ;
   }
  }

 /**
  * An empty document list is expected to mark the restored file problematic, while a list holding
  * one empty document is not; the second round overwrites d.xml.
  */
 @Test
 void problematicObjectsAreDetected () throws Exception
  {
  IDataMap empty = new IDataMap() ;
  empty.put ( "list" , new IData[ 0 ] ) ;
  IDataMap plain = new IDataMap() ;
  plain.put ( "list" , new IData[] { IDataFactory.create() } ) ;
  for ( IDataMap document : new IDataMap[] { empty , plain } )
   {
   pub.writePipelineToFile ( document.getIData() , dir.getPath() , "d.xml" ) ;
   IDataMap restored = run ( "restorePipelineFromFile" , "$baseDir" , dir.getPath() , "$path" , "d.xml" , "$include-raw" , "true" ) ;
   // document == empty makes the expected value "true" in the first round and "false" in the
   // second.
   assertEquals ( String.valueOf ( document == empty ) , restored.getAsNonEmptyString ( "$problematic" ) ) ;
   }
  }

 @Test
 void writtenDocumentReadsBack () throws Exception
  {
  // The values cover the kinds of value the XML format keeps apart: markup characters in a string,
  // one document used both alone and in a list, a ragged string table holding a null, a Long, a
  // Double and a Boolean.
  IDataMap nested = new IDataMap() ;
  nested.put ( "s" , "a < b & c" ) ;
  IDataMap document = new IDataMap() ;
  document.put ( "doc" , nested.getIData() ) ;
  document.put ( "list" , new IData[] { nested.getIData() } ) ;
  document.put ( "table" , new String[][] { { "a" , null } , { "b" } } ) ;
  document.put ( "long" , 5L ) ;
  document.put ( "double" , 1.5 ) ;
  document.put ( "flag" , true ) ;
  File file = new File ( "written-by-pubTest.xml" ) ;  // no folder and no base directory
  try
   {
   // A null base directory when writing and an empty one when reading must both resolve the bare
   // file name to the same file.
   pub.writePipelineToFile ( document.getIData() , null , file.getPath() ) ;
   IDataMap read = new IDataMap ( new IDataMap ( pub.getPipelineFromFile ( "" , file.getPath() ) ).getAsIData ( "$document" ) ) ;
   assertEquals ( "a < b & c" , new IDataMap ( read.getAsIData ( "doc" ) ).getAsNonEmptyString ( "s" ) ) ;
   assertEquals ( "a < b & c" , new IDataMap ( ( (IData[])read.remove ( "list" ) )[0] ).getAsNonEmptyString ( "s" ) ) ;
   // assertArrayEquals compares nested arrays deeply, so the null and the row lengths must survive
   // the round trip.
   assertArrayEquals ( new String[][] { { "a" , null } , { "b" } } , (String[][])read.remove ( "table" ) ) ;
   // The expected values are boxed and compared with equals, so they must come back as Long,
   // Double and Boolean, not as strings.
   assertEquals ( 5L , read.remove ( "long" ) ) ;
   assertEquals ( 1.5 , read.remove ( "double" ) ) ;
   assertEquals ( true , read.remove ( "flag" ) ) ;
   // Saving over the existing file with no overwrite input is expected to succeed.
   assertEquals ( "true" , run ( "savePipelineToFile" , "$path" , file.getPath() , "$raw" , RAW ).getAsNonEmptyString ( "$success" ) ) ;
   }
  finally
   {
   // The file sits in the working directory, outside the temporary folder, so it is deleted even
   // when an assertion fails.
   file.delete() ;
   }
  }
  
 /**
  * Unlike run, this builds the pipeline through a map and returns that same map, so the test reads
  * the outputs pub.invoke left in its pipeline.
  */
 static IDataMap invoke ( String service , Object... pairs ) throws Exception
  {
  IDataMap map = new IDataMap() ;
  for ( int i = 0 ; i < pairs.length ; i += 2 ) map.put ( (String)pairs[ i ] , pairs[ i + 1 ] ) ;
  pub.invoke ( "iw.test.util.pub:" + service , map.getIData() ) ;
  return map ;
  }

 @Test
 void invokeRunsLocally () throws Exception
  {
  // A local call is expected to leave the service's outputs in the pipeline and add $success true.
  IDataMap map = invoke ( "getActualBaseDir" , "$package" , "P" ) ;
  assertEquals ( "packages/P" , map.getAsNonEmptyString ( "$actualBaseDir" ) ) ;
  assertEquals ( "true" , map.getAsNonEmptyString ( "$success" ) ) ;
  // A failure is expected as $success false with $message and $error-type instead of an exception,
  // unless throwExceptionOnError is true.
  map = invoke ( "restorePipelineFromFile" , "$path" , "missing.xml" ) ;
  assertEquals ( "false" , map.getAsNonEmptyString ( "$success" ) ) ;
  assertTrue ( map.getAsNonEmptyString ( "$message" ).startsWith ( "Cannot restore pipeline" ) ) ;
  assertEquals ( ServiceException.class.getName() , map.getAsNonEmptyString ( "$error-type" ) ) ;
  assertThrows ( ServiceException.class , () -> invoke ( "restorePipelineFromFile" , "$path" , "missing.xml" , "throwExceptionOnError" , "true" ) ) ;
  }

 @Test
 void invokeRunsInTheBackground () throws Exception
  {
  IDataMap map = new IDataMap() ;
  map.put ( "$baseDir" , dir.getPath() ) ;
  map.put ( "$path" , "async.xml" ) ;
  map.put ( "$raw" , RAW ) ;
  // The third argument true runs the service in the background; $success is checked at once, while
  // the loop waits up to 100 × 50 ms, five seconds, for the file to appear.
  pub.invoke ( "iw.test.util.pub:savePipelineToFile" , map.getIData() , true ) ;
  assertEquals ( "true" , map.getAsNonEmptyString ( "$success" ) ) ;
  File file = new File ( dir , "async.xml" ) ;
  for ( int i = 0 ; i < 100 && ! file.exists() ; i++ ) Thread.sleep ( 50 ) ;
  assertTrue ( file.exists() ) ;
  }

 @Test
 void invokeRunsThroughARemoteAlias () throws Exception
  {
  // Port 0 lets the system pick a free port; closing the second socket leaves alias down pointing
  // at a port with no listener, while up has one.
  try ( ServerSocket listening = new ServerSocket ( 0 ) ; ServerSocket closed = new ServerSocket ( 0 ) )
   {
   System.setProperty ( "remote.alias.up" , "localhost:" + listening.getLocalPort() ) ;
   System.setProperty ( "remote.alias.down" , "localhost:" + closed.getLocalPort() ) ;
   closed.close() ;
   // Through a reachable alias the outputs and $success are expected as in the local call.
   IDataMap map = invoke ( "getActualBaseDir" , "$alias" , "up" , "$package" , "P" ) ;
   assertEquals ( "packages/P" , map.getAsNonEmptyString ( "$actualBaseDir" ) ) ;
   assertEquals ( "true" , map.getAsNonEmptyString ( "$success" ) ) ;
   // An unknown alias, an unreachable one and an unknown service each give their own $message, the
   // last one mentioning install.
   assertTrue ( invoke ( "getActualBaseDir" , "$alias" , "none" ).getAsNonEmptyString ( "$message" ).contains ( "alias 'none' does not exist" ) ) ;
   assertTrue ( invoke ( "getActualBaseDir" , "$alias" , "down" ).getAsNonEmptyString ( "$message" ).contains ( "not reachable" ) ) ;
   assertTrue ( invoke ( "noSuchService" , "$alias" , "up" ).getAsNonEmptyString ( "$message" ).contains ( "install" ) ) ;
   // A failure of the remote service is still expected as $success false, with the same message
   // start as a local failure.
   map = invoke ( "restorePipelineFromFile" , "$alias" , "up" , "$path" , "missing.xml" ) ;
   assertEquals ( "false" , map.getAsNonEmptyString ( "$success" ) ) ;
   assertTrue ( map.getAsNonEmptyString ( "$message" ).startsWith ( "Cannot restore pipeline" ) ) ;
   }
  }
 }
