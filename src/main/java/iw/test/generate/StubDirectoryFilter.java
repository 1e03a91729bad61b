/*
 * Accepts directories whose names begin with stub-, a case-sensitive prefix test, and rejects
 * everything else.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class StubDirectoryFilter implements FileFilter
 {
 @Override
 public final boolean accept ( File file )
  {
  if ( file.isDirectory() && file.getName().startsWith ( "stub-" ) )
   return true ;
  return false ;
  }
 }
