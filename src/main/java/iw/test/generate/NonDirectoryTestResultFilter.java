/*
 * Rejects directories and accepts other paths whose whole name matches the test-input, test-output
 * or test-error XML result pattern.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class NonDirectoryTestResultFilter implements FileFilter
 {
 @Override
 public final boolean accept ( File file )
  {
  if ( file.isDirectory() ) return false ;
  if ( file.getName().matches ( "^test-(input|output|error).xml$" ) ) 
   return true ;
  return false ;
  }
 }
