// Stand-in for the Integration Server's API: this stand-in runs every service in one session.
package com.wm.app.b2b.server;

public final class InvokeState
 {
 private static final Session session = new Session() ;

 public static Session getCurrentSession ()
  {
  return session ;
  }
 }
