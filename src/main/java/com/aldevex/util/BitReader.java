/*
 * Reads values of any bit width from a byte stream, taking bits from the low end of each byte
 * first and filling the result from bit 0 upward. It counts each byte it fetches, so callers can
 * test hasMore and report getProgress against the total length given at construction.
 */
package com.aldevex.util;

import java.io.IOException;
import java.io.InputStream;

public class BitReader
    {
    /**
     * Unread bits left in currentByte, which is shifted right as bits are consumed.
     */
    private int bitsRemaining;
    private int currentByte;
    private InputStream input;
    private long totalLength;
    private long bytesRead;

    public BitReader(InputStream input, long totalLength)
        {
        this.input = input;
        this.totalLength = totalLength;
        }

    public void close() throws IOException
        {
        input.close();
        }

    /**
     * Drops the rest of a partly read byte so the next read starts on a fresh byte, while
     * bytesRead keeps counting.
     */
    public void reset()
        {
        currentByte = 0;
        bitsRemaining = 0;
        }

    public int readBits(int bitsToRead) throws IOException
        {
        int value = 0;
        int index = 0;

        while (bitsToRead > 0)
            {
            int bitsToRemove;

            if (bitsRemaining == 0)
                {
                currentByte = input.read();
                bitsRemaining = 8;
                ++bytesRead;
                }

            bitsToRemove = bitsRemaining;

            if (bitsToRead < bitsToRemove)
                bitsToRemove = bitsToRead;

            // Example: byte 180 (binary 10110100) and readBits(3) give 180 & 7 = 4, leaving 22
            // with 5 bits. A following readBits(7) takes those 5 bits, then the low 2 bits of the
            // next byte shifted left by 5.
            value |= (currentByte & ((1 << bitsToRemove) - 1)) << index;
            currentByte >>= bitsToRemove;
            bitsRemaining -= bitsToRemove;
            bitsToRead -= bitsToRemove;
            index += bitsToRemove;
            }

        return value;
        }

    public boolean hasMore()
        {
        return bytesRead < totalLength;
        }

    public double getProgress()
        {
        return (double)bytesRead / (double)totalLength;
        }
    }
