/*
 * Runs the system ping command against a host and turns its exit code and output into a short text
 * result, either once or every second on a Timer. ping sets pingError and updates the steps,
 * success and failed counters; the timer task checks pingError after each run and stops the
 * heartbeat when it is set. stopHeartCheck swaps in a fresh Timer so pingHeartCheck can schedule
 * again, while executeCmd is a separate helper for starting any command.
 */
package com.lantario.jsbridge.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class PingUtil {
    private int failed;
    private String host;
    private boolean pingError;
    private int steps;
    private int success;
    private Timer timer = new Timer();

    public String pingOnceCheck(String host) {
        String result = ping(host);
        System.out.println("ping = " + result);
        return result;
    }

    public String pingHeartCheck(String host) {
        // The first ping runs after one second, then every second; each call adds one more task to
        // the same timer.
        this.timer.schedule(new MyTimerTask(host), 1000L, 1000L);
        return "";
    }

    public String ping(String url) {
        String str = "";
        try {
            this.host = url;
            Process process = null;
            // A host starting with "-" is refused so ping cannot read it as an option; it then
            // ends as pingError with an empty result.
            if (url != null && !url.startsWith("-")) {
                try {
                    process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-w", "5", url});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (process == null) {
                this.pingError = true;
                return "";
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader br_err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // waitFor blocks until ping exits; the code treats 0 as a reply, 1 as no reply and
            // anything else as an error.
            int rc = process.waitFor();
            this.pingError = false;
            this.steps++;
            if (rc == 0) {
                // Skip the header line and return the second line of the output (the reply line)
                int resTime = 0;
                // The first pass reads the header and adds one to success; the second returns that
                // line, or "null\n" if there was only one line.
                while (true) {
                    String line = br.readLine();
                    if (line == null || resTime == 1) {
                        str = line + "\n";
                        break;
                    }
                    resTime++;
                    this.success++;
                }
            } else if (rc == 1) {
                str = "Request timed out\n";
                this.failed++;
            } else {
                this.pingError = true;
                while (true) {
                    String line = br_err.readLine();
                    if (line == null) {
                        break;
                    }
                    str = str + line + "\n";
                    // failed grows once per line of error output, not once per ping.
                    this.failed++;
                }
            }
            process.destroy();
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Process executeCmd(String cmd, boolean isRoot) {
        Process p = null;
        if (isRoot) {
            try {
                // su -c hands cmd to a shell as one argument, whereas the non-root exec splits cmd
                // on whitespace with no quoting.
                p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                p = Runtime.getRuntime().exec(cmd);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return p;
    }

    public void stopHeartCheck() {
        this.timer.cancel();
        // A cancelled java.util.Timer cannot schedule tasks again, so a new one replaces it.
        this.timer = new Timer();
    }

    class MyTimerTask extends TimerTask {
        private String ip;

        MyTimerTask(String ip) {
            this.ip = ip;
        }

        @Override
        public void run() {
            String result = PingUtil.this.ping(this.ip);
            System.out.println("ping = " + result);
            // Any error stops the heartbeat; pingHeartCheck can start it again.
            if (PingUtil.this.pingError) {
                PingUtil.this.stopHeartCheck();
            }
        }
    }
}
