/*
 * Formats log lines with a timestamp, a fixed prefix and a level, prints them to standard output,
 * and uploads the more serious levels to a server. Instances add their own prefix and forward to
 * the static writeLog, which decides per level whether to print only in debug mode, always print,
 * or also post the line through serverLog. serverLogcat is a separate path: it asks the server
 * whether it wants logs and, if so, posts the captured logcat text, gzipped when it is large
 * enough. Every upload runs on its own new thread with its own HTTP client, which is shut down
 * when the request ends.
 */
package com.evbenor;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Logger {
  /**
   * Each level's toString gives the text placed in brackets in the line, so WARN appears as
   * WARNING and ERR as ERROR.
   */
  public enum Level {
    DEBUG("DEBUG"),
    INFO("INFO"),
    WARN("WARNING"),
    ERR("ERROR"),
    SERVER("SERVER"),
    CLIENT("CLIENT"),
    FATAL("FATAL");

    private final String text;

    private Level(final String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  private static final String MAIN_PREFIX = "CASTMILL_LOG_JAVA";
  // For Date
  private static final DateFormat dateFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private String localPrefix;

  /**
   * Posts one line as JSON with payload and deviceId and ignores the response. Failures are logged
   * at CLIENT, which prints but does not call serverLog, so a failed upload cannot start another
   * upload.
   */
  private static void serverLog(final String data) {
    Thread thread = new Thread() {
      @Override
      public void run() {
        HttpClient httpclient = new DefaultHttpClient();
        try{
          HttpPost post = new HttpPost(Configuration.getInstance().CASTMILL_SERVER_URL + "/log");
          String deviceId = Configuration.getInstance().getUuid();
          post.setHeader("Accept", "application/json");
          post.setHeader("Content-type", "application/json");
          // Values are quoted and escaped so that they cannot break the JSON body
          post.setEntity(new StringEntity(String.format("{\"payload\":%s, \"deviceId\":%s}", JSONObject.quote(data), JSONObject.quote(deviceId)), "UTF-8"));

          httpclient.execute(post);
        } catch(Exception e) {
          writeLog(Level.CLIENT, "serverLog: Exception: " + e.toString());
        } finally {
          httpclient.getConnectionManager().shutdown();
        }
      }
    };
    thread.start();
  }

  public static void serverLogcat(final Context context) {
    Thread thread = new Thread() {
      @Override
      public void run() {
        HttpClient httpclient = new DefaultHttpClient();
        try{
          String deviceId = Configuration.getInstance().getUuid();
          // The same URL serves both the GET that asks whether to send and the POST that sends.
          String logcatUrl = Configuration.getInstance().CASTMILL_SERVER_URL + "/players/" + deviceId + "/logs";
          // The logcat text is captured before the server is asked, so it is gathered even when
          // the answer is not 0.
          String logcat = Logcat.get();

          HttpGet httpGet = new HttpGet(logcatUrl);
          HttpResponse response = httpclient.execute(httpGet);

          InputStream inputStream = response.getEntity().getContent();
          if ( inputStream != null )
          {
            String result = convertInputStreamToString(inputStream);
            writeLog(Level.CLIENT, "RESULT OF GETTING THE LOGS CMD " + result);

            // Only a body of exactly 0, once line breaks are dropped, triggers the upload; any
            // other body, or none, sends nothing.
            if ( result.equals("0") ) {
              HttpPost post = new HttpPost(logcatUrl);
              post.setHeader("Accept", "application/json");
              post.setHeader("Content-type", "application/json");
              setCompressedEntity(context, logcat, post);
              httpclient.execute(post);

              writeLog(Level.CLIENT, "serverLogcat: sending logcat...");
            }
          }

        } catch(Exception e) {
          writeLog(Level.CLIENT, "serverLog: Exception: " + e.toString());
        } finally {
          httpclient.getConnectionManager().shutdown();
        }
      }
    };
    thread.start();
  }

  /**
   * Joins all lines with no separator, so a body of 0 followed by a newline becomes 0; the reader
   * uses the platform default charset.
   */
  private static String convertInputStreamToString(InputStream inputStream) throws IOException
  {
    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
    String line = "";
    String result = "";
    while( (line = bufferedReader.readLine()) != null )
      result += line;

    inputStream.close();
    return result;
  }

  /**
   * On an exception the stack trace is printed and the entity is left unset.
   */
  private static void setCompressedEntity(final Context context, final String content, final HttpPost postReq) {
    try {
      byte data[] = content.getBytes("UTF-8");

      // The same byte count and bound as getCompressedEntity, so the header marks each gzipped body
      if (data.length >= AndroidHttpClient.getMinGzipSize(context.getContentResolver())) {
        postReq.setHeader("Content-Encoding", "gzip");
      }
      postReq.setEntity(AndroidHttpClient.getCompressedEntity(data, context.getContentResolver()) );
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a line such as "<time>  <prefix>[ERROR]: Java - onMessage: ..." for an err call from
   * the Js logger; this whole formatted line, timestamp included, is what serverLog uploads.
   */
  public static void writeLog(Logger.Level level, String msg) {
    // Get Time
    Date date = new Date();
    String time;
    // SimpleDateFormat is not thread-safe, and the upload threads log too
    synchronized (dateFormat) {
      time = dateFormat.format(date);
    }

    // Format message
    String logMsg = String.format("%s  %s[%s]: %s",
        time,
        MAIN_PREFIX,
        level.toString(),
        msg);

    // Write Logs
    switch(level) {
      // DEBUG, INFO and WARN print only when the configuration's debug flag is set; ERR and CLIENT
      // always print; FATAL and SERVER print and also upload.
      case DEBUG:
        if(Configuration.getInstance().CASTMILL_DEBUG) {
          System.out.println(logMsg);
        }
        break;
      case INFO:
        if(Configuration.getInstance().CASTMILL_DEBUG) {
          System.out.println(logMsg);
        }
        break;
      case WARN:
        if(Configuration.getInstance().CASTMILL_DEBUG) {
          System.out.println(logMsg);
        }
        break;
      case ERR:
        System.out.println(logMsg);
        break;
      case FATAL:
        System.out.println(logMsg);
        serverLog(logMsg);
        break;
      case CLIENT:
        System.out.println(logMsg);
        break;
      case SERVER:
        System.out.println(logMsg);
        serverLog(logMsg);
        break;
    }
  }

  public Logger(String localPrefix) {
    // Set LocalPrefix
    this.localPrefix = localPrefix;
  }

  /**
   * Prefixes the message with this logger's local prefix and a dash, so writeLog sees "Java -
   * text" for a logger created with Java.
   */
  public void log(Logger.Level level, String msg) {
    writeLog(level,
        this.localPrefix + " - " + msg);
  }

  // MARK: Helper Functions
  public void debug(String msg) {
    this.log(Logger.Level.DEBUG, msg);
  }

  public void info(String msg) {
    this.log(Logger.Level.INFO, msg);
  }

  public void warn(String msg) {
    this.log(Logger.Level.WARN, msg);
  }

  public void err(String msg) {
    this.log(Logger.Level.ERR, msg);
  }

  public void fatal(String msg) {
    this.log(Logger.Level.FATAL, msg);
  }

  public void client(String msg) {
    this.log(Logger.Level.CLIENT, msg);
  }

  public void server(String msg) {
    this.log(Logger.Level.SERVER, msg);
  }

  /**
   * Converts the number to its decimal text before logging at SERVER level.
   */
  public void server(int msg) {
    this.log(Logger.Level.SERVER, "" + msg);
  }
}
