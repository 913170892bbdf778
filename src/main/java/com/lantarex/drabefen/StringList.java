package com.lantarex.drabefen;

import java.util.List;

import unnamed.ModificationTrackingVector;

/**
 * Represents a list of String values.
 *
 * <p>
 *
 * StringList is a simple class which encapsulates a <code>List</code> of
 * <code>String</code> objects.
 *
 * </p>
 */
public class StringList {

   //~ Attributes ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   private final List values;

   //~ Constructors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Create an empty list.
    */
   public StringList () {
      // An empty list starts as a ModificationTrackingVector, whereas a list passed to the other
      // constructor is kept as it is.
      values = new ModificationTrackingVector ();
   }

   /**
    * Construct a <code>StringList</code> from the supplied <code>List<String>
    * </code> containing String objects.
    *
    * @param source
    *        The list of source items.
    */
   public StringList (List/*<String>*/ source) {
      // Kept by reference; elements must be Strings or getValue throws ClassCastException.
      values = source;
   }

   //~ Accessors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Get the String at the specified index.
    *
    * @param index The index to return an item from.
    *
    * @return The String at that index.
    */
   public String getValue (int index) {
      return (String) values.get (index);
   }

   /**
    * Get the underlying List instance.
    *
    * @return The list.
    */
   public List getItems () {
      return values;
   }

   //~ Public methods ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Add an item to the list.
    *
    * @param item The item to add.
    *
    * @return true if the item was added to the list, else false.
    */
   public boolean add (String item) {
      // Always reports true, whatever the underlying list's add returns.
      values.add (item);
      return true;
   }

   /**
    * Return the number of elements in the list.
    *
    * @return The size of the list.
    */
   public int size () {
      return values.size ();
   }
};
