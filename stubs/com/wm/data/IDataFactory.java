// Stand-in for the Integration Server's API.
package com.wm.data;

public final class IDataFactory
 {
 public static IData create ()
  {
  return new IData() ;
  }
 }
