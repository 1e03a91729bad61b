// Stand-in for the Integration Server's API: the keyed calls act on the first entry with that key.
package com.wm.data;

import java.util.HashMap;
import java.util.Map;

public final class IDataUtil
 {
 private static boolean seek ( IDataCursor cursor , String key )
  {
  return seek ( cursor , key , 0 ) ;
  }

 // moves onto the entry with that key that has the given number of such entries before it
 private static boolean seek ( IDataCursor cursor , String key , int occurrence )
  {
  for ( boolean more = cursor.first() ; more ; more = cursor.next() )
   if ( key.equals ( cursor.getKey() ) && occurrence-- == 0 ) return true ;
  return false ;
  }

 public static Object get ( IDataCursor cursor , String key )
  {
  return seek ( cursor , key ) ? cursor.getValue() : null ;
  }

 public static String getString ( IDataCursor cursor , String key )
  {
  Object value = get ( cursor , key ) ;
  return value == null ? null : value.toString() ;
  }

 public static boolean getBoolean ( IDataCursor cursor , String key , boolean defaultValue )
  {
  Object value = get ( cursor , key ) ;
  return value == null ? defaultValue : Boolean.parseBoolean ( value.toString() ) ;
  }

 public static IData getIData ( IDataCursor cursor , String key )
  {
  Object value = get ( cursor , key ) ;
  return value instanceof IData ? (IData)value : null ;
  }

 // replaces the value of the first entry with that key, or appends a new entry
 public static void put ( IDataCursor cursor , String key , Object value )
  {
  if ( seek ( cursor , key ) ) cursor.setValue ( value ) ;
  else cursor.insertAfter ( key , value ) ;
  }

 public static void remove ( IDataCursor cursor , String key )
  {
  if ( seek ( cursor , key ) ) cursor.delete() ;
  }

 // the n-th entry of a key replaces the n-th entry of that key in 'to', or is appended: repeated keys stay
 public static void merge ( IData from , IData to )
  {
  Map<String,Integer> counts = new HashMap<>() ;
  IDataCursor ci = from.getCursor() ;
  IDataCursor co = to.getCursor() ;
  while ( ci.next() )
   {
   if ( seek ( co , ci.getKey() , counts.merge ( ci.getKey() , 1 , Integer::sum ) - 1 ) ) co.setValue ( ci.getValue() ) ;
   else co.insertAfter ( ci.getKey() , ci.getValue() ) ;
   }
  }

 public static IData deepClone ( IData data )
  {
  IData copy = IDataFactory.create() ;
  IDataCursor ci = data.getCursor() ;
  IDataCursor co = copy.getCursor() ;
  while ( ci.next() ) co.insertAfter ( ci.getKey() , cloneValue ( ci.getValue() ) ) ;
  return copy ;
  }

 private static Object cloneValue ( Object value )
  {
  if ( value instanceof IData ) return deepClone ( (IData)value ) ;
  if ( ! ( value instanceof Object[] ) ) return value ;
  Object[] array = ( (Object[])value ).clone() ;
  for ( int i = 0 ; i < array.length ; i++ ) array[ i ] = cloneValue ( array[ i ] ) ;
  return array ;
  }
 }
