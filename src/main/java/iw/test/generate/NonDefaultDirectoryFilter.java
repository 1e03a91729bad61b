/*
 * Accepts directories except one named exactly default; regular files and other paths are
 * rejected.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class NonDefaultDirectoryFilter implements FileFilter
 {
 @Override
 public final boolean accept ( File file )
  {
  if ( file.isDirectory() && ! file.getName().equals ( "default" ) ) return true ;
  return false ;
  }
 }
