// Stand-in for the Integration Server's API: a new cursor stands before the first entry.
package com.wm.data;

import java.util.List;

public final class IDataCursor
 {
 private final List<Object[]> entries ;
 private int position = -1 ;

 IDataCursor ( List<Object[]> entries )
  {
  this.entries = entries ;
  }

 public boolean first ()
  {
  position = 0 ;
  return ! entries.isEmpty() ;
  }

 public boolean next ()
  {
  position = Math.min ( position + 1 , entries.size() ) ;
  return position < entries.size() ;
  }

 public String getKey ()
  {
  return (String)entries.get ( position )[0] ;
  }

 public Object getValue ()
  {
  return entries.get ( position )[1] ;
  }

 public void setValue ( Object value )
  {
  entries.get ( position )[1] = value ;
  }

 // inserts behind the current entry and moves onto the new one
 public void insertAfter ( String key , Object value )
  {
  position = Math.min ( position + 1 , entries.size() ) ;
  entries.add ( position , new Object[] { key , value } ) ;
  }

 public void insertBefore ( String key , Object value )
  {
  position = Math.max ( Math.min ( position , entries.size() ) , 0 ) ;
  entries.add ( position , new Object[] { key , value } ) ;
  }

 // removes the current entry and leaves the cursor on the one that followed
 public boolean delete ()
  {
  if ( position < 0 || position >= entries.size() ) return false ;
  entries.remove ( position ) ;
  return true ;
  }

 public void destroy ()
  {
  }
 }
