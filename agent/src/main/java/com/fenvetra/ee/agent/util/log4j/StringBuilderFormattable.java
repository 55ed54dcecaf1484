package com.fenvetra.ee.agent.util.log4j;

/**
* Provides precise control over how to convert an object to a String.
*
*/
public interface StringBuilderFormattable {

   /**
    * Formats the specified object as a String.
    *
    * @param workingBuilder the mutable StringBuilder to append to
    */
   void formatTo(StringBuilder workingBuilder);

}
