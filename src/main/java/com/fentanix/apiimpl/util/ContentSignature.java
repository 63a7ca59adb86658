package com.fentanix.apiimpl.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

/**
 * The signature of a content element: the SHA-256 digest of its bytes. Content with equal bytes
 * has an equal signature, which single-instance storage relies on. Since an upload may span
 * several requests, the state of an unfinished signature can be written to a string with
 * {@link #checkpoint()} and resumed from it with {@link #ContentSignature(Id, String)}.
 * The digest is computed here (not with MessageDigest) so that its state can be checkpointed.
 */
public class ContentSignature
{
    private static final int[] K = {
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
    };

    private static final int[] H0 = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The id of the content this signature is computed for. */
    private final Id contentId;

    private final int[] h = new int[8];
    private final byte[] block = new byte[64];
    private int blockLength = 0;
    private long totalLength = 0;
    private final int[] w = new int[64];

    /** The signature once finished, else null. */
    private byte[] signature = null;

    /**
     * Starts the signature of a content.
     * @param contentId the id of the content
     */
    public ContentSignature(Id contentId)
    {
        this.contentId = contentId;
        System.arraycopy(H0, 0, h, 0, 8);
    }

    /**
     * Resumes the signature of a content from a checkpoint.
     * @param contentId the id of the content
     * @param checkpoint the string returned by {@link #checkpoint()}
     * @throws EngineRuntimeException E_BAD_VALUE if the checkpoint is not valid
     */
    public ContentSignature(Id contentId, String checkpoint)
    {
        this.contentId = contentId;
        try
        {
            String[] parts = checkpoint.split(":", -1);
            if (parts.length != 3 || parts[0].length() != 64)
                throw new IllegalArgumentException();
            for (int i = 0; i < 8; i++)
                h[i] = (int) Long.parseLong(parts[0].substring(i * 8, i * 8 + 8), 16);
            totalLength = Long.parseLong(parts[1]);
            byte[] pending = fromHex(parts[2]);
            if (pending.length >= 64 || totalLength < 0 || (totalLength & 63) != pending.length)
                throw new IllegalArgumentException();
            System.arraycopy(pending, 0, block, 0, pending.length);
            blockLength = pending.length;
        }
        catch (RuntimeException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_BAD_VALUE,
                new Object[] { "content signature checkpoint of " + contentId });
        }
    }

    /** Adds bytes of the content. */
    public void addChunk(byte[] buffer)
    {
        addChunk(buffer, 0, buffer.length);
    }

    /**
     * Adds bytes of the content.
     * @param buffer the buffer holding them
     * @param offset the offset of the first byte
     * @param length the number of bytes
     * @throws IllegalStateException if the signature is finished
     */
    public void addChunk(byte[] buffer, int offset, int length)
    {
        if (signature != null)
            throw new IllegalStateException("Signature of " + contentId + " is already finished");
        totalLength += length;
        while (length > 0)
        {
            int n = Math.min(64 - blockLength, length);
            System.arraycopy(buffer, offset, block, blockLength, n);
            blockLength += n;
            offset += n;
            length -= n;
            if (blockLength == 64)
            {
                compress(block, 0);
                blockLength = 0;
            }
        }
    }

    /**
     * Returns the state of the unfinished signature as a string from which
     * {@link #ContentSignature(Id, String)} resumes it.
     */
    public String checkpoint()
    {
        StringBuilder sb = new StringBuilder(64 + 24 + 128);
        for (int i = 0; i < 8; i++)
        {
            for (int s = 28; s >= 0; s -= 4)
                sb.append(HEX[(h[i] >>> s) & 0xf]);
        }
        sb.append(':').append(totalLength).append(':');
        for (int i = 0; i < blockLength; i++)
            sb.append(HEX[(block[i] >> 4) & 0xf]).append(HEX[block[i] & 0xf]);
        return sb.toString();
    }

    /** Ends the content; no bytes may be added after. Finishing twice has no further effect. */
    public void finish()
    {
        if (signature != null)
            return;
        long bitLength = totalLength * 8;
        block[blockLength++] = (byte) 0x80;
        if (blockLength > 56)
        {
            while (blockLength < 64)
                block[blockLength++] = 0;
            compress(block, 0);
            blockLength = 0;
        }
        while (blockLength < 56)
            block[blockLength++] = 0;
        for (int i = 7; i >= 0; i--)
            block[blockLength++] = (byte) (bitLength >>> (i * 8));
        compress(block, 0);
        blockLength = 0;
        byte[] out = new byte[32];
        for (int i = 0; i < 8; i++)
        {
            out[i * 4] = (byte) (h[i] >>> 24);
            out[i * 4 + 1] = (byte) (h[i] >>> 16);
            out[i * 4 + 2] = (byte) (h[i] >>> 8);
            out[i * 4 + 3] = (byte) h[i];
        }
        signature = out;
    }

    /** Returns the signature (32 bytes), finishing it first if needed. */
    public byte[] getSignature()
    {
        finish();
        return signature.clone();
    }

    private void compress(byte[] in, int off)
    {
        for (int t = 0; t < 16; t++)
        {
            w[t] = ((in[off + t * 4] & 0xff) << 24) | ((in[off + t * 4 + 1] & 0xff) << 16)
                   | ((in[off + t * 4 + 2] & 0xff) << 8) | (in[off + t * 4 + 3] & 0xff);
        }
        for (int t = 16; t < 64; t++)
        {
            int s0 = Integer.rotateRight(w[t - 15], 7) ^ Integer.rotateRight(w[t - 15], 18) ^ (w[t - 15] >>> 3);
            int s1 = Integer.rotateRight(w[t - 2], 17) ^ Integer.rotateRight(w[t - 2], 19) ^ (w[t - 2] >>> 10);
            w[t] = w[t - 16] + s0 + w[t - 7] + s1;
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hh = h[7];
        for (int t = 0; t < 64; t++)
        {
            int s1 = Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25);
            int ch = (e & f) ^ (~e & g);
            int t1 = hh + s1 + ch + K[t] + w[t];
            int s0 = Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22);
            int maj = (a & b) ^ (a & c) ^ (b & c);
            int t2 = s0 + maj;
            hh = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        h[5] += f;
        h[6] += g;
        h[7] += hh;
    }

    private static byte[] fromHex(String s)
    {
        if ((s.length() & 1) != 0)
            throw new IllegalArgumentException();
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException();
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }
}
