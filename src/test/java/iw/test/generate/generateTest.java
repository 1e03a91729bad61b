/*
 * Checks the file filters and name comparators in this package against expected results. Each
 * filter lists a temporary folder holding four directories and four plain files, and the names it
 * accepts are compared as one sorted string, each name followed by a semicolon.
 */
package iw.test.generate;

import static org.junit.jupiter.api.Assertions.*;

import com.softwareag.util.IDataMap;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class generateTest
 {
 @TempDir
 File dir ;

 /**
  * Sorting with FileNameComparator(1) gives the ascending order the expected strings use, while -1
  * gives descending order in comparatorsOrderByName.
  */
 String accepted ( FileFilter filter )
  {
  File[] files = dir.listFiles ( filter ) ;
  Arrays.sort ( files , new FileNameComparator ( 1 ) ) ;
  StringBuilder names = new StringBuilder() ;
  for ( File file : files ) names.append ( file.getName() + ";" ) ;
  return names.toString() ;
  }

 @Test
 void filtersAcceptTheirFiles () throws Exception
  {
  // stub-a and test-output.xml are directories, while stub-b and the other .xml names are plain
  // files, so the expectations show which filters check the kind of entry as well as its name.
  for ( String name : new String[] { "default" , "stub-a" , "other" , "test-output.xml" } ) new File ( dir , name ).mkdir() ;
  for ( String name : new String[] { "test-input.xml" , "test-error.xml" , "test-other.xml" , "stub-b" } ) new File ( dir , name ).createNewFile() ;
  assertEquals ( "default;other;stub-a;test-output.xml;" , accepted ( new DirectoryFilter() ) ) ;
  assertEquals ( "default;other;stub-a;test-output.xml;" , accepted ( new FolderFilter() ) ) ;
  assertEquals ( "other;stub-a;test-output.xml;" , accepted ( new NonDefaultDirectoryFilter() ) ) ;
  assertEquals ( "stub-a;" , accepted ( new StubDirectoryFilter() ) ) ;
  assertEquals ( "test-error.xml;test-input.xml;" , accepted ( new TestResultFileFilter() ) ) ;
  assertEquals ( "test-error.xml;test-input.xml;" , accepted ( new NonDirectoryTestResultFilter() ) ) ;
  }

 @Test
 void comparatorsOrderByName ()
  {
  // With -1 the expected order is descending: c, then b, then /x/a.
  File[] files = { new File ( "b" ) , new File ( "/x/a" ) , new File ( "c" ) } ;
  Arrays.sort ( files , new FileNameComparator ( -1 ) ) ;
  assertEquals ( "[c, b, /x/a]" , Arrays.toString ( files ) ) ;
  IDataMap first = new IDataMap() ;
  first.put ( "name" , "b" ) ;
  IDataMap second = new IDataMap() ;
  second.put ( "name" , "a" ) ;
  IDataNameComparator comparator = new IDataNameComparator() ;
  // The comparator is expected to put the document named b after the one named a, and the reverse
  // call must give the opposite sign.
  assertTrue ( comparator.compare ( first.getIData() , second.getIData() ) > 0 ) ;
  assertTrue ( comparator.compare ( second.getIData() , first.getIData() ) < 0 ) ;
  }
 }
