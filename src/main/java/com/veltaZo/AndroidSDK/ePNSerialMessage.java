package com.veltaZo.AndroidSDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A growable byte message: reader buffers, tracks and card fields. Text converts one byte per
 * character, so any byte value survives a round trip.
 */
public class ePNSerialMessage {

    private byte[] data = new byte[16];
    private int size = 0;

    /** An empty message; the flag is not used. */
    public ePNSerialMessage(boolean empty) {
    }

    public ePNSerialMessage(String s) {
        this(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public ePNSerialMessage(byte[] b) {
        data = Arrays.copyOf(b, Math.max(b.length, 16));
        size = b.length;
    }

    public ePNSerialMessage(ePNSerialMessage m) {
        this(m.getBytes());
    }

    public int length() {
        return size;
    }

    /** Returns 0 for an index outside the message. */
    public byte getByte(int i) {
        if (i < 0 || i >= size) return 0;
        return data[i];
    }

    public void appendByte(byte b) {
        if (size == data.length) data = Arrays.copyOf(data, size * 2);
        data[size++] = b;
    }

    public void setByte(int i, byte b) {
        data[i] = b;
    }

    /** Up to n bytes from start; fewer when the message ends first. */
    public byte[] getByteSubset(int start, int n) {
        return Arrays.copyOfRange(data, start, Math.max(start, Math.min(start + n, size)));
    }

    /** The positions of every byte equal to b, in order. */
    public Integer[] matches(byte b) {
        List<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            if (data[i] == b) found.add(i);
        }
        return found.toArray(new Integer[0]);
    }

    public int countChar(byte b) {
        return matches(b).length;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(data, size);
    }

    public void clearMessage() {
        size = 0;
    }

    @Override
    public String toString() {
        return new String(data, 0, size, StandardCharsets.ISO_8859_1);
    }
}
