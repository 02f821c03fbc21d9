/*
 * Bridges a JavaScript page to native device, storage and connection functions through an XWalk
 * extension. The injected script lets the page register one listener, post async messages and send
 * sync ones. Async messages arrive in onMessage as JSON with fn, an optional id and an args array.
 * exec dispatches on fn and replies with an ack or nack object that carries the same id. Storage
 * receives this extension at construction, and the public emit, done and fail methods post events
 * and later replies to the instance id recorded by the most recent onMessage.
 */
package com.evbenor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkExtension;

public class Js extends XWalkExtension {

  private static String name = "Java";
  /**
   * Script exported to the page: listen keeps only the last callback given, so a second call
   * replaces the first; emit is fire-and-forget, and call blocks on sendSyncMessage, which is
   * answered by onSyncMessage.
   */
  private static String jsapi = "var listener = null;" +
      "extension.setMessageListener(function(msg) {" +
      "  listener && listener(msg);" +
      "});" +
      "exports.listen = function(cb){" +
      "  listener = cb;" +
      "};" +
      "exports.emit = function (msg) {" +
      "  extension.postMessage(msg);" +
      "};" +
      "exports.call = function (msg) {" +
      "  return extension.internal.sendSyncMessage(msg);" +
      "};";


  /**
   * Set on every onMessage and read by every reply, so replies go to whichever instance sent last;
   * before the first message it is 0.
   */
  private int instanceID;
  private final Logger log = new Logger("Java");
  private CastmillPlayer activity  = null;
  private Storage storage = new Storage(this);
  private DeviceInfo deviceInfo = new DeviceInfo();
  private Connection connection = new Connection();


  public Js(CastmillPlayer activity) {
    super(name, jsapi);

    this.activity = activity;
  }

  // JS to Java (Async)
  @Override
  public void onMessage(int instanceID, String message)
  {
    log.info("onMessage " + instanceID);
    // Recorded before parsing, so even a malformed message updates the reply target.
    this.instanceID = instanceID;
    try {
      JSONObject msg = new JSONObject(message);
      String fn      = msg.getString("fn");
      String id      = msg.has("id") ? msg.getString("id") : null;
      // A message without fn or args throws here and is only logged, so the caller gets neither an
      // ack nor a nack.
      JSONArray args = msg.getJSONArray("args");

      exec(fn, id, args);
    } catch (JSONException e) {
      log.err("onMessage: " + e.toString());
    }
  }

  // JS to Java (Sync)
  // Return the information the JavaScript is waiting for.
  @Override
  public String onSyncMessage(int instanceID, String message)
  {
    log.info("onSyncMessage");

    return "Not implemented";
  }

  private JSONObject ack(String id, Object args) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "ack");
      obj.put("id", id);
      obj.put("args", args);
    } catch (JSONException e) {
      log.err("ack: " + e.toString());
    }
    return obj;
  }

  private JSONObject ack(String id) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "ack");
      obj.put("id", id);
    } catch (JSONException e) {
      log.err("ack: " + e.toString());
    }
    return obj;
  }

  private JSONObject nack(String id, String err) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "nack");
      obj.put("id", id);
      obj.put("err", err);
    } catch (JSONException e) {
      log.err("ack: " + e.toString());
    }
    return obj;
  }

  private JSONObject nack(String id) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "nack");
      obj.put("id", id);
    } catch (JSONException e) {
      log.err("ack: " + e.toString());
    }
    return obj;
  }

  /**
   * Each branch reads its parameters from args by position. For example, fn Storage.set with id 7
   * and args ["k","v"] stores v under k and posts {"type":"ack","id":"7"}. A short or mistyped
   * args array throws JSONException, which the catch turns into a nack carrying the parser
   * message.
   */
  private void exec(String fn, String id, JSONArray args) {
    try {
      if(fn.equals("DeviceInfo.getConfig")) {
        JSONObject config = deviceInfo.getConfig();
        JSONObject res    = ack(id, config);
        postMessage(instanceID, res.toString());
      } else if(fn.equals("DeviceInfo.restart")) {
        deviceInfo.restart();
        JSONObject res = ack(id);
        postMessage(instanceID, res.toString());
      } else if(fn.equals("DeviceInfo.reboot")) {
        deviceInfo.reboot();
        JSONObject res = ack(id);
        postMessage(instanceID, res.toString());
      } else if(fn.equals("HeartbeatMonitor.heartbeat")) {
        activity.heartbeat();
      } else if(fn.equals("Event")) {
        String ev = args.getString(0);
        activity.event(ev);
      } else if(fn.equals("Storage.get")) {
        String key = args.getString(0);
        JSONObject res = ack(id, storage.get(key));
        postMessage(instanceID, res.toString());
      } else if(fn.equals("Storage.set")) {
        String key = args.getString(0);
        String val = args.getString(1);
        storage.set(key, val);
        JSONObject res = ack(id);
        postMessage(instanceID, res.toString());
      } else if(fn.equals("Storage.downloadChunk")) {
        String path      = args.getString(0);
        String localPath = args.getString(1);
        int startByte    = args.getInt(2);
        int endByte      = args.getInt(3);

        storage.downloadChunk(id, path, localPath, startByte, endByte);
      } else if(fn.equals("Storage.getFileSize")) {
        String path = args.getString(0);

        storage.getFileSize(id, path);
      } else if(fn.equals("Storage.deleteFile")) {
        String path = args.getString(0);

        storage.deleteFile(id, path);
      } else if(fn.equals("Storage.deletePath")) {
        String path = args.getString(0);

        storage.deletePath(id, path);
      } else if(fn.equals("Connection.isWifiConnected")) {
        JSONObject res = ack(id, connection.isWifiConnected());
        postMessage(instanceID, res.toString());
      } else if(fn.equals("Connection.connectWifi")) {
        connection.connectWifi();
        JSONObject res = ack(id);
        postMessage(instanceID, res.toString());
      } else if(fn.equals("Connection.disconnectWifi")) {
        connection.disconnectWifi();
        JSONObject res = ack(id);
        postMessage(instanceID, res.toString());
      } else {
        log.err("Invalid function: " + fn);
      }
    } catch (JSONException e) {
      log.err("ack: " + e.toString());
      postMessage(instanceID, nack(id, e.getMessage()).toString());
    }
  }

  /**
   * Events use type ev instead of ack or nack, so the page listener can tell them apart from
   * replies; the two overloads differ only in whether data is an object or a string.
   */
  public void emit(String name, JSONObject data) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "ev");
      obj.put("name", name);
      obj.put("data", data);
    } catch (JSONException e) {
      log.err("ack: " + e.toString());
    }
    postMessage(instanceID, obj.toString());
  }

  public void emit(String name, String data) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("type", "ev");
      obj.put("name", name);
      obj.put("data", data);
    } catch (JSONException e) {
      log.err("ack: " + e.toString());
    }
    postMessage(instanceID, obj.toString());
  }

  /**
   * done and fail answer an earlier request by its id outside exec, using the same ack and nack
   * shapes.
   */
  public void done(String id, String data) {
    log.info("done " + data);
    postMessage(instanceID, ack(id, data).toString());
  }

  public void done(String id, int val) {
    log.info("done " + val);
    postMessage(instanceID, ack(id, val).toString());
  }

  public void fail(String id, String err) {
    log.info("fail " + err);
    postMessage(instanceID, nack(id, err).toString());
  }

}
