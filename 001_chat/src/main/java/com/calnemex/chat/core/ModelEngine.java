package com.calnemex.chat.core;

import com.calnemex.chat.core.events.ChatProperties;
import com.calnemex.chat.core.events.ModelChangeEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object that is populated with the model details from the engine's models endpoint.
 *
 */
public class ModelEngine extends ChatObject
{
  /** Suffix of engine url. */
  public static String URL_MODEL = "models";
  /** Subsection of settings for all models. */
  private static final String DATA = "data";
  /** True if models have been loaded. */
  private volatile boolean fIsLoaded = false;
  /** Collection of models that are hosted by the Engine; each load replaces it, and no list is changed once set. */
  private volatile List<Model> fModels = new ArrayList<Model>();
  /** Last response from the server. */
  private volatile String fLastResponse;
  /** Last exception thrown. */
  private volatile Exception fLastException;
  /** The engine that this ModelEngine belongs to. */
  private Engine fEngine;

  /**
   * Constructor. First loads the models for a specific engine.
   *
   * @param pEngine engine that this ModelEngine belongs to.
   */
  public ModelEngine(Engine pEngine)
  {
    fEngine = pEngine;
    // Loading starts right away but runs asynchronously, so the model list may still be empty when
    // the constructor returns.
    loadChatModels();
  }

  /**
   * @return True when the request to load the models was successful.
   */
  public boolean isLoaded()
  {
    return fIsLoaded;
  }

  /**
   * Load models asynchronously for a specific engine from the chat gpt servers.
   */
  public void loadChatModels()
  {
    // Cleared before the reload starts; it becomes true again only after a successful load.
    fIsLoaded = false;
    // Runs on the default async executor of CompletableFuture, so the fields below are written
    // from another thread.
    CompletableFuture.runAsync(() -> {
      try
      {
        loadModels();
      }
      catch (Exception e)
      {
        // Any failure, including a parse error, is logged and kept in fLastException, and isLoaded
        // stays false.
        ChatLog.logError(getClass(), "loadChatModels: Error parsing." + e);
        fLastException = e;
      }
    });
  }

  /**
   * Load models from the chat gpt servers.
   *
   * @throws IOException error getting data from the server.
   * @throws ProtocolException error getting data from the server.
   * @throws MalformedURLException error getting data from the server.
   */
  private void loadModels() throws MalformedURLException, ProtocolException, IOException
  {
    HttpURLConnection con = fEngine.getConnection("GET", fEngine.getEndpoint(URL_MODEL));
    int responseCode = con.getResponseCode();

    // Only 2xx codes count as success; every other code goes to the error path.
    if (responseCode >= 200 && responseCode < 300)
    {
      processLoadSuccessful(con);
    }
    else
    {
      processLoadError(con, responseCode);
    }

  }

  /**
   * Process an error when loading models from the server.
   *
   * @param con Connection to get the error from.
   * @param responseCode HTTP error code response from the server.
   * @throws IOException error retrieving data from the server.
   */
  private void processLoadError(HttpURLConnection con, int responseCode) throws IOException
  {
    // An error status without a body has no error stream; the code is recorded all the same.
    InputStream errorStream = con.getErrorStream();
    BufferedReader in = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : InputStream.nullInputStream()));
    String inputLine;
    StringBuffer response = new StringBuffer();

    // readLine drops line breaks, so the body is joined into one line. JSON parsing does not
    // depend on them.
    while ((inputLine = in.readLine()) != null)
    {
      response.append(inputLine);
    }
    in.close();

    // A failed load only records the exception. The model list keeps its previous contents and
    // isLoaded stays false.
    fLastException = new Exception("Error response code: " + responseCode + "\n" + response.toString());
    fLastException.printStackTrace();
  }

  /**
   * Process a successful request to load models.
   *
   * @param con Connection to the server.
   * @throws IOException error reading the reply from the server.
   */
  private void processLoadSuccessful(HttpURLConnection con) throws IOException
  {
    InputStream inputStream = con.getInputStream();
    String inputLine;
    StringBuffer response = new StringBuffer();

    try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream)))
    {
      while ((inputLine = in.readLine()) != null)
      {
        response.append(inputLine);
      }
    }

    fLastResponse = response.toString();
    // Parsing happens before the list is replaced, so a malformed reply leaves the old models in
    // place.
    List<Model> newModels = parseModelsFromString(fLastResponse);
    setNewModelsAndSendEvent(newModels);
    // Set after the event fires, so listeners still see isLoaded() return false while they handle
    // it.
    fIsLoaded = true;
  }

  /**
   * Parse models from the server response.
   *
   * @param pModelJson JSON data from the server response.
   * @return List of Model objects that were parsed from the JSON data.
   */
  private List<Model> parseModelsFromString(String pModelJson)
  {
    List<Model> result = new ArrayList<Model>();

    // iterate through the models and set up the objects
    JSONObject engs = new JSONObject(pModelJson);
    // The reply must hold a "data" array; otherwise a JSONException is thrown and handled in
    // loadChatModels.
    JSONArray models = engs.getJSONArray(DATA);
    for (int i = 0; i < models.length(); i++)
    {
      Model model = Model.createModel(this, models.getJSONObject(i).toString());
      result.add(model);
    }

    return result;
  }

  /**
   * Set the new models for the Engine and send an event that the models have been loaded.
   *
   * @param pModels Models to set for the engine that this object represents.
   */
  private synchronized void setNewModelsAndSendEvent(List<Model> pModels)
  {
    // Copies the current models before fModels is replaced, so the event's old value is the list
    // that was loaded before.
    List<Model> oldList = Collections.unmodifiableList(Arrays.asList(getModels().toArray(new Model[0])));
    fModels = pModels;

    // The new value passed is the new list itself, not a copy.
    fEngine.getPropertyChangeSupport()
        .firePropertyChange(new ModelChangeEvent(this, ChatProperties.PROP_MODELS_LOADED, oldList, getModels()));
  }

  /**
   * Return the models for the engine.
   */
  public List<Model> getModels()
  {
    // Returns the current list; a later successful load replaces it and leaves this one as it is.
    return fModels;
  }

  @Override
  public String getDescription()
  {
    return "Model engine for engine " + fEngine.getDescription();
  }

  @Override
  public Model[] getChildren()
  {
    return getModels().toArray(new Model[0]);
  }

  @Override
  public Engine getParent()
  {
    return fEngine;
  }
}
