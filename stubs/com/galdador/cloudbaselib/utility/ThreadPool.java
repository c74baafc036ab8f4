/*
 * Stand-in for the maker's base library class com.galdador.cloudbaselib.utility.ThreadPool:
 * helpers over a caller's list of worker threads (a null list is ignored).
 */
package com.galdador.cloudbaselib.utility;

import java.util.ArrayList;

public final class ThreadPool {
    private ThreadPool() {
    }

    public static void addThread(ArrayList<Thread> list, Thread thread) {
        if (list != null && thread != null) {
            synchronized (list) {
                if (!list.contains(thread)) {
                    list.add(thread);
                }
            }
        }
    }

    public static void removeThread(ArrayList<Thread> list, Thread thread) {
        if (list != null) {
            synchronized (list) {
                list.remove(thread);
            }
        }
    }

    public static boolean isThreadAlive(ArrayList<Thread> list) {
        if (list == null) {
            return false;
        }
        synchronized (list) {
            for (Thread t : list) {
                if (t.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Interrupts every thread of the list and empties it. */
    public static void destroyThread(ArrayList<Thread> list) {
        if (list == null) {
            return;
        }
        synchronized (list) {
            for (Thread t : list) {
                t.interrupt();
            }
            list.clear();
        }
    }
}
