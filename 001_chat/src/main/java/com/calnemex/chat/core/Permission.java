package com.calnemex.chat.core;

import org.json.JSONObject;

/**
 * Permission objects describe what a specific engine is allowed to perform.
 */
public class Permission
{
  /** Key to allow view of object. */
  public static final String  ALLOW_VIEW = "allow_view";
  /** Key to allow search indices. */
  public static final String  ALLOW_SEARCH_INDICES = "allow_search_indices";
  /** Key to allow sampling. */
  public static final String  ALLOW_SAMPLING = "allow_sampling";
  /** Key to allow log probs. */
  public static final String  ALLOW_LOGPROBS = "allow_logprobs";
  /** Key to allow fine tuning. */
  public static final String  ALLOW_FINE_TUNING = "allow_fine_tuning";
  /** Key to allow engine creation. */
  public static final String  ALLOW_CREATE_ENGINE = "allow_create_engine";
  /** Key for a group id. */
  public static final String  GROUP = "group";
  /** Key for a organization id. */
  public static final String  ORGANIZATION = "organization";
  /** Key for when the permission was created. */
  public static final String  CREATED = "created";
  /** Key for the permission ID. */
  public static final String  ID = "id";
  /** Id of the permission. */
  private String  fID;
  /** Who owns the engine. */
  private String fOrganization;
  /** More information on the organization group. */
  private String fGroup;
  /** True if this permission allows the engine to create engines. */
  private boolean fAllowCreateEngine = false;
  /** True if this permission allows sampling. */
  private boolean fAllowSampling = false;
  /** True if this permission allows log probs. */
  private boolean fAllowLogProbs = false;
  /** True if this permission allows search indices. */
  private boolean fAllowSearchIndices = false;
  /** True if this permission allows viewing objects. */
  private boolean fAllowView = false;
  /** True if this permission allows fine tuning. */
  private boolean fAllowFineTuning = false;
  /** True if the functions allowed, block any other.*/
  private boolean fIsBlocking = false;
  /** When permission was created. */
  private long fCreated;
  /**
   * @return the id
   */
  public String getID()
  {
    return fID;
  }
  /**
   * @param pID the id to set
   */
  public void setID(String pID)
  {
    fID = pID;
  }
  /**
   * @return the organization
   */
  public String getOrganization()
  {
    return fOrganization;
  }
  /**
   * @param pOrganization the organization to set
   */
  public void setOrganization(String pOrganization)
  {
    fOrganization = pOrganization;
  }
  /**
   * @return the group
   */
  public String getGroup()
  {
    return fGroup;
  }
  /**
   * @param pGroup the group to set
   */
  public void setGroup(String pGroup)
  {
    fGroup = pGroup;
  }
  /**
   * @return the allow_create_engine
   */
  public boolean isAllowCreateEngine()
  {
    return fAllowCreateEngine;
  }
  /**
   * @param pAllowCreateEngine the allow_create_engine to set
   */
  public void setAllowCreateEngine(boolean pAllowCreateEngine)
  {
    fAllowCreateEngine = pAllowCreateEngine;
  }
  /**
   * @return the allow_sampling
   */
  public boolean isAllowSampling()
  {
    return fAllowSampling;
  }
  /**
   * @param pAllowSampling the allow_sampling to set
   */
  public void setAllowSampling(boolean pAllowSampling)
  {
    fAllowSampling = pAllowSampling;
  }
  /**
   * @return the allow_logprobs
   */
  public boolean isAllowLogProbs()
  {
    return fAllowLogProbs;
  }
  /**
   * @param pAllowLogProbs the allow_logprobs to set
   */
  public void setAllowLogProbs(boolean pAllowLogProbs)
  {
    fAllowLogProbs = pAllowLogProbs;
  }
  /**
   * @return the allow_search_indices
   */
  public boolean isAllowSearchIndices()
  {
    return fAllowSearchIndices;
  }
  /**
   * @param pAllowSearchIndices the allow_search_indices to set
   */
  public void setAllowSearchIndices(boolean pAllowSearchIndices)
  {
    fAllowSearchIndices = pAllowSearchIndices;
  }
  /**
   * @return the allow_view
   */
  public boolean isAllowView()
  {
    return fAllowView;
  }
  /**
   * @param pAllowView the allow_view to set
   */
  public void setAllowView(boolean pAllowView)
  {
    fAllowView = pAllowView;
  }
  /**
   * @return the allow_fine_tuning
   */
  public boolean isAllowFineTuning()
  {
    return fAllowFineTuning;
  }
  /**
   * @param pAllowFineTuning the allow_fine_tuning to set
   */
  public void setAllowFineTuning(boolean pAllowFineTuning)
  {
    fAllowFineTuning = pAllowFineTuning;
  }
  /**
   * True if engine is blocked from everything else besides allowed functions.
   * @return the isBlocking
   */
  public boolean isBlocking()
  {
    return fIsBlocking;
  }
  /**
   * Set the blocking flag.
   * @param pIsBlocking the isBlocking to set
   */
  public void setIsBlocking(boolean pIsBlocking)
  {
    fIsBlocking = pIsBlocking;
  }
  /**
   * @param pCreated the created to set
   */
  public void setCreated(long pCreated)
  {
    fCreated = pCreated;
  }
  /**
   * @return the created
   */
  public long getCreated()
  {
    return fCreated;
  }
  /**
   * Create a permission object.
   * @param pJsonObject JSON object description of the permissions.
   * @return Permission object loaded from JSON string.
   */
  public static Permission createPermission(String pJsonObject)
  {
    // Throws JSONException when the text is not a JSON object.
    JSONObject obj = new JSONObject(pJsonObject);
    Permission perm = new Permission();
    // For missing keys, optString yields "" and optLong yields 0, and optBoolean yields false for
    // a missing flag.
    perm.setID(obj.optString(ID));
    perm.setCreated(obj.optLong(CREATED));
    perm.setOrganization(obj.optString(ORGANIZATION));
    perm.setGroup(obj.optString(GROUP));
    perm.setAllowCreateEngine(obj.optBoolean(ALLOW_CREATE_ENGINE));
    perm.setAllowFineTuning(obj.optBoolean(ALLOW_FINE_TUNING));
    perm.setAllowLogProbs(obj.optBoolean(ALLOW_LOGPROBS));
    perm.setAllowSampling(obj.optBoolean(ALLOW_SAMPLING));
    perm.setAllowSearchIndices(obj.optBoolean(ALLOW_SEARCH_INDICES));
    // The blocking flag is not read from JSON, so permissions built here always report isBlocking
    // as false.
    perm.setAllowView(obj.optBoolean(ALLOW_VIEW));
    return perm;
  }
  /**
   * @return String of ALLOW_VIEW key constant.
   */
  public static String getAllowView()
  {
    // The static key getters return JSON key names, not the flags of an instance; isAllowView and
    // its siblings return the flags.
    return ALLOW_VIEW;
  }
  /**
   * @return String of ALLOW_CREATE_ENGINE key constant.
   */
  public static String getAllowCreateEngine()
  {
    return ALLOW_CREATE_ENGINE;
  }
  /**
   * @return String of ALLOW_FINE_TUNING key constant.
   */
  public static String getAllowFineTuning()
  {
    return ALLOW_FINE_TUNING;
  }
  /**
   * @return String of ALLOW_LOGPROBS key constant.
   */
  public static String getAllowLogprobs()
  {
    return ALLOW_LOGPROBS;
  }
  /**
   * @return String of ALLOW_SAMPLING key constant.
   */
  public static String getAllowSampling()
  {
    return ALLOW_SAMPLING;
  }
  /**
   * @return String of ALLOW_SEARCH_INDICES key constant.
   */
  public static String getAllowSearchIndices()
  {
    return ALLOW_SEARCH_INDICES;
  }
  @Override
  public String toString()
  {
    JSONObject obj = new JSONObject();
    // putOpt leaves out null strings. The created time and the flags are primitives and are always
    // written.
    obj.putOpt(ID, getID());
    obj.putOpt(CREATED, getCreated());
    obj.putOpt(ORGANIZATION, getOrganization());
    obj.putOpt(GROUP, getGroup());
    // These keys match those read by createPermission, so the output can be parsed back. The
    // blocking flag is not written.
    obj.putOpt(ALLOW_CREATE_ENGINE, isAllowCreateEngine());
    obj.putOpt(ALLOW_FINE_TUNING, isAllowFineTuning());
    obj.putOpt(ALLOW_LOGPROBS, isAllowLogProbs());
    obj.putOpt(ALLOW_SAMPLING, isAllowSampling());
    obj.putOpt(ALLOW_SEARCH_INDICES, isAllowSearchIndices());
    obj.putOpt(ALLOW_VIEW, isAllowView());
    return obj.toString();
  }
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes only the id, to stay consistent with equals.
    result = prime * result + ((fID == null) ? 0 : fID.hashCode());
    return result;
  }
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof Permission)) return false;
    Permission other = (Permission) obj;
    // Permissions are equal when their ids are equal, whatever their flags. createPermission never
    // yields a null id, so two permissions whose JSON has no id both get "" and compare equal.
    if (fID == null)
    {
      if (other.fID != null) return false;
    }
    else if (!fID.equals(other.fID)) return false;
    return true;
  }

}
