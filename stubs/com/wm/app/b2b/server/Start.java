// Stand-in for the Integration Server's part in a run: takes a service name and key=value inputs,
// runs the service on a new pipeline through Service.doInvoke and prints the output pipeline, an entry a line.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.util.Arrays;

public final class Start
 {
 public static void main ( String[] args ) throws Exception
  {
  IData pipeline     = IDataFactory.create() ;
  IDataCursor cursor = pipeline.getCursor() ;
  for ( int i = 1 ; i < args.length ; i++ )
   cursor.insertAfter ( args[ i ].substring ( 0 , args[ i ].indexOf ( '=' ) ) , args[ i ].substring ( args[ i ].indexOf ( '=' ) + 1 ) ) ;
  print ( Service.doInvoke ( NSName.create ( args[0] ) , pipeline ) , "" ) ;
  }

 private static void print ( IData data , String indent )
  {
  IDataCursor cursor = data.getCursor() ;
  while ( cursor.next() )
   {
   Object value = cursor.getValue() ;
   IData[] documents = value instanceof IData ? new IData[] { (IData)value } : value instanceof IData[] ? (IData[])value : null ;
   if ( documents == null )
    System.out.println ( indent + cursor.getKey() + "=" + ( value instanceof Object[] ? Arrays.deepToString ( (Object[])value ) : value ) ) ;
   else for ( IData document : documents )
    {
    System.out.println ( indent + cursor.getKey() + ":" ) ;
    print ( document , indent + "  " ) ;
    }
   }
  }
 }
