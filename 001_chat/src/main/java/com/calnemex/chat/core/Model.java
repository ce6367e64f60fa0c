package com.calnemex.chat.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The model for a ModelEngine object. Provides information on what the engine is doing.
 */
public class Model extends ChatObject
{
  /** JSON object type key for permission. */
  private static final String  PERMISSION = "permission";
  /** JSON object key for parent. */
  public static final String  PARENT = "parent";
  /** JSON object key for root. */
  public static final String  ROOT = "root";
  /** JSON object key for created. */
  public static final String  CREATED = "created";
  /** JSON object key for who owns the object. */
  public static final String  OWNED_BY = "owned_by";
  /** JSON object key for id. */
  public static final String  ID = "id";
  /** Id of the model. */
  private String fID;
  /** Who owns the engine. */
  private String fOwner;
  /** When the engine was created. */
  private long fCreated;
  /** Root model. */
  private String fRoot;
  /** Parent model. */
  private String fParentId;
  /** A listing of all the permissions of the root. */
  private List<Permission> fPermissions = new ArrayList<Permission>();
  /** Model engine parent. */
  private ModelEngine fModelEngine;

  /**
   * Add a permission to the root level engine.
   * 
   * @param pPermission Permission to add to the existing list of permissions.
   * 
   * @return call back to this object.
   */
  private Model addPermission(Permission pPermission)
  {
    // Returns this so calls can be chained.
    fPermissions.add(pPermission);
    return this;
  }

  /**
   * @return the created
   */
  public long getCreated()
  {
    return fCreated;
  }

  /**
   * @return the ID of the model.
   */
  @Override
  public String getID()
  {
    return fID;
  }

  /**
   * @return the owner
   */
  public String getOwner()
  {
    return fOwner;
  }

  /**
   * @return the parentId
   */
  public String getParentId()
  {
    return fParentId;
  }

  /**
   * @return the permissions
   */
  public List<Permission> getPermissions()
  {
    // Returns the live list, so callers that modify it change this model.
    return fPermissions;
  }

  /**
   * @return the root
   */
  public String getRoot()
  {
    return fRoot;
  }

  /**
   * @param pCreated the created to set
   */
  private void setCreated(long pCreated)
  {
    fCreated = pCreated;
  }

  /**
   * @param pID the id to set
   */
  @Override
  public void setID(String pID)
  {
    fID = pID;
  }

  /**
   * @param pOwner the owner to set
   */
  private void setOwner(String pOwner)
  {
    fOwner = pOwner;
  }

  /**
   * @param pParentId the parentId to set
   */
  private void setParentId(String pParentId)
  {
    fParentId = pParentId;
  }

  /**
   * @param pRoot the root to set
   */
  private void setRoot(String pRoot)
  {
    fRoot = pRoot;
  }

  @Override
  public String toString()
  {
    JSONObject obj = new JSONObject();
    // putOpt leaves out keys whose value is null. The created time is a primitive and is always
    // written.
    obj.putOpt(ID, getID());
    obj.putOpt(OWNED_BY, getOwner());
    obj.putOpt(CREATED, getCreated());
    obj.putOpt(ROOT, getRoot());
    obj.putOpt(PARENT, getParentId());
    obj.put(PERMISSION, getPermissions());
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
    // Equality depends only on the id, so any subclass of Model with the same id also compares
    // equal.
    if (!(obj instanceof Model)) return false;
    Model other = (Model) obj;
    if (fID == null)
    {
      if (other.fID != null) return false;
    }
    else if (!fID.equals(other.fID)) return false;
    return true;
  }

  /**
   * Create a new model object.
   * 
   * @param pModelEngine Model engine for the new model.
   * @param pJsonObject JSON string to create object with.
   * 
   * @return Model object representing the engine state.
   */
  public static Model createModel(ModelEngine pModelEngine, String pJsonObject)
  {
    // Throws JSONException when the text is not a JSON object; nothing is caught here.
    JSONObject root = new JSONObject(pJsonObject);
    Model model = new Model();
    model.setEngine(pModelEngine);
    // optString yields "" for missing keys, so models built here never hold a null id, and two
    // models without an id compare equal. optLong yields 0 for a missing created time.
    model.setID(root.optString(ID));
    model.setOwner(root.optString(OWNED_BY));
    model.setCreated(root.optLong(CREATED));
    model.setRoot(root.optString(ROOT));
    model.setParentId(root.optString(PARENT));

    if (root.has(PERMISSION))
    {
      // When present, "permission" must be an array of objects; otherwise getJSONArray or
      // getJSONObject throws.
      JSONArray perms = root.getJSONArray(PERMISSION);
      for (int i = 0; i < perms.length(); i++)
      {
        model.addPermission(Permission.createPermission(perms.getJSONObject(i).toString()));
      }

    }
    return model;
  }

  /**
   * @param pModelEngine Set the model engine for this object.
   */
  private void setEngine(ModelEngine pModelEngine)
  {
    fModelEngine = pModelEngine;
  }

  @Override
  public String getDescription()
  {
    return getID();
  }

  @Override
  public ChatObject[] getChildren()
  {
    return new ChatObject[0];
  }

  @Override
  public ChatObject getParent()
  {
    // The owning ModelEngine is the tree parent; models have no children.
    return fModelEngine;
  }
}
