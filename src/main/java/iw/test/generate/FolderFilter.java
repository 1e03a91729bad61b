/*
 * Accepts directories and rejects everything else; the result is simply File.isDirectory.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class FolderFilter implements FileFilter
 {
 @Override
 public final boolean accept ( File file )
  {
  if ( file.isDirectory() ) return true ;
  return false ;
  }
 }
