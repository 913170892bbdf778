package com.lantarex.drabefen;

import unnamed.NameValue;

/**
 * Represents a key/value entry of an application list.
 * 
 * @category commonData
 */
public class ApplicationInfo3 {

   //~ Attributes ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   private final NameValue entry;

   //~ Constructors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Create a <code>ApplicationInfo3</code> object.
    *
    * @param key   the key.
    * @param value the value.
    */
   public ApplicationInfo3 (String key, String value) {
      // The key and value are stored as the entry's name and value fields.
      entry = new NameValue (key, value);
   }

   /**
    * Create a <code>ApplicationInfo3</code> item from a <code>NameValue</code>.
    *
    * @param item is the item to create from.
    */
   public ApplicationInfo3 (NameValue item) {
      // The entry is shared, not copied, so it stays the same object held in any ApplicationList.
      entry = item;
   }

   //~ Accessors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /** 
    * Return the underlying <code>NameValue</code> object.
    *
    * @return the <code>NameValue</code> object.
    */
   public NameValue getEntry () {
      return entry;
   }

   /** 
    * Get the application's key.
    *
    * @return the key value.
    */
   public String getKey () {
      // Reads the entry's name field, so the key and the name are the same value.
      return entry.name;
   }

   /** 
    * Get the application's value.
    *
    * @return the value.
    */
   public String getValue () {
      return entry.value;
   }
};
