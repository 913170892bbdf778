package com.lantarex.drabefen;

import unnamed.SecurityInfo;

/**
 * Represents configuration information for DrabeFen security profiles.
 *
 * ProfileInfo contains the profile's name and label, its enabled, visible
 * and locked status, and the applications that can use the profile.
 *
 * @category security72
 */
public class ProfileInfo {

   //~ Attributes ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   final private SecurityInfo info;

   //~ Constructors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Create a ProfileInfo object from profile string attributes.
    *
    * @param name    Profile name.
    * @param label   Profile label.
    * @param enabled Profile enabled status for the current session.
    * @param visible Profile visibility for the current session.
    * @param locked  Profile locked status for the current session.
    * @param appList List of applications able to use this profile.
    *
    * @category security72
    */
   public ProfileInfo (
      String          name, 
      String          label, 
      boolean         enabled, 
      boolean         visible, 
      boolean         locked, 
      ApplicationList appList) {
      // A null appList gives null child items, which getChildren reports back as null rather than
      // an empty list.
      info = new SecurityInfo (
         name,
         label,
         enabled,
         visible,
         locked,
         appList==null ? null : appList.getItems ());
   }

   /**
    * Wraps an existing SecurityInfo without copying it.
    */
   public ProfileInfo (SecurityInfo i) {
      info = i;
   }

   //~ Accessors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   public SecurityInfo getInfo () {
      // Returns the wrapped object itself, so changes to it show through this ProfileInfo.
      return info;
   }

   /**
    * Get the name of the profile this item describes.
    *
    * @return The profile name.
    */
   public String getName () {
      return info.name;
   }

   /**
    * Get the label associated with the profile.
    *
    * @return The profile's label.
    */
   public String getLabel () {
      return info.label;
   }

   /**
    * Get the enabled status associated with the profile.
    *
    * @return <b>true</b> if the profile is enabled for the current session,
    * <b>false</b> if it is not enabled for the current session.
    */
   public boolean isEnabled () {
      return info.enabled;
   }

   /**
    * Get the visible status associated with the profile.
    *
    * @return <b>true</b> if the profile is visible for the current session,
    * <b>false</b> if it is not visible for the current session.
    */
   public boolean isVisible () {
      return info.visible;
   }

   /**
    * Get the locked status associated with the profile.
    *
    * @return <b>true</b> if the profile is locked for the current session,
    * <b>false</b> if it is not locked for the current session.
    */
   public boolean isLocked () {
      return info.locked;
   }

   /**
    * Get an ApplicationList object corresponding to the child items
    * of this ProfileInfo.
    *
    * @return The ApplicationList created, or <b>null</b> if there are no
    * child items.
    */
   public ApplicationList getChildren () {
      ApplicationList ret;

      if (info.childItems == null) {
         ret = null;
      } else {
         // The returned list shares the child items, so adding to it changes this profile's
         // applications.
         ret = new ApplicationList (
            info.childItems);
      }

      return ret;
   }
};
