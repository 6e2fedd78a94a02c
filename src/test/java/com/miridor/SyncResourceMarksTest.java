/*
 * Builds a small PCK0 resource package by hand as new_res.package in the external files folder. It
 * then checks the per-file marks that Sync333.collect reports: an MD5 for readable entries,
 * corrupt for data that does not inflate, large for an oversized entry, and missing for a listed
 * name the package lacks.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.installFromBuiltApk;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class SyncResourceMarksTest {

    @Test
    public void marksOfTheResourcePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installFromBuiltApk(app);
        byte[] stored = "stored mark".getBytes(StandardCharsets.UTF_8);
        byte[] plain = "zlib mark zlib mark".getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] packed = new byte[256];
        packed = java.util.Arrays.copyOf(packed, deflater.deflate(packed));
        String[] names = {"res\\shl\\mark.txt", "RES\\INI\\SHL_M.INI", "res\\gui\\shl_m.txt", "res\\text\\shl_m.txt"};
        byte[][] data = {stored, packed, java.util.Arrays.copyOf(packed, packed.length / 2), {}};
        // The original sizes set up the cases. For entry 0, 11 equals the stored length, so the
        // raw bytes are hashed. For entries 1 and 2, 19 is larger than the shorter deflated data.
        // For entry 3, 5,000,000 with no data gives large.
        long[] original = {stored.length, plain.length, plain.length, 5_000_000};

        ByteBuffer directory = ByteBuffer.allocate(4 * 64).order(ByteOrder.LITTLE_ENDIAN);
        // The layout is a 19-byte header followed by four 64-byte entries. Each entry holds its
        // size 64, the data offset, the original size and the packed size, with the name at byte
        // 27. The first data starts at 275, and each later offset adds the previous length, so 275
        // + 11 = 286 for the deflated entry.
        int directorySize = 19 + 4 * 64;
        long offset = directorySize;
        for (int i = 0; i < 4; i++) {
            int start = directory.position();
            directory.putShort((short) 64).putLong(offset).putInt((int) original[i]).putInt(data[i].length);
            directory.position(start + 27);
            directory.put(names[i].getBytes(StandardCharsets.ISO_8859_1));
            directory.position(start + 64);
            offset += data[i].length;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("PCK0".getBytes(StandardCharsets.US_ASCII))
                .putInt(10, 4).putInt(14, directorySize).array());
        file.write(directory.array());
        for (byte[] member : data) {
            file.write(member);
        }
        write(new File(app.getExternalFilesDir(null), "new_res.package"), file.toByteArray());

        JSONObject res = Sync333.collect(app).getJSONObject("res");

        assertEquals(md5(stored), res.getString("res\\shl\\mark.txt"));
        // The entry was written as RES\INI\SHL_M.INI but is reported under its lower-case name.
        assertEquals(md5(plain), res.getString("res\\ini\\shl_m.ini"));
        assertEquals("corrupt", res.getString("res\\gui\\shl_m.txt"));
        assertEquals("large", res.getString("res\\text\\shl_m.txt"));
        assertEquals("missing", res.getString("res\\share\\shl_m.xml"));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
