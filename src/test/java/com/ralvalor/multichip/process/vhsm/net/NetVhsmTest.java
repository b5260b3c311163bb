/*
 * Robolectric tests for the netVhsm chip. The first checks name, type 32 and provider class, and
 * that isCanUse holds only while rand.bin, wbox.lib and vhsm.dat all exist under FILE_DIR. The
 * second starts the provider over the listener's three key files, then checks that a flagged wbox
 * write cycle clears the flag without a kill, while appending to rand or deleting the vhsm lib
 * kills the process.
 */
package com.ralvalor.multichip.process.vhsm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.FileObserver;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class NetVhsmTest {
    @Test
    public void chipIsUsableOnlyWithAllKeyFiles() throws IOException {
        NetVhsmChipForCall chip = new NetVhsmChipForCall(RuntimeEnvironment.getApplication());
        assertEquals("netVhsm", chip.getChipName());
        assertEquals(32, chip.getChipType());
        assertEquals(NetVhsmProcessProvider.class, chip.getProviderClass());

        File dir = new File(Environment.getExternalStorageDirectory(), NetVhsmChipForCall.FILE_DIR);
        dir.mkdirs();
        String[] names = {"rand.bin", "wbox.lib", "vhsm.dat"};
        for (String name : names) {
            new File(dir, name).createNewFile();
        }
        assertTrue(chip.isCanUse());
        // Removes one file at a time and restores it afterwards, so each pass proves that this
        // single missing file alone makes the chip unusable.
        for (String name : names) {
            File file = new File(dir, name);
            file.delete();
            assertFalse(name, chip.isCanUse());
            file.createNewFile();
        }
    }

    @Test
    public void providerProcessEndsWhenKeyFilesChange() throws Exception {
        File rand = new File(NetVhsmFileListener.randFilePath);
        File wbox = new File(NetVhsmFileListener.wboxFilePath);
        File vhsmLib = new File(NetVhsmFileListener.vhsmLibFilePath);
        // Only rand's parent is created, so this relies on all three key files sharing that
        // directory.
        rand.getParentFile().mkdirs();
        for (File file : new File[] {rand, wbox, vhsmLib}) {
            file.createNewFile();
        }
        Robolectric.setupContentProvider(NetVhsmProcessProvider.class);

        // Events are fed to a hand-built wbox listener, so the flag handling is tested without
        // real file writes.
        NetVhsmFileListener.PriNetVhsmFileListener wboxListener =
                NetVhsmFileListener.getInstance().new PriNetVhsmFileListener(wbox.getPath());
        NetVhsmFileListener.setWboxChange();
        wboxListener.onEvent(FileObserver.MODIFY, null);
        wboxListener.onEvent(FileObserver.MODIFY, null);
        wboxListener.onEvent(FileObserver.CLOSE_WRITE, null);
        assertEquals(0, NetVhsmFileListener.getWboxChangeFlag());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        append(rand);
        await(() -> ShadowProcess.wasKilled(Process.myPid()));

        // Kill records stay in the shadow, so they are cleared first to see a fresh kill from the
        // deletion.
        ShadowProcess.clearKilledProcesses();
        vhsmLib.delete();
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void append(File file) throws IOException {
        Files.write(file.toPath(), new byte[] {1}, StandardOpenOption.APPEND);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, since the real file changes are noticed
        // asynchronously.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
