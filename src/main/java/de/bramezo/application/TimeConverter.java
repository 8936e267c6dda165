package de.bramezo.application;

import de.bramezo.opa.AbstractConverter;
import de.bramezo.util.Time;

/**
 * Stores Time as a Double and converts it back. Null passes through unchanged in both directions.
 */
public class TimeConverter extends AbstractConverter
{
   public TimeConverter()
   {
   }

   public Object fromObject(Object object)
   {
      if(object == null)
         return null;
      Time time = (Time) object;
      return time.toDouble();
   }

   public Object toObject(Object object)
   {
      if(object == null)
         return null;
      return Time.createTime((Double)object);
   }

}
