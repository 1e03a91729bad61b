/*
 * Accepts directories and rejects all other paths, such as regular files.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter
 {
 @Override
 public final boolean accept ( File file )
  {
  return file.isDirectory() ; 
  }
 }
