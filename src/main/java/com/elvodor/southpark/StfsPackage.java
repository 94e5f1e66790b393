package com.elvodor.southpark;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a console content package in the STFS format (magic "CON ", "LIVE" or "PIRS"): its file
 * listing and the bytes of each file. Every block is checked against the package's hash tables,
 * walking down from the top table whose hash the header holds, so a damaged package throws
 * IOException instead of yielding wrong bytes.
 */
final class StfsPackage {
    private static final int BLOCK = 0x1000;
    /** Entries in one hash table, and the data blocks one level-1 table covers. */
    private static final int PER_TABLE = 0xAA;
    private static final int PER_LEVEL1 = 0x70E4;
    /** One file-table entry and one hash-table entry, in bytes. */
    private static final int ENTRY = 0x40;
    private static final int HASH_ENTRY = 0x18;

    static final class Entry {
        String name;
        boolean isDir;
        /** First block, blocks allocated, size in bytes, and whether the blocks follow each other. */
        private int start;
        private int blocks;
        private long size;
        private boolean consecutive;
    }

    final List<Entry> entries = new ArrayList<>();

    private final FileChannel channel;
    /** File offset of block 0 of the data area, where the first hash table sits. */
    private final long base;
    /** 0 when each hash table is stored once, 1 when it is stored twice (the two copies alternate). */
    private final int shift;
    private final int blockSeparation;
    private final int allocated;
    private final int topLevel;
    private final byte[] topHash;
    /** Distance in blocks between level-0 tables and between level-1 tables. */
    private final int[] step;
    /** Hash tables already checked, by file offset. */
    private final Map<Long, byte[]> tables = new HashMap<>();

    StfsPackage(FileChannel channel) throws IOException {
        this.channel = channel;
        ByteBuffer header = ByteBuffer.wrap(read(0, 0x3A0));
        String magic = new String(header.array(), 0, 4, StandardCharsets.US_ASCII);
        if (!magic.equals("CON ") && !magic.equals("LIVE") && !magic.equals("PIRS")) {
            throw new IOException("Not an STFS package");
        }
        // The data area starts at the header size rounded up to a whole block. The header is big
        // endian; the volume descriptor's file-table fields are little endian.
        base = ((header.getInt(0x340) & 0xFFFFFFFFL) + BLOCK - 1) & ~(BLOCK - 1L);
        blockSeparation = header.get(0x37B);
        shift = (blockSeparation & 1) == 0 ? 1 : 0;
        step = shift == 0 ? new int[]{0xAB, 0x718F} : new int[]{0xAC, 0x723A};
        int tableBlocks = (header.get(0x37C) & 0xFF) | (header.get(0x37D) & 0xFF) << 8;
        int tableStart = le24(header, 0x37E);
        topHash = Arrays.copyOfRange(header.array(), 0x381, 0x395);
        allocated = header.getInt(0x395);
        topLevel = allocated <= PER_TABLE ? 0 : allocated <= PER_LEVEL1 ? 1 : 2;

        // The listing is a chain of blocks of 64-byte entries and ends at the first empty name.
        int block = tableStart;
        for (int i = 0; i < tableBlocks; i++) {
            ByteBuffer table = ByteBuffer.wrap(readBlock(block));
            for (int at = 0; at < BLOCK; at += ENTRY) {
                int flags = table.get(at + 0x28) & 0xFF;
                if ((flags & 0x3F) == 0) return;
                Entry entry = new Entry();
                entry.name = new String(table.array(), at, flags & 0x3F, StandardCharsets.ISO_8859_1);
                entry.isDir = (flags & 0x80) != 0;
                entry.consecutive = (flags & 0x40) != 0;
                entry.blocks = le24(table, at + 0x29);
                entry.start = le24(table, at + 0x2F);
                entry.size = table.getInt(at + 0x34) & 0xFFFFFFFFL;
                entries.add(entry);
            }
            if (i + 1 < tableBlocks) block = next(block);
        }
    }

    /** Writes the file's bytes, block by block, following its run or its chain. */
    void extract(Entry entry, OutputStream out) throws IOException {
        long left = entry.size;
        int block = entry.start;
        for (int i = 0; left > 0; i++) {
            if (i >= entry.blocks) throw new IOException(entry.name + " is larger than its blocks");
            byte[] data = readBlock(block);
            int n = (int) Math.min(left, BLOCK);
            out.write(data, 0, n);
            left -= n;
            if (left > 0) block = entry.consecutive ? block + 1 : next(block);
        }
    }

    /** The data block, checked against its hash. */
    private byte[] readBlock(int block) throws IOException {
        byte[] data = read(base + dataBlock(block) * BLOCK, BLOCK);
        if (!Arrays.equals(sha1(data), Arrays.copyOf(hashEntry(block), 20))) {
            throw new IOException("Damaged block " + block);
        }
        return data;
    }

    /** The block after this one in its chain. The chain's end marker lies outside the package. */
    private int next(int block) throws IOException {
        byte[] entry = hashEntry(block);
        return (entry[21] & 0xFF) << 16 | (entry[22] & 0xFF) << 8 | (entry[23] & 0xFF);
    }

    /**
     * The level-0 hash entry of a data block: its SHA-1, a status byte and the next block. Each
     * table on the way down is checked against the hash its parent holds. Where tables are stored
     * twice, the header picks the top copy and each parent entry's 0x40 bit picks its child's.
     */
    private byte[] hashEntry(int block) throws IOException {
        if (block < 0 || block >= allocated) throw new IOException("Block " + block + " is outside the package");
        byte[] expected = topHash;
        int copy = shift == 1 && (blockSeparation & 2) != 0 ? 1 : 0;
        for (int level = topLevel; ; level--) {
            long at = base + (tableBlock(level, block) + copy) * BLOCK;
            byte[] table = tables.get(at);
            if (table == null) {
                table = read(at, BLOCK);
                if (!Arrays.equals(sha1(table), expected)) throw new IOException("Damaged hash table at " + at);
                tables.put(at, table);
            }
            int index = (level == 0 ? block : level == 1 ? block / PER_TABLE : block / PER_LEVEL1) % PER_TABLE;
            byte[] entry = Arrays.copyOfRange(table, index * HASH_ENTRY, (index + 1) * HASH_ENTRY);
            if (level == 0) return entry;
            expected = Arrays.copyOf(entry, 20);
            copy = shift == 1 && (entry[20] & 0x40) != 0 ? 1 : 0;
        }
    }

    /**
     * Where data block n is stored, in blocks from the data area's start. The first table of each
     * level comes before the data it covers; a level-1 table follows the first 0xAA data blocks, a
     * level-2 table the first level-1 group.
     */
    private long dataBlock(int n) {
        long stored = ((long) (n + PER_TABLE) / PER_TABLE << shift) + n;
        if (n >= PER_TABLE) stored += (long) (n + PER_LEVEL1) / PER_LEVEL1 << shift;
        if (n >= PER_LEVEL1) stored += 1 << shift;
        return stored;
    }

    /** Where the hash table of the given level that covers data block n is stored. */
    private long tableBlock(int level, int n) {
        if (level == 2) return step[1];
        if (level == 1) return n < PER_LEVEL1 ? step[0] : (1 << shift) + (long) (n / PER_LEVEL1) * step[1];
        if (n < PER_TABLE) return 0;
        long stored = (long) (n / PER_TABLE) * step[0] + ((long) (n / PER_LEVEL1 + 1) << shift);
        return n < PER_LEVEL1 ? stored : stored + (1 << shift);
    }

    /** Bytes past the end of the file read as zeros; the hash checks then reject what is missing. */
    private byte[] read(long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {
            // Reads until full or at the end of the file.
        }
        return buffer.array();
    }

    private static int le24(ByteBuffer b, int at) {
        return (b.get(at) & 0xFF) | (b.get(at + 1) & 0xFF) << 8 | (b.get(at + 2) & 0xFF) << 16;
    }

    private static byte[] sha1(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
