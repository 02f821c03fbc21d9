/*
 * Carries out storage requests from the JavaScript side and reports each result back through the
 * Js interface by id, with done or fail. Downloads, size lookups and deletions each run on their
 * own new thread, while settings and property lookups return directly. A chunked download fetches
 * one HTTP byte range into memory, then writes it to a private app file, creating the file for the
 * first chunk and appending later ones, and emits throttled progress events while reading. File
 * size comes from a HEAD request. Deletion goes either through the content resolver or through rm
 * on a path kept inside the files directory.
 */
package com.evbenor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Storage {
    private static final String TAG = "Storage";

    private final int TIMEOUT = 30 * 1000; // ms
    /**
     * 128 * 1024 * 1024 is 134,217,728 bytes, which still fits in int arithmetic before it is
     * widened to long.
     */
    private final long MIN_FREE_SPACE = 128 * 1024 * 1024; // 128MB

    // Interface to javascript
    private Js itf;

    private Settings settings = null;

    // Used to limit number of calls in progress
    private double prevProgress = 0.00d;

    public Storage(Js itf) {
        Log.d(TAG, "Storage");
        this.itf = itf;
        this.settings = Settings.getInstance(CastmillPlayer.get());
    }

    /**
     * Emits only when progress rises more than 0.05 above the last emitted value, or is negative;
     * e.g. with prevProgress 0, 0.04 is dropped and 0.06 is sent, after which a value must exceed
     * 0.11.
     */
    private void emitProgress(double prog) {
        Log.d(TAG, "emitProgress");
        // Reduce number of calls by filtering all progress calls that has not
        // increased more than 5%
        if (prog > prevProgress + 0.05d || prog < 0) {
            prevProgress = prog;
            try {
                Log.d(TAG, "emitProgress: " + prog);
                JSONObject obj = new JSONObject();
                obj.put("progress", prog);
                this.itf.emit("progress", obj);
            } catch (JSONException e) {
                Log.e(TAG, "emitProgress: ", e);
            }
        }
    }

    private void done(String id, String cachedPath) {
        prevProgress = 0;
        this.itf.done(id, cachedPath);
    }

    /**
     * Unlike the other done and fail, this leaves prevProgress unchanged; it reports size and
     * delete results, which emit no progress.
     */
    private void done(String id, int val) {
        this.itf.done(id, val);
    }

    private void fail(String id, String err) {
        prevProgress = 0;
        this.itf.fail(id, err);
    }

    /**
     * The Range header is inclusive, so bytes 0-1023 give chunkSize 1024; progress is the fraction
     * of this chunk read so far, not of the whole file.
     */
    private byte[] readChunk(URL url, int startByte, int endByte)  throws IOException {
        Log.d(TAG, "readChunk");
        InputStream is = null;
        int chunkSize = endByte - startByte + 1;
        try {
            URLConnection ucon = url.openConnection();
            ucon.setRequestProperty("Range", "bytes=" + startByte + "-" + endByte);
            ucon.setConnectTimeout(TIMEOUT);
            ucon.setReadTimeout(TIMEOUT);
            is = new BufferedInputStream(ucon.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
            byte data[] = new byte[1024*10];
            int count;
            // Reads until the stream ends with -1; a read of 0 bytes simply loops again.
            while ((count = is.read(data)) >= 0) {
                out.write(data, 0, count);
                emitProgress((double) out.size() / chunkSize);
            }
            Log.d(TAG, String.format("downloadChunk: bytesread %s", out.size()));
            out.flush();
            return out.toByteArray();
        } finally {
            if(is != null) {
                is.close();
            }
        }
    }

    private long getFreeSpace() {
        StatFs stats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Casts to long before multiplying so large volumes do not overflow int; 1,000,000 blocks
        // of 4096 bytes is about 4.1e9, above int's maximum.
        return ((long) stats.getAvailableBlocks()) * stats.getBlockSize();
    }

    public void downloadChunk(final String id, final String path, final String localPath, final int startByte, final int endByte) {
        Log.d(TAG, "downloadChunk");
        final Context context = CastmillPlayer.get();
        final String filesDir = context.getFilesDir().getAbsolutePath();
        Log.d(TAG, "downloading to " + filesDir);
        (new Thread(new Runnable(){
            @Override
            public void run() {
                FileOutputStream os = null;
                try {
                    URL url = new URL(path);
                    // The first chunk creates or truncates the file and later chunks append, so
                    // chunks must be requested in order starting at 0, each only once.
                    if (startByte == 0) {
                        os = context.openFileOutput(localPath, Context.MODE_PRIVATE);
                    } else {
                        os = context.openFileOutput(localPath, Context.MODE_APPEND);
                    }
                    long freeSpace = getFreeSpace();
                    Log.d(TAG, String.format("free storage space available %s Mb, Minimum storage required %s Mb", (freeSpace / 1048576), MIN_FREE_SPACE / 1048576));
                    // When free space is too low, fails with CacheFull before any network read;
                    // the finally block still closes the stream.
                    if (freeSpace < MIN_FREE_SPACE) {
                        Log.d(TAG, String.format("Cache is full. Minimum storage required %s Mb", MIN_FREE_SPACE / 1048576));
                        fail(id, "CacheFull");
                        return;
                    }
                    byte[] chunk = readChunk(url, startByte, endByte);
                    os.write(chunk);
                    os.flush();
                    os.close();
                    // Cleared after closing so the finally block does not close it a second time.
                    os = null;

                    Log.d(TAG, String.format("downloadChunk: Saved chunk from %s to %s, length: %s", path, localPath, chunk.length));
                    // Reports a content URI under the app's fileprovider authority rather than the
                    // filesystem path.
                    done(id, "content://com.evbenor.fileprovider/cache/" + localPath);
                } catch (IOException e) {
                    Log.e(TAG, String.format("downloadChunk: Could not save chunk Exception: %s", e.toString()));
                    e.printStackTrace();
                    fail(id, e.toString());
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("downloadChunk: Exception: %s", e.toString()));
                    e.printStackTrace();
                    fail(id, e.toString());
                } finally {
                    if(os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            Log.e(TAG, "downloadChunk: Could not close outputstream");
                            e.printStackTrace();
                            fail(id, e.toString());
                        }
                    }
                }
            }
        })).start();
    }


    public void getFileSize(final String id, final String path) {
        Log.d(TAG, "getFileSize");
        (new Thread(new Runnable(){
            @Override
            public void run() {
                HttpURLConnection ucon;
                try {
                    URL url = new URL(path);
                    ucon = (HttpURLConnection)url.openConnection();
                    ucon.setRequestMethod("HEAD");
                    // Connecting first makes a failed request throw instead of reading as -1.
                    ucon.connect();
                    // getContentLength returns -1 when the server sends no length; an IOException
                    // instead reports 0 through done rather than fail.
                    done(id, ucon.getContentLength());
                } catch (IOException e) {
                    Log.e(TAG, "getFileSize: Could not read file size");
                    done(id, 0);
                }
            }
        })).start();
    }
    public void deleteFile(final String id, final String path) {
        Log.d(TAG, "deleteFile");
        (new Thread(new Runnable(){
            @Override
            public void run() {
                Context context = CastmillPlayer.get();
                Uri fileUri = Uri.parse(path);
                // Deletion goes through the content resolver, so path must be a content URI; zero
                // deleted rows counts as failure.
                int rows = context.getContentResolver().delete(fileUri, null, null);
                if (rows == 0) {
                    Log.e(TAG, "deletePath: failed " + path);
                    fail(id, "failed to delete file " + path);
                } else {
                    Log.d(TAG, "deletePath: deleted " + path);
                    done(id, 0);
                }
            }
        })).start();
    }
    public void deletePath(final String id, final String path) {
        Log.d(TAG, "deletePath");
        (new Thread(new Runnable(){
            @Override
            public void run() {
                Context context = CastmillPlayer.get();
                final String filesDir = context.getFilesDir().getAbsolutePath();
                // path is taken as relative to the private files directory.
                final String absolutePath = filesDir + "/" + path;
                File file = new File(absolutePath);
                boolean inFilesDir;
                try {
                    // An error while resolving canonical paths counts as outside, so nothing is
                    // deleted.
                    inFilesDir = isInsideDir(context.getFilesDir(), file);
                } catch (IOException e) {
                    inFilesDir = false;
                }
                if (inFilesDir && file.exists()) {
                    // Pass the path as a single argument so whitespace cannot split it
                    String[] deleteCmd = {"rm", "-r", absolutePath};
                    try {
                        // Waits for rm, so done is reported once the removal has finished, and
                        // releases the process and its streams.
                        Process process = Runtime.getRuntime().exec(deleteCmd);
                        process.waitFor();
                        process.destroy();
                        Log.d(TAG, "deletePath: deleted " + absolutePath);
                        done(id, 0);
                    } catch (IOException | InterruptedException e) {
                        Log.e(TAG, "deletePath: failed " + absolutePath);
                        fail(id, e.toString());
                    }
                } else {
                    Log.e(TAG, "Missing path to delete " + absolutePath);
                    fail(id, "Missing path to delete... " + absolutePath );
                }
            }
        })).start();
    }

    /**
     * Compares canonical paths so .. segments are resolved first; the separator check stops
     * /data/files2 from matching base /data/files, while the base itself still matches.
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    public void set(String key, String value) {
        Log.d(TAG, String.format("set: %s = %s", key, value));
        // Delegates to the Settings singleton obtained in the constructor.
        settings.setSetting(key, value);
    }

    public String get(String key) {
        Log.d(TAG, String.format("get: %s ", key));
        return settings.getSetting(key);
    }

    public String getProperty(String key) {
        Log.d(TAG, String.format("getProperty: %s ",key));
        String value = "";
        // Matches MODEL or PRODUCT case-insensitively; any other key returns an empty string.
        if (key.equalsIgnoreCase("MODEL")) {
            value = Build.MODEL;
        } else if (key.equalsIgnoreCase("PRODUCT")) {
            value = Build.PRODUCT;
        }
        return value;
    }
}
