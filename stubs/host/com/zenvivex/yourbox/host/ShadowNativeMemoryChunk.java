/*
 * Stand-in for Fresco's native memory (libimagepipeline.so, built for Android only), in which its
 * image pipeline keeps fetched bytes. Here each block is a Java array in a made-up address space;
 * addresses inside a block work as in native memory, so offsets from a block's start reach its
 * bytes.
 */
package com.zenvivex.yourbox.host;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
    private static final NavigableMap<Long, byte[]> BLOCKS = new ConcurrentSkipListMap<>();
    private static final AtomicLong NEXT_ADDRESS = new AtomicLong(0x10000);

    /** Loads no library. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        long address = NEXT_ADDRESS.getAndAdd(size + 16L);
        BLOCKS.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static void nativeFree(long address) {
        BLOCKS.remove(address);
    }

    private static Map.Entry<Long, byte[]> block(long address) {
        Map.Entry<Long, byte[]> block = BLOCKS.floorEntry(address);
        if (block == null || address - block.getKey() > block.getValue().length) {
            throw new IllegalStateException("No native memory at " + address);
        }
        return block;
    }

    @Implementation
    protected static void nativeCopyToByteArray(long from, byte[] to, int offset, int count) {
        Map.Entry<Long, byte[]> block = block(from);
        System.arraycopy(block.getValue(), (int) (from - block.getKey()), to, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long to, byte[] from, int offset, int count) {
        Map.Entry<Long, byte[]> block = block(to);
        System.arraycopy(from, offset, block.getValue(), (int) (to - block.getKey()), count);
    }

    @Implementation
    protected static void nativeMemcpy(long to, long from, int count) {
        Map.Entry<Long, byte[]> source = block(from);
        Map.Entry<Long, byte[]> target = block(to);
        System.arraycopy(source.getValue(), (int) (from - source.getKey()),
                target.getValue(), (int) (to - target.getKey()), count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        Map.Entry<Long, byte[]> block = block(address);
        return block.getValue()[(int) (address - block.getKey())];
    }
}
