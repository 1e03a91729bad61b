/*
 * Accepts regular files whose whole name matches the test-input, test-output or test-error XML
 * pattern; directories fail the isFile test.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class TestResultFileFilter implements FileFilter
 {
 @Override
 public final boolean accept ( File file )
  {
  if ( file.isFile() && file.getName().matches ( "^test-(input|output|error).xml$" ) ) 
   return true ;
  return false ;
  }
 }
