package com.calnemex.common.util.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * The RuntimeSystemManager class.<br>
 * </p>
 */
public class RuntimeSystemManager {

  ////////////////////////////////////////////////////////////////////////////
  // PROPERTIES  /
  ///////////////

  /** The user systems. */
  private static HashMap<String, HashMap<String, HashMap<String, Object>>> fUsersMap = new HashMap<>();

  ////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS   /
  //////////////////

  // Hidden constructor to prevent instantiation.
  private RuntimeSystemManager() {};

  ////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS   /
  ////////////////////
  
  /**
   * Save the given system.<br>
   *  
   * @param pSystem the system to manage
   * @param pUser the user identifier
   * @param pCategory the system category (i.e. the user system share the same category) 
   * @param pUrl the runtime url
   */
  public static void saveSystem(final Object pSystem, String pUser, String pCategory, String pUrl) {
    // Every argument is checked before anything is stored, so a failed call never leaves a partial
    // entry.
    if( pSystem == null ) {
      throw new IllegalArgumentException("Failed to save the system: No system is provided."); //$NON-NLS-N$
    }
    if( pUser == null || pUser.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to save the system: No user is provided."); //$NON-NLS-N$
    }
    if( pCategory == null || pCategory.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to save the system: No system category is provided."); //$NON-NLS-N$
    }
    if( pUrl == null || pUrl.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to save the system: No system URL is provided."); //$NON-NLS-N$
    }
    // Keys are stored trimmed, and every lookup trims too, so " bob " and "bob" name the same
    // user.
    pUser = pUser.trim();
    pCategory = pCategory.trim();
    pUrl = pUrl.trim();
    // Entries are nested as user, then category, then URL, then system.
    HashMap<String, HashMap<String, Object>> systemsMap = fUsersMap.get(pUser);
    if( systemsMap == null ) {
      // A new map is not yet part of the tree; the puts below attach it.
      systemsMap = new HashMap<>();
    }
    HashMap<String, Object> systemMap = systemsMap.get(pCategory);
    if( systemMap == null ) {
      systemMap = new HashMap<>();
    }
    // Saving to an existing user, category and URL replaces the system stored there.
    systemMap.put(pUrl, pSystem);
    // For maps that already existed these puts replace an entry with itself; for new maps they are
    // what makes the entry visible.
    systemsMap.put(pCategory, systemMap);
    fUsersMap.put(pUser, systemsMap);
  }
  
  /**
   * Returns the systems for the given user.<br>
   *   
   * @param pUser the user identifier
   * 
   * @return the systems
   */
  public static List<Object> getUserSystems(final String pUser) {
    if( pUser == null || pUser.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to get the systems: No user is provided."); //$NON-NLS-N$
    }
    // A new list is always returned, empty when the user has no systems. The order follows HashMap
    // iteration and is not fixed.
    List<Object> systems = new ArrayList<>();
    HashMap<String, HashMap<String, Object>> systemsMap = fUsersMap.get(pUser.trim());
    if( systemsMap != null ) {
      for( String category : systemsMap.keySet() ) {
        HashMap<String, Object> systemMap = systemsMap.get(category);
        // A category mapped to null is skipped rather than failing the whole listing.
        if( systemMap == null ) {
          continue;
        }
        systems.addAll(systemMap.values());
      }
    }
    return systems;
  }
  
  /**
   * Returns the systems for the given user and category.<br>
   *   
   * @param pUser the user identifier
   * @param pCategory The system category
   * 
   * @return the systems
   */
  public static List<Object> getUserCategorySystems(String pUser, String pCategory) {
    if( pUser == null || pUser.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to get the systems: No user is provided."); //$NON-NLS-N$
    }
    if( pCategory == null || pCategory.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to get the systems: No system category is provided."); //$NON-NLS-N$
    }
    pUser = pUser.trim();
    pCategory = pCategory.trim();
    // Returns an empty list, never null, when the user or category is unknown.
    List<Object> systems = new ArrayList<>();
    HashMap<String, HashMap<String, Object>>  systemsMap = fUsersMap.get(pUser);
    if( systemsMap != null ) {
      HashMap<String, Object> systemMap = systemsMap.get(pCategory);
      if( systemMap != null ) {
        systems.addAll(systemMap.values());
      }
    }
    return systems;
  }
  
  /**
   * Returns the system for the given user, category and url.<br>
   *   
   * @param pUser the user identifier
   * @param pCategory The system category
   * @param pUrl the runtime url
   * 
   * @return the system
   */
  public static Object getSystem(String pUser, String pCategory, String pUrl) {
    if( pUser == null || pUser.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to get the system: No user is provided."); //$NON-NLS-N$
    }
    if( pCategory == null || pCategory.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to get the system: No system category is provided."); //$NON-NLS-N$
    }
    if( pUrl == null || pUrl.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to get the system: No system URL is provided."); //$NON-NLS-N$
    }
    pUser = pUser.trim();
    pCategory = pCategory.trim();
    pUrl = pUrl.trim();
    // Null means no system is stored for this user, category and URL.
    Object system = null;
    HashMap<String, HashMap<String, Object>> systemsMap = fUsersMap.get(pUser.trim());
    if( systemsMap != null ) {
      HashMap<String, Object> systemMap = systemsMap.get(pCategory.trim());
      if( systemMap != null ) {
        system = systemMap.get(pUrl);
      }
    }
    return system;
  }
  
  /**
   * Delete the systems for the given user.<br>
   *   
   * @param pUser the user identifier
   */
  public static void deleteUser(String pUser) {
    if( pUser == null || pUser.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to delete the user systems: No user is provided."); //$NON-NLS-N$
    }
    // Removes every category and system of the user; an unknown user is a no-op.
    fUsersMap.remove(pUser.trim());
  }
  
  /**
   * Delete the systems for the given user and category.<br>
   *   
   * @param pUser the user identifier
   * @param pCategory The system category
   */
  public static void deleteUserSystemCategory(String pUser, String pCategory) {
    if( pUser == null || pUser.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to delete the user's system category: No user is provided."); //$NON-NLS-N$
    }
    if( pCategory == null || pCategory.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to delete the user's system category: No system category is provided."); //$NON-NLS-N$
    }
    pUser = pUser.trim();
    pCategory = pCategory.trim();
    HashMap<String, HashMap<String, Object>> systemsMap = fUsersMap.get(pUser);
    if( systemsMap != null ) {
      // Removing an absent category changes nothing.
      systemsMap.remove(pCategory);
      fUsersMap.put(pUser, systemsMap);
    }
  }
  
  /**
   * Delete the system for the given user, category, and system URL.<br>
   *   
   * @param pUser the user identifier
   * @param pCategory The system category
   * @param pUrl the system URL
   */
  public static void deleteSystem(String pUser, String pCategory, String pUrl) {
    if( pUser == null || pUser.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to delete the system: No user is provided."); //$NON-NLS-N$
    }
    if( pCategory == null || pCategory.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to delete the system: No system category is provided."); //$NON-NLS-N$
    }
    if( pUrl == null || pUrl.trim().isEmpty() ) {
      throw new IllegalArgumentException("Failed to delete the system: No system URL is provided."); //$NON-NLS-N$
    }
    pUser = pUser.trim();
    pCategory = pCategory.trim();
    pUrl = pUrl.trim();
    HashMap<String, HashMap<String, Object>> systemsMap = fUsersMap.get(pUser);
    if( systemsMap != null ) {
      HashMap<String, Object> systemMap = systemsMap.get(pCategory);
      if( systemMap != null ) {
        // The category map stays in place even when its last URL is removed, so the category still
        // appears as an empty entry.
        systemMap.remove(pUrl);
        systemsMap.put(pCategory, systemMap);
        fUsersMap.put(pUser, systemsMap);
      }
    }
  }
  
}
