/*
 * Runs the system ping command with the merged output and error stream and reads its summary line
 * to get the average round-trip time.
 */
package com.velvovia.vpn.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtils {

    /** The average round trip in ms of count pings of the host, or -1 when none answers. */
    public static float ping(int count, int timeoutSeconds, String host) {
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSeconds), host)
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Matches the summary figures after '= ' and captures the second one, the average; for
            // '= 10.1/20.5/30.2/4.0 ms' the group is 20.5.
            Pattern average = Pattern.compile("= [\\d.]+/([\\d.]+)/");
            String line;
            // Stays -1 when no line matches, as when no summary is printed; a later match
            // overwrites an earlier one.
            float result = -1;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = average.matcher(line);
                if (matcher.find()) {
                    result = Float.parseFloat(matcher.group(1));
                }
            }
            process.waitFor();
            return result;
        } catch (Exception e) {
            // A failure to start ping, a read error or an unparsable number also returns -1, the
            // same as no answer.
            return -1;
        }
    }
}
