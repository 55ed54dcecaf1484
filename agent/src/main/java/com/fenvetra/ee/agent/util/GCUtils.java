/*
 * Runs a background thread that keeps allocating 50,000-byte objects held only through weak
 * references, so the garbage collector always has work, and prints memory figures to the console.
 * endForceGCThread interrupts that thread, so it must be called after startForceGCThread.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.io.Console;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GCUtils {

    private static class DummyObject {
        private final byte byteArray[] = new byte[50000];

        DummyObject() {

        }
    }

    private Thread gcThread;

    public void startForceGCThread() {
        gcThread = new Thread() {
            @Override
            public void run() {
                try {
                    List<WeakReference<DummyObject>> dummyList = new ArrayList<WeakReference<DummyObject>>();
                    int i = 0;
                    while (true) {
                        i++;
                        // The thread sleeps 2 ms on each pass, so a line is printed at most about
                        // every 4 seconds; dividing by 1024*1024 gives MiB.
                        if (i >= 2000) {
                            Console.out().println("Curr memory Usage: " + (Runtime.getRuntime().totalMemory() / (1024.0 * 1024.0)) + " Maximum: " + (Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0)));
                            i = 0;
                        }
                        // The list holds only the WeakReference wrappers, so each DummyObject can
                        // be collected while the number of wrappers keeps growing.
                        dummyList.add(new WeakReference<DummyObject>(new DummyObject()));
                        Thread.sleep(2);
                    }
                } catch (Exception e) {
                    // An interrupt is the stop signal from endForceGCThread, so it ends the thread
                    // without printing anything.
                    if (! (e instanceof InterruptedException)) {
                        Console.out().println("Object Creation Thread killed due to:");
                        e.printStackTrace(Console.out());
                    }
                }
            }
        };
        gcThread.start();
    }

    public void endForceGCThread() {
        gcThread.interrupt();
    }
}
