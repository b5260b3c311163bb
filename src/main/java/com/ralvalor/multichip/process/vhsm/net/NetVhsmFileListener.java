/*
 * Watches the network vhsm files on external storage and ends the current process when one of them
 * is modified or deleted. A lazily created singleton owns one FileObserver per file, and nothing
 * is watched until startObserver is called, with later calls doing nothing. A static volatile flag
 * lets other code in the package mark a wbox update, so a modification seen while the flag is set
 * does not kill the process. A CLOSE_WRITE on any watched file clears that flag again.
 */
package com.ralvalor.multichip.process.vhsm.net;

import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class NetVhsmFileListener {
    private static final String TAG = "NetVhsmFileListenerTag";

    /**
     * These absolute paths are resolved once, when the class loads, from the same relative paths
     * the chip uses for its availability check.
     */
    static final String randFilePath, wboxFilePath, vhsmLibFilePath;

    static {
        File randFile = new File(Environment.getExternalStorageDirectory(), NetVhsmChipForCall.randFilePath);
        randFilePath = randFile.getAbsolutePath();

        File wboxFile = new File(Environment.getExternalStorageDirectory(), NetVhsmChipForCall.wboxFilePath);
        wboxFilePath = wboxFile.getAbsolutePath();

        File vhsmLibFile = new File(Environment.getExternalStorageDirectory(), NetVhsmChipForCall.vhsmLibFilePath);
        vhsmLibFilePath = vhsmLibFile.getAbsolutePath();
    }

    private PriNetVhsmFileListener randListener;
    private PriNetVhsmFileListener wboxListener;
    private PriNetVhsmFileListener vhsmLibListener;

    private static NetVhsmFileListener instance;

    public static NetVhsmFileListener getInstance() {
        if (instance == null) {
            synchronized (NetVhsmFileListener.class) {
                if (instance == null) {
                    instance = new NetVhsmFileListener();
                }
            }
        }
        return instance;
    }

    private NetVhsmFileListener() {
        if (randListener == null) {
            randListener = new PriNetVhsmFileListener(randFilePath);
        }

        if (wboxListener == null) {
            wboxListener = new PriNetVhsmFileListener(wboxFilePath);
        }

        if (vhsmLibListener == null) {
            vhsmLibListener = new PriNetVhsmFileListener(vhsmLibFilePath);
        }
    }

    /**
     * This is set once the observers have started, so repeated startObserver calls return early
     * instead of starting the three observers again.
     */
    private int flagStart = FLAG_NOT_CHANGE;
    private static final int FLAG_NOT_CHANGE = 0;
    private static final int FLAG_CHANGE = 1;

    /**
     * 开始进行观察
     */
    public void startObserver() {
        Log.e(TAG, "startObserver...");
        if (flagStart == FLAG_CHANGE) {
            return;
        }

        randListener.startWatching();
        wboxListener.startWatching();
        vhsmLibListener.startWatching();

        flagStart = FLAG_CHANGE;
    }


    /**
     * The field is static and volatile because FileObserver calls onEvent on its own background
     * thread, while the setters may run on other threads.
     */
    private static volatile int wboxChangeFlag = FLAG_NOT_CHANGE;

    static void setWboxChange() {
        wboxChangeFlag = FLAG_CHANGE;
    }

    static int getWboxChangeFlag() {
        return wboxChangeFlag;
    }

    static void setWboxNotChange() {
        wboxChangeFlag = FLAG_NOT_CHANGE;
    }

    class PriNetVhsmFileListener extends FileObserver {
        private String path;

        public PriNetVhsmFileListener(String filePath) {
            super(filePath);
            this.path = filePath;
        }

        @Override
        public void onEvent(int event, String filePath) {
            /**
             * 文件被修改时延时0.5s，再根据wbox变化标志决定是否结束进程
             */
            if (event == FileObserver.MODIFY) {
                // The handler waits 500 ms before reading the wbox flag, so a flag set during that
                // pause still prevents the kill, and this delay also blocks further events from
                // this observer.
                SystemClock.sleep(500);
                if (getWboxChangeFlag() == FLAG_NOT_CHANGE) {
                    /**
                     * 此处应该杀死Provider所在的进程
                     */
                    killSelf(event, this.path);
                }
                return;
            }

            // A completed write to any of the three files resets the shared flag, so the next
            // modification kills the process unless the flag is set again first.
            if (event == FileObserver.CLOSE_WRITE) {
                setWboxNotChange();
                return;
            }

            // Deleting a watched file, or the watched path itself, always kills the process,
            // whatever the wbox flag holds.
            if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
                killSelf(event, this.path);
                return;
            }
        }
    }

    /**
     * Logs the event, pauses 500 ms, then kills the calling process by its own pid, so code after
     * a killSelf call does not run.
     */
    private static void killSelf(int event, String filePath) {
        Log.e(TAG, "killSelf event = " + event + " path = " + filePath);
        SystemClock.sleep(500);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
