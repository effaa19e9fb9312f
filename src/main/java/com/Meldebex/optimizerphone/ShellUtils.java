/*
 * Runs an external process and collects every line it prints, with standard error merged into
 * standard output.
 */
package com.Meldebex.optimizerphone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellUtils
{
    /** Runs the command and returns its output lines, or null when it cannot be run. */
    public static ArrayList<String> runCommand(String[] command)
    {
        try {
            // With the error stream merged, one reader drains all output, so the process can't
            // stall on an unread error pipe. Error text comes back mixed into the lines.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ArrayList<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
            reader.close();
            // Output is read to its end before waiting, and the exit code is never checked. Any
            // exception, including an interrupt while waiting, gives null instead of partial
            // lines.
            process.waitFor();
            return lines;
        } catch (Exception e) {
            return null;
        }
    }
}
