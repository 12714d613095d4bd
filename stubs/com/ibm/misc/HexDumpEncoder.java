package com.ibm.misc;

/**
 * Stand-in for an outside class of a JDK maker, written from its callers:
 * a readable hex dump, a line per 16 bytes with the offset, the bytes in
 * hex and their printable characters.
 */
public class HexDumpEncoder
{
    public String encodeBuffer(byte[] data)
    {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += 16)
        {
            StringBuilder text = new StringBuilder();
            if (offset > 0)
            {
                dump.append(System.lineSeparator());
            }
            dump.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++)
            {
                if (i < data.length)
                {
                    dump.append(String.format("%02X ", data[i]));
                    char c = (char) (data[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                }
                else
                {
                    dump.append("   ");
                }
            }
            dump.append(' ').append(text);
        }
        return dump.toString();
    }
}
