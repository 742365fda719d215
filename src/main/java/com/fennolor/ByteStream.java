/*
 * Reads and writes little-endian 32-bit and 16-bit integers and raw bytes in a byte array, either
 * through static helpers given an explicit offset or through an instance holding one cursor over a
 * wrapped array. Every instance read and write moves that same cursor. readInt, readShort,
 * writeInt and writeShort call the static helpers and then advance the cursor by 4 or 2.
 */
package com.fennolor;

import com.zalvobex.launcher.util.FileLogger;

public class ByteStream {
    private static final String TAG = "ByteStream";
    /**
     * The wrapped array is read and written in place, and its length bounds every checked
     * operation.
     */
    private byte[] mData = null;
    /**
     * Cursor shared by all instance reads and writes, starting at 0.
     */
    private int mBase = 0;

    public ByteStream(byte[] data) {
        mData = data;
    }

    /**
     * Assembles four bytes low byte first, so bytes 01 02 00 00 give 0x0201 = 513, and a top byte
     * of 0x80 or more yields a negative int. A null array or a range past the end logs and returns
     * 0.
     */
    public static int GetInt(byte[] inputs, int pStart) {
        if (inputs == null || pStart < 0 || (pStart + 4) > inputs.length) {
            FileLogger.logInfo(TAG, "invalid index");
            return 0;
        }
        return (inputs[pStart + 0] & 0xff) + ((inputs[pStart + 1] & 0xff) << 8) + ((inputs[pStart + 2] & 0xff) << 16) + ((inputs[pStart + 3] & 0xff) << 24);
    }

    /**
     * Returns the two bytes as an unsigned value from 0 to 65535, low byte first.
     */
    public static int GetShort(byte[] inputs, int pStart) {
        if (inputs == null || pStart < 0 || (pStart + 2) > inputs.length) {
            FileLogger.logInfo(TAG, "invalid index");
            return 0;
        }
        return (inputs[pStart + 0] & 0xff) + ((inputs[pStart + 1] & 0xff) << 8);
    }

    /**
     * Writes value low byte first, so 513 becomes 01 02 00 00. Returns false without writing when
     * the four bytes would not fit.
     */
    public static boolean SetInt(byte[] outputs, int value, int pStart) {
        if (pStart < 0 || (pStart + 4) > outputs.length) {
            FileLogger.logInfo(TAG, "SetInt index error");
            return false;
        }
        outputs[pStart + 0] = (byte) (value & 0xff);
        outputs[pStart + 1] = (byte) ((value >> 8) & 0xff);
        outputs[pStart + 2] = (byte) ((value >> 16) & 0xff);
        outputs[pStart + 3] = (byte) ((value >> 24) & 0xff);
        return true;
    }

    public static boolean SetShort(byte[] outputs, int value, int pStart) {
        if (pStart < 0 || (pStart + 2) > outputs.length) {
            FileLogger.logInfo(TAG, "SetInt index error");
            return false;
        }
        outputs[pStart + 0] = (byte) (value & 0xff);
        outputs[pStart + 1] = (byte) ((value >> 8) & 0xff);
        return true;
    }

    public int getOffset() {
        return mBase;
    }

    public int getResidualLength() {
        return (mData.length - mBase);
    }

    /**
     * There is no bounds check here, so reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte readByte() {
        return mData[mBase++];
    }

    /**
     * @supplement 读取字节数组
     * @return 返回实际字节数
     */
    public int readBytes(byte[] buffer, int pos) {
        // Copies as many bytes as both sides allow: with 6 free slots from pos and 3 bytes left, 3
        // are copied and the cursor moves by 3.
        int readCount = Math.min(buffer.length - pos, mData.length - mBase);
        for (int i = 0; i < readCount; i++) {
            buffer[pos + i] = mData[mBase + i];
        }
        mBase += readCount;
        return readCount;
    }

    /**
     * @supplement 读取字节数组
     * @return 返回是大于要读取的字节数
     */
    public boolean readBytes(byte[] buffer) {
        int readCount = buffer.length;
        // All or nothing: if the buffer cannot be filled, nothing is copied and the cursor stays
        // put.
        if (mBase + readCount > mData.length) return false;
        for (int i = 0; i < readCount; i++)
            buffer[i] = mData[mBase + i];
        mBase += readCount;
        return true;
    }

    public int readInt() {
        int ret = GetInt(mData, mBase);
        mBase += 4;
        return ret;
    }

    public int readShort() {
        int ret = GetShort(mData, mBase);
        mBase += 2;
        return ret;
    }

    public void retreat(int nStep) {
        int nIndex = mBase - nStep;
        // The move is ignored when it would leave the cursor outside the array, and a negative
        // step moves it forward.
        if (nIndex < mData.length && nIndex >= 0) {
            mBase = nIndex;
        }
    }

    public void writeByte(byte data) {
        mData[mBase++] = data;
    }

    /**
     * @return true
     *         if successful; false
     */
    public boolean writeBytes(byte[] buffer) {
        int retLength = buffer.length;
        if (mBase + retLength > mData.length) return false;

        for (int i = 0; i < retLength; i++)
            mData[mBase + i] = buffer[i];

        mBase += retLength;
        return true;
    }

    public void writeInt(int value) {
        SetInt(mData, value, mBase);
        mBase += 4;
    }

    public void writeShort(int value) {
        SetShort(mData, value, mBase);
        mBase += 2;
    }
}
