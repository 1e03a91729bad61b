// Stand-in for the Integration Server's API: a service name 'folder:service'.
package com.wm.lang.ns;

public final class NSName
 {
 private final String name ;

 private NSName ( String name )
  {
  this.name = name ;
  }

 public static NSName create ( String name )
  {
  return new NSName ( name ) ;
  }

 @Override
 public String toString ()
  {
  return name ;
  }
 }
