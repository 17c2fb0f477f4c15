package com.garrelio.connector.com;

/**
 * Thrown when a COM method or operation fails.
 * 
 * @see ThreadingModel
 * @see ComManager
 * @see ComUtil
 * @see ComDebug
 */
public class ComponentObjectModelException extends RuntimeException {

   /**
    * Constructs an instance of <code>ComponentObjectModelException</code>.
    */
   public ComponentObjectModelException() {
   }

   /**
    * Constructs an instance of <code>ComponentObjectModelException</code>
    * with the specified detail message.
    * 
    * @param message the detail message.
    */
   public ComponentObjectModelException(String message) {
      super(message);
   }

   /**
    * Stays 0 unless a constructor that takes an hResult sets it.
    */
   private int hResult;

   /**
    * Constructs an instance of <code>ComponentObjectModelException</code>
    * with the specified HRESULT-style error code.
    * 
    * @param hResult the HRESULT-style error code.
    */
   public ComponentObjectModelException(int hResult) {
      super();
      this.hResult = hResult;
   }

   /**
    * Constructs an instance of <code>ComponentObjectModelException</code>
    * with the specified detail message and HRESULT-style error code.
    * 
    * @param message the detail message.
    * @param hResult the HRESULT-style error code.
    */
   public ComponentObjectModelException(String message, int hResult) {
      super(message);
      this.hResult = hResult;
   }

   /**
    * Returns the HRESULT-style error code.
    * 
    * @return the HRESULT-style error code.
    */
   public int getHResult() {
      return hResult;
   }

   /**
    * Returns a string describing this <code>ComponentObjectModelException</code>.
    * 
    * @return a string representation of this <tt>ComponentObjectModelException</tt> object.
    * 
    * @see Object#toString()
    */
   public String toString() {
      String s = super.toString();
      // A zero code is treated as "no code" and omitted; for example, -2147467259 is appended as "
      // (80004005)".
      if (hResult != 0) {
         // The code is shown as unsigned uppercase hexadecimal, so negative HRESULTs appear as
         // eight digits.
         s += " (" + Integer.toHexString(hResult).toUpperCase() + ")";
      }
      return s;
   }
}
