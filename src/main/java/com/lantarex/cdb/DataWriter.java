/*
 * Passes tagged values to a ValueWriter, and every method forwards its tag and value unchanged.
 * Java overload resolution on the value's static type decides which write overload of the writer
 * receives each call. ByteSink hands one of these to native code.
 */
package com.lantarex.cdb;

import unnamed.ValueWriter;

public class DataWriter {
    private ValueWriter writer;

    public DataWriter(ValueWriter w) {
        writer = w;
    }

    public void writeTag(int tag) {
        writer.write(tag);
    }

    public void writeByte(int tag, byte value) {
        writer.write(tag, value);
    }

    public void writeDouble(int tag, double value) {
        writer.write(tag, value);
    }

    public void writeFloat(int tag, float value) {
        writer.write(tag, value);
    }

    public void writeInt(int tag, int value) {
        writer.write(tag, value);
    }

    /**
     * Only a tag and two ints go to the writer's three-argument write overload.
     */
    public void writeTriple(int tag, int r, int g) {
        writer.write(tag, r, g);
    }

    public void writeLong(int tag, long value) {
        writer.write(tag, value);
    }

    public void writeString(int tag, String value) {
        writer.write(tag, value);
    }

    public void writeShort(int tag, short value) {
        writer.write(tag, value);
    }

    public void writeBoolean(int tag, boolean value) {
        writer.write(tag, value);
    }

    public void writeByteArray(int tag, byte[] data) {
        writer.write(tag, data);
    }

    /**
     * Goes to writeAt instead of write, so it reaches a different method of the writer than
     * writeInt, even though the argument types match.
     */
    public void writeField(int tag, int value) {
        writer.writeAt(tag, value);
    }
}
