// Stand-in for the Integration Server's API: runs the Java service 'folder:service' as the server does,
// the public static method 'service' of the class 'folder', on the pipeline in place.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Service
 {
 // returns the pipeline, or the IData that the service returns; the service's own exception is thrown as it was
 public static IData doInvoke ( NSName name , IData pipeline ) throws Exception
  {
  String[] parts = name.toString().split ( ":" ) ;
  Method method  = Class.forName ( parts[0] ).getMethod ( parts[1] , IData.class ) ;
  try
   {
   Object output = method.invoke ( null , pipeline ) ;
   return output instanceof IData ? (IData)output : pipeline ;
   }
  catch ( InvocationTargetException e )
   {
   throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e ;
   }
  }

 /**
  * The session is ignored here; the server runs the service in the given session.
  */
 public static IData doInvoke ( NSName name , Session session , IData pipeline ) throws Exception
  {
  return doInvoke ( name , pipeline ) ;
  }

 public static void doThreadInvoke ( NSName name , IData pipeline )
  {
  new Thread ( () ->
   {
   try { doInvoke ( name , pipeline ) ; } catch ( Exception e ) { e.printStackTrace() ; }
   } ).start() ;
  }
 }
