package com.elvodor.southpark;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/** SKELETON: to be filled (issue 6). */
final class StfsPackage {
    static final class Entry {
        String name;
        boolean isDir;
    }

    final List<Entry> entries = new ArrayList<>();

    StfsPackage(FileChannel channel) throws IOException {
        throw new IOException("not implemented");
    }

    void extract(Entry entry, OutputStream out) throws IOException {
        throw new IOException("not implemented");
    }
}
