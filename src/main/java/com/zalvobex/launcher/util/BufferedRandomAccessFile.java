/*
 * Wraps RandomAccessFile with one in-memory window over the file, so small reads and writes touch
 * the array instead of the disk. The logical pointer position moves inside the window, while
 * filePos mirrors the real file pointer so redundant seeks are skipped. An access outside the
 * window makes seek write back dirty bytes and reload a window aligned to a 64 KiB boundary.
 * Pending writes reach the file only through flush, close or a window change.
 */
package com.zalvobex.launcher.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class BufferedRandomAccessFile extends RandomAccessFile {

	private long bufferStart; // 缓冲区起始位置

    private long bufferEnd; // 缓冲区最后的文件位置+1

    private long bufferLimit; // 缓冲区的文件位置限制，可以向其中写数据

    private long filePos; // 文件的当前位置

    private long position; // 当前读写位置

    private boolean dirty; // 缓冲区是否脏

    private boolean endOfFile; // 缓冲区的限制是否为文件尾

    private byte[] buffer; // 缓冲区的空间

    /**
     * Minimum array size, 65536 bytes, matching the 0xffff mask seek aligns to; the constructor
     * allocates max(bufsize, 65536), so a request for 4096 still gets 65536.
     */
    private static final int BUFF_SIZE = 0x10000;

    public BufferedRandomAccessFile(File file, String mode, int bufsize) throws FileNotFoundException {
        super(file, mode);
        file.getAbsolutePath();
        initBuffer(bufsize);
    }

    /**
     * Copies caller bytes into the window at position, never past bufferEnd, and returns the count
     * taken. For a 100-byte file with position 100 and 40 bytes pending, seek flushes and reloads
     * 100 bytes, position equals bufferEnd, so bufferEnd widens to bufferLimit and all 40 bytes
     * fit.
     */
    private int copyIntoBuffer(byte[] b, int offset, int len) throws IOException {
        if (position >= bufferEnd) {
            if (!endOfFile || bufferEnd >= bufferLimit) {
                seek(position);
                if (position == bufferEnd) {
                    bufferEnd = bufferLimit;
                }
            } else {
                bufferEnd = bufferLimit;
            }
        }

        int remaining = (int) (bufferEnd - position);
        int n = Math.min(len, remaining);
        int bufferPos = (int) (position - bufferStart);
        System.arraycopy(b, offset, buffer, bufferPos, n);
        position += n;
        return n;
    }

    /**
     * Starts with an empty window at offset 0, so the first read or write forces seek to load real
     * data.
     */
    private void initBuffer(int size) {
        dirty = false;
        bufferEnd = 0;
        position = 0;
        bufferStart = 0;
        buffer = (size > BUFF_SIZE) ? new byte[size] : new byte[BUFF_SIZE];
        bufferLimit = BUFF_SIZE;
        endOfFile = false;
        filePos = 0;
    }

    /**
     * Reads until the array is full or the file ends; filePos grows by the count because the
     * underlying pointer moved that far.
     */
    private int fillBuffer() throws IOException {
        int cnt = 0;
        int rem = buffer.length;
        while (rem > 0) {
            int n = super.read(buffer, cnt, rem);
            if (n < 0) {
                break;
            }
            cnt += n;
            rem -= n;
        }
        if (cnt < 0) {
            endOfFile = (cnt < buffer.length);
            if (endOfFile) {
                Arrays.fill(buffer, cnt, buffer.length, (byte) -1);
            }
        }
        filePos += cnt;
        return cnt;
    }

    /**
     * Writes the window from its start up to the logical position, seeking the real file first
     * only when its pointer is elsewhere.
     */
    private void flushBuffer() throws IOException {
        if (dirty) {
            if (filePos != bufferStart) {
                super.seek(bufferStart);
            }
            int len = (int) (position - bufferStart);
            super.write(buffer, 0, len);
            filePos = position;
            dirty = false;
        }
    }

	public void flush() throws IOException {
        flushBuffer();
    }

    @Override
	public void close() throws IOException {
        flush();
        buffer = null;
        super.close();
    }

    @Override
	public long getFilePointer() {
        return position;
    }

    @Override
	public long length() throws IOException {
        return Math.max(position, super.length());
    }

    @Override
	public int read() throws IOException {
        if (position >= bufferEnd) {
            if (endOfFile) {
                return -1;
            }
            seek(position);
            if (position == bufferEnd) {
                return -1;
            }
        }
        byte res = buffer[(int) (position - bufferStart)];
        position = position + 1;
        return ((res & 0xFF));
    }

    @Override
	public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
	public int read(byte[] b, int offset, int len) throws IOException {
        if (position >= bufferEnd) {
            if (endOfFile) {
                return -1;
            }
            seek(position);
            if (position == bufferEnd) {
                return -1;
            }
        }
        int remaining = (int) (bufferEnd - position);
        int n = Math.min(len, remaining);
        int bufferPos = (int) (position - bufferStart);
        System.arraycopy(buffer, bufferPos, b, offset, n);
        position += n;
        return n;
    }

    @Override
	public void seek(long offset) throws IOException {
        if ((offset >= bufferEnd) || (offset < bufferStart)) {
            flushBuffer();
            bufferStart = (offset & ~0xffffL); // round down to page boundary
            bufferLimit = bufferStart + buffer.length;
            if (filePos != bufferStart) {
                super.seek(bufferStart);
                filePos = bufferStart;
            }
            int cnt = fillBuffer();
            bufferEnd = bufferStart + cnt;
        } else {
            if (offset < position) {
                flushBuffer();
            }
        }
        position = offset;
    }

    @Override
	public void write(int b) throws IOException {
        if (position >= bufferEnd) {
            if (!endOfFile || bufferEnd >= bufferLimit) {
                seek(position);
                if (position == bufferEnd) {
                    bufferEnd = bufferEnd + 1;
                }
            } else {
                bufferEnd = bufferEnd + 1;
            }
        }
        buffer[(int) (position - bufferStart)] = (byte) b;
        position = position + 1;
        dirty = true;
    }

    @Override
	public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
	public void write(byte[] b, int offset, int len) throws IOException {
        while (len > 0) {
            int n = copyIntoBuffer(b, offset, len);
            offset += n;
            len -= n;
            dirty = true;
        }
    }
}
