package com.garrelio.connector.com;

/**
 * <p>
 * The <code>ComDebug</code> class contains static methods to perform
 * debugging.
 * </p>
 */
public class ComDebug {

   static {
      ConnectorLibrary.ensureLoaded();
   }

   /**
    * Returns the number of active <code>Dispatch</code> and
    * <code>Variant</code> objects.
    * 
    * @return the number of active objects.
    */
   public static int getObjectActiveCount() {
      // Both counts are read separately from native code, so the sum is not atomic and may mix
      // values from two moments if objects are created or released between the calls.
      return getDispatchActiveCount() + getVariantActiveCount();
   }

   /**
    * Returns the number of active <code>Dispatch</code> objects.
    * 
    * @return the number of active Dispatch objects.
    */
   public static int getDispatchActiveCount() {
      return getDispatchActiveCountImpl();
   }

   /**
    * Implemented in native code; the count reflects objects tracked on the native side.
    */
   private static native int getDispatchActiveCountImpl();

   /**
    * Returns the number of active <code>Variant</code> objects.
    * 
    * @return the number of active Variant objects.
    */
   public static int getVariantActiveCount() {
      return getVariantActiveCountImpl();
   }

   private static native int getVariantActiveCountImpl();
}
