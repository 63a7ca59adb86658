package com.fentanix.apiimpl.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

/**
 * Compression of content in independent blocks. Content is cut into blocks of at most the block
 * size; each block is compressed on its own (deflate) and stored as a frame: the uncompressed
 * length and the compressed length (4 bytes each, big-endian), then the compressed bytes. Stored
 * content that is encrypted is encrypted after compression, frame by frame, with a cipher that
 * needs no final block (a stream mode). Whether content is compressed at all is decided on its
 * first block: only if that block shrinks to the threshold percentage of its size or less.
 */
public class BlockedCompression
{
    /** The frame header: uncompressed length and compressed length. */
    private static final int HEADER_SIZE = 8;

    /**
     * Writes content compressed, block by block, to an output stream.
     */
    public static class Writer
    {
        private final OutputStream out;
        private final int blockSize;
        private final Cipher cipher;
        private long compressedSize = 0;
        private long compressionMicros = 0;

        Writer(OutputStream out, int blockSize, Cipher cipher)
        {
            this.out = out;
            this.blockSize = Math.max(1, blockSize);
            this.cipher = cipher;
        }

        /**
         * Compresses bytes and writes them, in frames of at most the block size.
         * @param data the bytes
         * @param length the number of bytes, from the start of the array
         */
        public void writeChunk(byte[] data, int length) throws IOException
        {
            for (int off = 0; off < length; off += blockSize)
            {
                int n = Math.min(blockSize, length - off);
                long t0 = System.nanoTime();
                byte[] frame = compressFrame(data, off, n);
                compressionMicros += (System.nanoTime() - t0) / 1000;
                writeFrame(frame);
            }
        }

        void writeFrame(byte[] frame) throws IOException
        {
            compressedSize += frame.length;
            out.write(encrypt(cipher, frame));
        }

        /** Returns the number of bytes written (frames, before encryption). */
        public long getCompressedSize()
        {
            return compressedSize;
        }

        /** Returns the time spent compressing, in microseconds. */
        public long getCompressionTime()
        {
            return compressionMicros;
        }
    }

    /**
     * An input stream of content compressed block by block: it reads the plain content from
     * another stream and returns the frames (encrypted, if a cipher is given).
     */
    public static class Compresser extends InputStream
    {
        private final InputStream in;
        private final int blockSize;
        private final Cipher cipher;
        private byte[] pending;
        private int pendingPos = 0;
        private boolean eof = false;
        private long compressedSize = 0;
        private long compressionMicros = 0;

        Compresser(InputStream in, int blockSize, Cipher cipher, byte[] firstFrame, long firstMicros)
        {
            this.in = in;
            this.blockSize = Math.max(1, blockSize);
            this.cipher = cipher;
            this.compressedSize = firstFrame.length;
            this.compressionMicros = firstMicros;
            this.pending = encrypt(cipher, firstFrame);
        }

        public int read() throws IOException
        {
            byte[] b = new byte[1];
            int n;
            while ((n = read(b, 0, 1)) == 0)
            {
            }
            return (n < 0) ? -1 : (b[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (len == 0)
                return 0;
            while (pending == null || pendingPos >= pending.length)
            {
                if (eof || !nextFrame())
                    return -1;
            }
            int n = Math.min(len, pending.length - pendingPos);
            System.arraycopy(pending, pendingPos, b, off, n);
            pendingPos += n;
            return n;
        }

        private boolean nextFrame() throws IOException
        {
            byte[] block = new byte[blockSize];
            int n = readBlock(in, block);
            if (n <= 0)
            {
                eof = true;
                return false;
            }
            long t0 = System.nanoTime();
            byte[] frame = compressFrame(block, 0, n);
            compressionMicros += (System.nanoTime() - t0) / 1000;
            compressedSize += frame.length;
            pending = encrypt(cipher, frame);
            pendingPos = 0;
            return true;
        }

        public void close() throws IOException
        {
            in.close();
        }

        /** Returns the number of compressed bytes produced so far (frames, before encryption). */
        public long getCompressedSize()
        {
            return compressedSize;
        }

        /** Returns the time spent compressing, in microseconds. */
        public long getCompressionTime()
        {
            return compressionMicros;
        }
    }

    /**
     * Decides on the first chunk of content whether to compress it. If the chunk compresses to
     * the threshold or less, it is written compressed and a writer for the rest is returned.
     * Otherwise nothing is written and null is returned.
     * @param data the first chunk
     * @param length its number of bytes
     * @param out where the compressed content goes
     * @param thresholdPercent the largest compressed size, in percent of the plain size, that is
     *        worth compressing
     * @param blockSize the block size
     * @param cipher the cipher that encrypts the compressed content, or null
     */
    public static Writer conditionalGetWriter(byte[] data, int length, OutputStream out, int thresholdPercent,
                                              int blockSize, Cipher cipher) throws IOException
    {
        if (length <= 0)
            return null;
        Writer w = new Writer(out, blockSize, cipher);
        int n = Math.min(Math.max(1, blockSize), length);
        long t0 = System.nanoTime();
        byte[] frame = compressFrame(data, 0, n);
        long micros = (System.nanoTime() - t0) / 1000;
        if (!worthIt(frame, n, thresholdPercent))
            return null;
        w.compressionMicros = micros;
        w.writeFrame(frame);
        if (n < length)
        {
            byte[] rest = new byte[length - n];
            System.arraycopy(data, n, rest, 0, rest.length);
            w.writeChunk(rest, rest.length);
        }
        return w;
    }

    /**
     * Returns a writer that goes on compressing content whose first part was compressed earlier.
     */
    public static Writer getContinuationWriter(OutputStream out, int blockSize, Cipher cipher)
    {
        return new Writer(out, blockSize, cipher);
    }

    /**
     * Decides on the first block of a stream whether to compress it. If the block compresses to
     * the threshold or less, returns a {@link Compresser} that gives the compressed (and, with a
     * cipher, encrypted) stream. Otherwise returns a stream of the plain content, not encrypted.
     * @param in the plain content
     * @param thresholdPercent the largest compressed size, in percent of the plain size, that is
     *        worth compressing
     * @param blockSize the block size
     * @param cipher the cipher that encrypts the compressed content, or null
     */
    public static InputStream conditionalGetCompressingStream(InputStream in, int thresholdPercent, int blockSize,
                                                              Cipher cipher) throws IOException
    {
        byte[] block = new byte[Math.max(1, blockSize)];
        int n = readBlock(in, block);
        if (n <= 0)
            return in;
        long t0 = System.nanoTime();
        byte[] frame = compressFrame(block, 0, n);
        long micros = (System.nanoTime() - t0) / 1000;
        if (!worthIt(frame, n, thresholdPercent))
            return new SequenceInputStream(new ByteArrayInputStream(block, 0, n), in);
        return new Compresser(in, blockSize, cipher, frame, micros);
    }

    /**
     * Returns the plain content of stored compressed content (already decrypted).
     * @param in the frames
     * @param contentSize the plain size, or -1 if unknown; reading stops there
     */
    public static InputStream getDecompressingStream(InputStream in, long contentSize)
    {
        return new Decompresser(in, contentSize);
    }

    /** Reads frames and returns their plain bytes. */
    private static class Decompresser extends InputStream
    {
        private final DataInputStream in;
        private final long contentSize;
        private long delivered = 0;
        private byte[] plain;
        private int pos = 0;

        Decompresser(InputStream in, long contentSize)
        {
            this.in = new DataInputStream(in);
            this.contentSize = contentSize;
        }

        public int read() throws IOException
        {
            byte[] b = new byte[1];
            int n;
            while ((n = read(b, 0, 1)) == 0)
            {
            }
            return (n < 0) ? -1 : (b[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (len == 0)
                return 0;
            if (contentSize >= 0 && delivered >= contentSize)
                return -1;
            while (plain == null || pos >= plain.length)
            {
                if (!nextFrame())
                    return -1;
            }
            int n = Math.min(len, plain.length - pos);
            if (contentSize >= 0)
                n = (int) Math.min(n, contentSize - delivered);
            System.arraycopy(plain, pos, b, off, n);
            pos += n;
            delivered += n;
            return n;
        }

        private boolean nextFrame() throws IOException
        {
            int plainLength;
            try
            {
                plainLength = in.readInt();
            }
            catch (EOFException e)
            {
                return false;
            }
            int compressedLength = in.readInt();
            if (plainLength < 0 || compressedLength < 0)
                throw new IOException("Corrupt compressed block header");
            byte[] compressed = new byte[compressedLength];
            in.readFully(compressed);
            Inflater inflater = new Inflater();
            try
            {
                inflater.setInput(compressed);
                byte[] out = new byte[plainLength];
                int done = 0;
                while (done < plainLength)
                {
                    int n = inflater.inflate(out, done, plainLength - done);
                    if (n == 0 && (inflater.finished() || inflater.needsInput()))
                        break;
                    done += n;
                }
                if (done != plainLength)
                    throw new IOException("Corrupt compressed block: " + done + " of " + plainLength + " bytes");
                plain = out;
                pos = 0;
                return true;
            }
            catch (DataFormatException e)
            {
                throw new IOException("Corrupt compressed block", e);
            }
            finally
            {
                inflater.end();
            }
        }

        public void close() throws IOException
        {
            in.close();
        }
    }

    /** Returns a frame: header and deflated bytes. */
    private static byte[] compressFrame(byte[] data, int off, int len)
    {
        Deflater deflater = new Deflater();
        try
        {
            deflater.setInput(data, off, len);
            deflater.finish();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(len / 2 + HEADER_SIZE + 16);
            bytes.write(0);
            bytes.write(0);
            bytes.write(0);
            bytes.write(0);
            bytes.write(0);
            bytes.write(0);
            bytes.write(0);
            bytes.write(0);
            byte[] buf = new byte[8192];
            while (!deflater.finished())
            {
                int n = deflater.deflate(buf);
                bytes.write(buf, 0, n);
            }
            byte[] frame = bytes.toByteArray();
            putInt(frame, 0, len);
            putInt(frame, 4, frame.length - HEADER_SIZE);
            return frame;
        }
        finally
        {
            deflater.end();
        }
    }

    private static void putInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static boolean worthIt(byte[] frame, int plainLength, int thresholdPercent)
    {
        return (long) frame.length * 100 <= (long) plainLength * thresholdPercent;
    }

    private static byte[] encrypt(Cipher cipher, byte[] frame)
    {
        if (cipher == null)
            return frame;
        byte[] out = cipher.update(frame);
        return (out == null) ? new byte[0] : out;
    }

    /** Reads until the block is full or the stream ends; returns the bytes read. */
    private static int readBlock(InputStream in, byte[] block) throws IOException
    {
        int total = 0;
        while (total < block.length)
        {
            int n = in.read(block, total, block.length - total);
            if (n < 0)
                break;
            total += n;
        }
        return total;
    }
}
