/*
 * Describes the network vhsm chip to the shared SuperChipForCall machinery: it gives the chip
 * name, links the chip to NetVhsmProcessProvider, reports a fixed chip type and decides from files
 * on external storage whether the chip can be used. The path constants are package-visible so
 * NetVhsmFileListener resolves and watches the same files this class checks.
 */
package com.ralvalor.multichip.process.vhsm.net;

import android.content.Context;
import android.os.Environment;

import com.ralvalor.multichip.process.SuperChipForCall;

import java.io.File;

public class NetVhsmChipForCall extends SuperChipForCall {
    public static final String NAME_PROCESS_NETVHSM = "netVhsm";

    /**
     * Paths are relative to the external storage root and are joined to it with new File(parent,
     * child), for example the external storage root plus FILE_DIR plus rand.bin.
     */
    final static String FILE_DIR = "xdja/vhsm/net/";
    final static String randFilePath = FILE_DIR + "rand.bin";
    final static String kdatFilePath = FILE_DIR + "vhsm.dat";
    final static String wboxFilePath = FILE_DIR + "wbox.lib";
    final static String vhsmLibFilePath = FILE_DIR + "vhsm.lib";

    public NetVhsmChipForCall(Context context) {
        super(context);
    }

    @Override
    protected Class getProviderClass() {

        return NetVhsmProcessProvider.class;
    }

    @Override
    public String getChipName() {
        return NAME_PROCESS_NETVHSM;
    }


    /**
     * 网络vhsm可用的标准  1、rand.bin文件存在，2、wbox.lib文件存在,3、vhsm.dat存在
     */
    @Override
    public boolean isCanUse() {
        // A file counts if it merely exists, with no check of size, content or readability, and
        // the first missing file returns false without looking at the rest.
        File extStorage = Environment.getExternalStorageDirectory();

        File randFileObj = new File(extStorage, randFilePath);
        if (!randFileObj.exists()) {
            return false;
        }

        File wboxLibFileObj = new File(extStorage, wboxFilePath);
        if (!wboxLibFileObj.exists()) {
            return false;
        }

        File kdatFileObj = new File(extStorage, kdatFilePath);
        if (!kdatFileObj.exists()) {
            return false;
        }

        return true;
    }

    @Override
    public int getChipType() {
        return 32;
    }
}
