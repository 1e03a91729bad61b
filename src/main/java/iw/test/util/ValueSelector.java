package iw.test.util;

// chooses the values that pub.select collects
public interface ValueSelector
 {
 /**
  * True keeps the value; pub.select then keys it by its path.
  */
 boolean isSelected ( Object value ) ;
 }
