// Stand-in for the cluster event service: delivers lines appended to a feed file (-Dclsce.feed).
package oracle.clsce.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import oracle.clsce.ClusterEvents;
import oracle.clsce.ClusterEventsException;
import oracle.clsce.Event;
import oracle.clsce.EventHandler;

/**
 * Uses a text file in place of a native service. subscribe creates the feed and starts reading at
 * its current end. waitEvent then polls every 5 ms until complete lines arrive or the timeout
 * passes. Each line is an event type followed by tab-separated key=value fields, and keys starting
 * with @ become properties. The mode, filter and flags arguments are ignored, and the version
 * passed to handlers is always 0.
 */
public class ClusterEventsNative implements ClusterEvents {
    private final File feed;
    private EventHandler handler;
    private long pos;

    public ClusterEventsNative(int mode) {
        feed = new File(System.getProperty("clsce.feed", "stubs/crs/events.feed"));
    }

    public void subscribe(String filter, EventHandler handler, int flags) throws ClusterEventsException {
        try {
            File dir = feed.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            feed.createNewFile();
            pos = feed.length();
            this.handler = handler;
        } catch (IOException e) {
            throw new ClusterEventsException("cannot open " + feed, e);
        }
    }

    public void waitEvent(int millis) throws ClusterEventsException {
        long end = System.currentTimeMillis() + millis;
        while (handler != null && feed.exists()) {
            byte[] chunk = readComplete();
            if (chunk.length > 0) {
                pos += chunk.length;
                for (String line : new String(chunk, StandardCharsets.UTF_8).split("\n")) {
                    deliver(line);
                }
                return;
            }
            if (System.currentTimeMillis() >= end) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private byte[] readComplete() throws ClusterEventsException {
        if (feed.length() <= pos) {
            return new byte[0];
        }
        try (RandomAccessFile f = new RandomAccessFile(feed, "r")) {
            long len = f.length();
            if (len <= pos) {
                return new byte[0];
            }
            byte[] buf = new byte[(int) (len - pos)];
            f.seek(pos);
            f.readFully(buf);
            int n = buf.length;
            while (n > 0 && buf[n - 1] != '\n') {
                n--;
            }
            return Arrays.copyOf(buf, n);
        } catch (IOException e) {
            if (!feed.exists()) {
                return new byte[0];
            }
            throw new ClusterEventsException("cannot read " + feed, e);
        }
    }

    private void deliver(String line) {
        EventHandler h = handler;
        if (h == null || line.isBlank()) {
            return;
        }
        String[] fields = line.split("\t");
        Map<String, String> data = new HashMap<>();
        Map<String, String> props = new HashMap<>();
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            String key = eq < 0 ? fields[i] : fields[i].substring(0, eq);
            String value = eq < 0 ? "" : fields[i].substring(eq + 1);
            if (key.startsWith("@")) {
                props.put(key.substring(1), value);
            } else {
                data.put(key, value);
            }
        }
        try {
            h.handleEvent(new Event(fields[0].trim(), data, props), 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return handler != null && feed.exists();
    }

    public void unsubscribe() {
        handler = null;
    }
}
