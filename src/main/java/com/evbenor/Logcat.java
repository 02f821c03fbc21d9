/*
 * Runs logcat -d as a child process and reads its standard output line by line into one string,
 * ending every line with a newline.
 */
package com.evbenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Logcat {

    /**
     * The device log, as `logcat -d` dumps it.
     */
    public static String get() throws IOException {
        // With -d, logcat dumps the buffered log and exits. That is why the read loop below
        // reaches end of stream and stops.
        Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder log = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips line endings, so each one is put back as '\n'. The result ends with
            // a newline whenever any line was read.
            log.append(line).append('\n');
        }
        reader.close();
        return log.toString();
    }
}
