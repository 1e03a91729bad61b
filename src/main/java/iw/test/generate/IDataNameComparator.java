/*
 * Orders IData documents by the string under their name key, using String.compareTo, so the order
 * is case-sensitive and by character value; both arguments must be IData.
 */
package iw.test.generate;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.Comparator;

final class IDataNameComparator implements Comparator
 {
 @Override
 public final int compare ( Object obj1 , Object obj2 )
  {
  IDataMap idata_map1 = new IDataMap ( (IData)obj1 ) ;
  IDataMap idata_map2 = new IDataMap ( (IData)obj2 ) ;
  String name1        = idata_map1.getAsNonEmptyString ( "name" ) ;
  String name2        = idata_map2.getAsNonEmptyString ( "name" ) ;
  return name1.compareTo ( name2 ) ;
  }
 }
