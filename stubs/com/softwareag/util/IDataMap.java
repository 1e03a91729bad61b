// Stand-in for the Integration Server's API: a map view over an IData.
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public final class IDataMap
 {
 private final IData data ;

 public IDataMap ()
  {
  this ( IDataFactory.create() ) ;
  }

 public IDataMap ( IData data )
  {
  this.data = data ;
  }

 public IData getIData ()
  {
  return data ;
  }

 private Object get ( String key )
  {
  return IDataUtil.get ( data.getCursor() , key ) ;
  }

 public void put ( String key , Object value )
  {
  IDataUtil.put ( data.getCursor() , key , value ) ;
  }

 public Object remove ( String key )
  {
  IDataCursor cursor = data.getCursor() ;
  Object value = IDataUtil.get ( cursor , key ) ;
  IDataUtil.remove ( cursor , key ) ;
  return value ;
  }

 public boolean containsKey ( String key )
  {
  IDataCursor cursor = data.getCursor() ;
  while ( cursor.next() ) if ( key.equals ( cursor.getKey() ) ) return true ;
  return false ;
  }

 public void clear ()
  {
  IDataCursor cursor = data.getCursor() ;
  cursor.first() ;
  while ( cursor.delete() ) ;
  }

 // null for a missing or empty value
 public String getAsNonEmptyString ( String key )
  {
  Object value = get ( key ) ;
  return value == null || "".equals ( value.toString() ) ? null : value.toString() ;
  }

 public IData getAsIData ( String key )
  {
  return IDataUtil.getIData ( data.getCursor() , key ) ;
  }

 public boolean getAsBoolean ( String key , boolean defaultValue )
  {
  return IDataUtil.getBoolean ( data.getCursor() , key , defaultValue ) ;
  }

 public Integer getAsInteger ( String key )
  {
  Object value = get ( key ) ;
  return value == null ? null : Integer.valueOf ( value.toString() ) ;
  }
 }
