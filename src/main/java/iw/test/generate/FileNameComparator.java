package iw.test.generate;

import java.io.File;
import java.util.Comparator;

/**
 * Orders File objects by name only, not by full path. Both arguments must be File, or the cast
 * fails.
 */
final class FileNameComparator implements Comparator
 {
 // fields
 
 private int order;
 
 // ---( constructors )---
 
 /**
  * @param order multiplier applied to the name comparison (a negative value reverses the order)
  */
 FileNameComparator ( int order )
  {
  this.order = order ;
  }
 
 // ---( public methods )---
 
 @Override
 public final int compare ( Object obj1 , Object obj2 )
  {
  File file1 = (File)obj1 ;
  File file2 = (File)obj2 ;
  // String.compareTo is case-sensitive, so "B" sorts before "a". With order -1 the result flips,
  // so "b" comes before "a".
  return order * file1.getName().compareTo ( file2.getName() ) ;
  }
 }
