/*
 * A ProgressListener that writes the text of each start and update to standard output, one line
 * per call.
 */
package de.bramezo.application;

import de.bramezo.util.progress.ProgressListener;

/**
 * Prints the progress of the start on the console.
 */
public class ConsoleProgress implements ProgressListener
{
   public void progressStarted(Object source, String id, int min, int max, String text)
   {
      System.out.println(text);
   }

   /**
    * Only the text is printed; the source, id and step value are ignored.
    */
   public void progressUpdate(Object source, String id, int value, String text)
   {
      System.out.println(text);
   }

   public void progressFinished(Object source, String id)
   {
   }
}
