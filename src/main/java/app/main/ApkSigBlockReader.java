/*
 * Reads one text value out of an APK signing block by working back from the end of the file. It
 * finds the ZIP end-of-central-directory record and takes the central directory offset from it. It
 * then checks the 24-byte footer just before that offset for the signing block magic and scans the
 * block's length-prefixed id/value pairs. readApkSigBlockEntry returns the matching pair's value
 * decoded as UTF-8, or null when a structural check fails or no pair matches. I/O errors are
 * rethrown unchecked, and once opened the file is closed on both the normal and the throwing path.
 */
package app.main;

import java.io.File;
import java.io.RandomAccessFile;

public abstract class ApkSigBlockReader {
    /**
     * Compared byte for byte against footer bytes 8 to 23, which follow the footer's 8-byte size
     * field.
     */
    public static final byte[] apkSigBlockMagic;

    static {
        byte[] bytes = "APK Sig Block 42".getBytes(kotlin.text.Charsets.US_ASCII);
        bytes.getClass();
        apkSigBlockMagic = bytes;
    }

    public static String readApkSigBlockEntry(File file) {
        try {
            byte[] expectedMagic = apkSigBlockMagic;
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            String result = null;
            try {
                search: {
                    long length = raf.length();
                    // A ZIP comment is at most 65535 bytes and the end record is 22 bytes, so this
                    // tail always contains the record. Shorter files are read whole, and files
                    // under 22 bytes give null.
                    int readLen = (int) Math.min(length, 65557L);
                    if (readLen < 22) {
                        break search;
                    }
                    byte[] buf = new byte[readLen];
                    raf.seek(length - readLen);
                    raf.readFully(buf);
                    // Scan backwards for the ZIP end-of-central-directory signature
                    int eocdOffset = -1;
                    // Starting 22 bytes before the end keeps the 4-byte signature and the offset
                    // field at +16 inside buf. The scan goes backwards, so the match nearest the
                    // end wins.
                    int i = readLen - 22;
                    while (true) {
                        if (-1 >= i) {
                            break;
                        }
                        if (buf[i] == 80 && buf[i + 1] == 75 && buf[i + 2] == 5 && buf[i + 3] == 6) {
                            eocdOffset = i;
                            break;
                        }
                        i--;
                    }
                    if (eocdOffset < 0) {
                        break search;
                    }
                    // Offset 16 of the record holds where the central directory starts, read as a
                    // little-endian unsigned value.
                    long cdOffset = readUInt32(eocdOffset + 16, buf);
                    // At least 32 bytes must precede the directory: the 24-byte footer plus the
                    // block's leading 8-byte size field.
                    if (cdOffset < 32 || cdOffset > length) {
                        break search;
                    }
                    byte[] footer = new byte[24];
                    // The footer is the last 24 bytes before the central directory: an 8-byte
                    // block size followed by the 16-byte magic.
                    long footerOffset = cdOffset - 24;
                    raf.seek(footerOffset);
                    raf.readFully(footer);
                    int n = expectedMagic.length;
                    for (int j = 0; j < n; j++) {
                        if (footer[j + 8] != expectedMagic[j]) {
                            break search;
                        }
                    }
                    long footerBlockSize = readUInt64(footer);
                    // The size counts everything after the leading 8-byte size field, so the block
                    // starts size + 8 bytes before the directory. Example: size 4096 with the
                    // directory at 100000 gives a start of 95896.
                    long sigStart = (cdOffset - footerBlockSize) - 8;
                    // The size < 24 test also rejects sizes whose top bit made readUInt64
                    // negative.
                    if (sigStart < 0 || footerBlockSize < 24) {
                        break search;
                    }
                    byte[] header = new byte[8];
                    raf.seek(sigStart);
                    raf.readFully(header);
                    // The leading size must equal the footer's copy; otherwise the block is
                    // treated as absent and null is returned.
                    if (readUInt64(header) != footerBlockSize) {
                        break search;
                    }
                    long pos = sigStart + 8;
                    byte[] entryHeader = new byte[12];
                    while (true) {
                        // Pairs are read until the next 12-byte header would overrun the footer.
                        // Each pair is an 8-byte length, a 4-byte id, then length minus 4 value
                        // bytes.
                        if (pos + 12 > footerOffset) {
                            break;
                        }
                        raf.seek(pos);
                        raf.readFully(entryHeader);
                        long entrySize = readUInt64(entryHeader);
                        int entryId = (int) readUInt32(8, entryHeader);
                        // A length below 4 cannot hold the id, and a length past the footer is
                        // corrupt; either one stops the scan with null.
                        if (entrySize < 4 || entrySize > footerOffset - (pos + 8)) {
                            break;
                        }
                        if (entryId == 1835099250) {
                            int valueLen = (int) (entrySize - 4);
                            // Values over 65536 bytes give null instead of being allocated.
                            if (valueLen > 65536) {
                                break search;
                            }
                            byte[] value = new byte[valueLen];
                            // raf already sits just past the 12-byte pair header, so this reads
                            // the value bytes directly.
                            raf.readFully(value);
                            result = new String(value, kotlin.text.Charsets.UTF_8);
                            break search;
                        }
                        // Skips the 8-byte length field plus the length it declares, landing on
                        // the next pair's header.
                        pos = pos + 8 + entrySize;
                    }
                }
            } catch (Throwable th) {
                kotlin.io.CloseableKt.closeFinally(raf, th);
                throw th;
            }
            raf.close();
            return result;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public static long readUInt32(int offset, byte[] buf) {
        // Little-endian: byte 0 is least significant, and the final mask keeps the result in 0 to
        // 4294967295.
        return (((long) (buf[offset] & 255)) | (((long) (buf[offset + 1] & 255)) << 8) | (((long) (buf[offset + 2] & 255)) << 16) | (((long) (buf[offset + 3] & 255)) << 24)) & 4294967295L;
    }

    public static long readUInt64(byte[] buf) {
        long value = 0;
        // Walks from byte 7 down to byte 0, so the first 8 bytes are read little-endian; a set top
        // bit gives a negative result.
        for (int i = 7; -1 < i; i--) {
            value = (value << 8) | ((long) (buf[i] & 255));
        }
        return value;
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions pass without a throws clause. The method
        // never returns, and its return type only lets callers write throw rethrowUnchecked(...).
        throw (T) thrown;
    }
}
