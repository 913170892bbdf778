package com.lantarex.drabefen;

import java.util.List;
import java.util.Vector;

import unnamed.NameValue;

/**
 * Represents a list of applications or profiles.
 *
 * @category commonData
 */
public class ApplicationList {

   //~ Attributes ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   private final List items;

   //~ Constructors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Create an empty application list.
    */
   public ApplicationList () {
      // The list holds NameValue entries, not ApplicationInfo3 wrappers; getItem and add convert
      // at the boundary.
      items = new Vector ();
   }

   /**
    * Create an application list containing the supplied <code>List</code>
    * members.
    *
    * @param l The <code>List</code> object containing profile items.
    */
   public ApplicationList (List l) {
      // The supplied list is kept by reference, so changes through either side are visible to
      // both.
      items = l;
   }

   //~ Accessors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Get the <code>ApplicationInfo3</code> item at the specified index.
    *
    * @param index The index to return an item from.
    *
    * @return The <code>ApplicationInfo3</code> item , or <code>null</code>
    * if the underlying <code>NameValue</code> object is <code>null</code>.
    */
   public ApplicationInfo3 getItem (int index) {
      NameValue         entry;
      ApplicationInfo3   ret;

      // Throws IndexOutOfBoundsException for a bad index, and ClassCastException if the list holds
      // anything other than NameValue.
      entry = (NameValue) items.get (index);
      if (entry == null) {
         ret = null;
      } else {
         // A new wrapper is made on every call, so two calls for one index give distinct objects
         // over the same entry.
         ret = new ApplicationInfo3 (entry);
      }

      return ret;
   }

   /**
    * Get the underlying list.
    *
    * @return The list.
    */
   public List getItems () {
      return items;
   }

   //~ Public methods ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Add an item to the list.
    *
    * @param item The item to add.
    *
    * @return true if the item was added to the list, else false.
    */
   public boolean add (ApplicationInfo3 item) {
      // Only the underlying entry is stored; the wrapper is dropped. A null item throws
      // NullPointerException.
      items.add (item.getEntry ());
      return true;
   }

   /**
    * Get the number of elements in the list.
    *
    * @return The size of the list.
    */
   public int size () {
      return items.size ();
   }
};
