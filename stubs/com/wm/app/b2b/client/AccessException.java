// Stand-in for the Integration Server's API: the remote server refused access.
package com.wm.app.b2b.client;

public class AccessException extends ServiceException
 {
 public AccessException ( String message )
  {
  super ( message , AccessException.class.getName() ) ;
  }
 }
