/*
 * Reads text firmware files line by line. installData strips the first three characters of each
 * line, turns the rest into bytes and adds to checkSum as it goes. hexCheck validates lines that
 * start with ":" and extracts a version through VersionCode. checkSum and versionCode live on the
 * instance and are never reset after construction, so use a fresh instance per file.
 */
package com.ixmedex.sdk.ibeacon.util;

import com.ixmedex.sdk.ibeacon.data.VersionCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class OtaFileUtil {
    public int checkSum = 0;
    public int index = 0;
    public VersionCode versionCode;

    public OtaFileUtil() {
        index = 0;
        checkSum = 0;
    }

    private byte[] hex2Byte(String str) {

        char chs[] = str.toUpperCase().toCharArray();
        // An odd trailing character is dropped, since the length is halved with integer division.
        byte[] bts = new byte[str.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            int t = "0123456789ABCDEF".indexOf(chs[i * 2]) * 16
                    + "0123456789ABCDEF".indexOf(chs[i * 2 + 1]);
            bts[i] = (byte) (t & 0xff);
            // bts[2] comes from characters 7-8 of the original line, the field hexCheck requires
            // to be 00-05. When it is zero, bytes from index 3 up to but not including the last
            // are summed: "0000000102FF" adds 1+2=3 and skips FF.
            if (bts[2] == 0 && i > 2 && i < (bts.length - 1)) {
                checkSum = checkSum + t;
            }
        }
        return bts;
    }

    public ArrayList<byte[]> installData(File file) throws IOException {
        // The stream opened here is closed when the other overload closes its reader.
        return installData(new FileInputStream(file));
    }

    public ArrayList<byte[]> installData(InputStream in) {
        ArrayList<byte[]> dates = new ArrayList<byte[]>();
        String line = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                // A line shorter than three characters throws StringIndexOutOfBoundsException,
                // which is not caught here.
                dates.add(hex2Byte(line.substring(3, line.length())));
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // IOException is rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        }
        return dates;
    }

    public boolean hexCheck(InputStream is) {
        String line = null;
        String versionText = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            line = reader.readLine();
            while (line != null) {
                if (line.startsWith(":")) {
                    // A ":" line shorter than nine characters throws here, which the catch below
                    // turns into false.
                    String numStr = line.substring(7, 9);
                    if (!numStr.matches("[0][0-5]")) {
                        return false;
                    }
                    // Reading ahead lets a version span two lines; nextLine becomes the next loop
                    // line, so no line is skipped.
                    String nextLine = reader.readLine();
                    if (line.contains(VersionCode.versionPreString)) {
                        versionText = VersionCode.checkoutVersion(line, nextLine);
                    }
                    line = nextLine;
                } else {
                    line = reader.readLine();
                }

            }
            // If no version is found, versionCode keeps any earlier value.
            if (versionText != null && !versionText.equals("")) {
                versionCode = VersionCode.mappingCode(new String(VersionCode.versionPre) + versionText);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                is.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
