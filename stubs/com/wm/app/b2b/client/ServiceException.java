// Stand-in for the Integration Server's API: a failure of a service run on a remote server.
package com.wm.app.b2b.client;

public class ServiceException extends Exception
 {
 private final String errorType ;

 public ServiceException ( String message , String errorType )
  {
  super ( message ) ;
  this.errorType = errorType ;
  }

 public String getErrorType ()
  {
  return errorType ;
  }
 }
