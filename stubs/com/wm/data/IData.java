// Stand-in for the Integration Server's API: a pipeline, an ordered list of key/value entries whose keys may repeat.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public final class IData
 {
 private final List<Object[]> entries = new ArrayList<>() ;

 public IDataCursor getCursor ()
  {
  return new IDataCursor ( entries ) ;
  }
 }
