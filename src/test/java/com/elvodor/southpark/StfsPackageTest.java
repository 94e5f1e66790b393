/*
 * Builds small package files in temp files and reads them back with StfsPackage, checking its
 * listing, its extraction of consecutive and chained files, and its refusal of damaged input. All
 * packages share five 4096-byte blocks: block 0 holds a three-entry file table, blocks 1 to 4 hold
 * seeded random data, and next holds each block's chain link. write lays out a header, a hash
 * table with each block's SHA-1 digest and link, and then the blocks; the header carries the
 * table's own digest, so one flipped bit in a block or in a hash is seen as an IOException.
 */
package com.elvodor.southpark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

/** The package reader's rules: consecutive and chained files, and damage. */
@RunWith(RobolectricTestRunner.class)
public class StfsPackageTest {
    /**
     * END is the largest three-byte value and serves as the link of a block that chains to
     * nothing.
     */
    private static final int BLOCK = 0x1000, END = 0xFFFFFF;

    /**
     * Block 0 lists a folder, a 5000-byte file in blocks 1-2 flagged consecutive (its chain left
     * unset) and a 4100-byte file chained back to front from block 4 to block 3.
     */
    private final byte[][] blocks = new byte[5][BLOCK];
    /**
     * Only block 4 links on, to block 3, which carries the back-to-front file.
     */
    private final int[] next = {END, END, END, END, 3};

    public StfsPackageTest() {
        // Each block is seeded with its index, so the data is the same on every run and differs
        // between blocks.
        for (int i = 1; i < 5; i++) new Random(i).nextBytes(blocks[i]);
        ByteBuffer table = ByteBuffer.wrap(blocks[0]);
        entry(table, 0, "art", 0x80, 0, 0, 0);
        // 5000 bytes over blocks 1 and 2 is 4096 bytes of block 1 plus 904 of block 2; the
        // 4100-byte entry is 4096 of block 4 plus 4 of block 3.
        entry(table, 1, "nxebg.jpg", 0x40, 2, 1, 5000);
        entry(table, 2, "NXESLOT.JPG", 0, 2, 4, 4100);
    }

    @Test
    public void consecutiveAndChainedFilesAreExtracted() throws Exception {
        // Once with each hash table stored once, once stored twice with the second copy current.
        for (boolean twice : new boolean[]{false, true}) {
            StfsPackage pkg = open(write(twice));
            // Entry order follows the table in block 0: folder first, then the two files.
            assertEquals(3, pkg.entries.size());
            assertTrue(pkg.entries.get(0).isDir);
            assertEquals("NXESLOT.JPG", pkg.entries.get(2).name);
            assertArrayEquals(concat(blocks[1], Arrays.copyOf(blocks[2], 904)), extract(pkg, 1));
            assertArrayEquals(concat(blocks[4], Arrays.copyOf(blocks[3], 4)), extract(pkg, 2));
        }
    }

    @Test
    public void damagedPackagesThrow() throws Exception {
        // One bit flipped in data block 1 (after the hash table and block 0), then in a hash.
        StfsPackage pkg = open(damaged(0xA000 + 2 * BLOCK + 100));
        assertThrows(() -> extract(pkg, 1));
        // Byte 5 of the hash table lies inside block 0's digest, which the header's table digest
        // covers, so open itself fails.
        assertThrows(() -> open(damaged(0xA000 + 5)));

        File notPackage = write(false);
        // Four bytes that are not a package header replace the whole file.
        Files.write(notPackage.toPath(), "XEX2".getBytes());
        assertThrows(() -> open(notPackage));
    }

    /** A PIRS package: header, the hash table (a stale zero copy first if twice), data blocks. */
    private File write(boolean twice) throws Exception {
        ByteBuffer table = ByteBuffer.allocate(BLOCK);
        for (int i = 0; i < blocks.length; i++) {
            // 24 bytes per block: the 20-byte SHA-1, a 0x80 byte, then the next link as three
            // big-endian bytes.
            table.put(sha1(blocks[i])).put((byte) 0x80)
                    .put((byte) (next[i] >> 16)).put((byte) (next[i] >> 8)).put((byte) next[i]);
        }
        ByteBuffer header = ByteBuffer.allocate(0xA000).put("PIRS".getBytes());
        // Absolute puts fill fixed header offsets and leave the position at 4, after "PIRS"; the
        // byte at 0x37B is 2 when the table is stored twice, else 1.
        header.putInt(0x340, 0x971A).put(0x37B, (byte) (twice ? 2 : 1)).put(0x37C, (byte) 1);
        // The explicit position is needed because the absolute puts above do not move it; the
        // table digest is then written at 0x381 with a relative put.
        header.putInt(0x395, blocks.length).position(0x381);
        header.put(sha1(table.array()));
        File file = File.createTempFile("stfs", null);
        file.deleteOnExit();
        // When twice, a zeroed block is placed ahead of the real table.
        byte[] all = concat(header.array(), twice ? new byte[BLOCK] : new byte[0], table.array());
        for (byte[] block : blocks) all = concat(all, block);
        Files.write(file.toPath(), all);
        return file;
    }

    private File damaged(int at) throws Exception {
        File file = write(false);
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            // Seeks twice because read moves the file pointer; the write then flips the lowest bit
            // of that same byte.
            raw.seek(at);
            int b = raw.read();
            raw.seek(at);
            raw.write(b ^ 1);
        }
        return file;
    }

    private static void entry(ByteBuffer table, int index, String name, int flags, int count,
                              int start, int size) {
        // Each entry takes 0x40 bytes; the name goes first, and its length is OR'd with the flags
        // into the byte at 0x28.
        int at = index * 0x40;
        table.position(at);
        table.put(name.getBytes()).put(at + 0x28, (byte) (name.length() | flags));
        for (int i = 0; i < 3; i++) {
            // Count and start are stored as three little-endian bytes, unlike the big-endian links
            // in the hash table.
            table.put(at + 0x29 + i, (byte) (count >> 8 * i)).put(at + 0x2F + i, (byte) (start >> 8 * i));
        }
        // ByteBuffer's default big-endian order sets how the size is stored.
        table.putInt(at + 0x34, size);
    }

    private static StfsPackage open(File file) throws IOException {
        return new StfsPackage(FileChannel.open(file.toPath()));
    }

    private static byte[] extract(StfsPackage pkg, int entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.extract(pkg.entries.get(entry), out);
        return out.toByteArray();
    }

    private interface Call { void run() throws Exception; }

    /**
     * Only IOException counts as seen damage; the AssertionError from fail and any other exception
     * pass through and fail the test.
     */
    private static void assertThrows(Call call) throws Exception {
        try {
            call.run();
            fail("no IOException");
        } catch (IOException expected) {
            // The damage was seen.
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }
}
