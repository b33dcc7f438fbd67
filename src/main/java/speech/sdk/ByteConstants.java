/*
 * Holds fixed byte arrays as interface constants, grouped under FrameBytes and FrameBytesAlt. As
 * interface fields they are implicitly public, static and final, but the array contents can still
 * be changed by any code that reads them.
 */
package speech.sdk;

public interface ByteConstants {
    interface FrameBytes {
        byte[] headerOne = { (byte) 0x80, (byte) ('P'),};
        byte[] headerTwo = { (byte) 0x80, (byte) ('R'),};
        byte[] tableThree = {
                0, (byte) 0xA4, 0, 0, (byte) 0x02, (byte) (0x3f), 0x01,
        };
        byte[] tableFour = {
                (byte) 0, (byte) 0xB0, (byte) 0x95, (byte) 0, (byte) 0,
        };
        byte[] tableFive = {
                (byte) 0x04, (byte) 0xD6, (byte) 0x95,  (byte) 24, (byte) 8,
        };
    }

    interface FrameBytesAlt {
        byte[] tableOne = {
                (byte)0x90, (byte) 0,
        };
        byte[] tableTwo = {
                (byte)0x90, (byte) 0x01,
        };
    }
}
