/*
 * Logs a message to a named Logback logger at a chosen level, and reads format strings from the
 * iw.test.messages bundle, which is loaded once.
 */
package iw.test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.ResourceBundle;

import org.slf4j.LoggerFactory;

public final class logging
 {
 private static final ResourceBundle messages = ResourceBundle.getBundle ( "iw.test.messages" ) ;

 /**
  * Passing this class's name as the wrapper class lets Logback report the code that called log,
  * not this method, as the location.
  */
 public static void log ( String logger , Level level , String message )
  {
  ( (Logger)LoggerFactory.getLogger ( logger ) ).log ( null , logging.class.getName() , Level.toLocationAwareLoggerInteger ( level ) , message , null , null ) ;
  }

 // the format string for the given key from the message catalogue iw/test/messages.properties
 public static String getMessage ( String key )
  {
  return messages.getString ( key ) ;
  }
 }
