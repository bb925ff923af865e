package com.galvoza.app;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 从 APK 签名块（APK Signing Block）中读取注入的邀请码。
 *
 * 结构：
 *   EOCD 偏移 16 处的 u32 = 中央目录起点，签名块紧贴其前结束；
 *   中央目录前 24 字节 = size_of_block(u64) + magic("APK Sig Block 42")；
 *   块内为 ID-value 对序列：每条 size_of_pair(u64，ID + value 长度) + ID(u32 LE) + value。
 * 任一字段越界/magic 不匹配 → 返回 null。
 */
public final class InviteCode {
    private static final String MAGIC = "APK Sig Block 42"; // 签名块尾部魔数，16 字节 ASCII
    private static final long INJECT_ID = 2053863284L;      // 邀请码 ID-value 对的 ID

    /** 读取 APK 内嵌邀请码（≤4KB）。找不到返回 null。 */
    public static String readFromApk(Context ctx) {
        RandomAccessFile raf = null;
        try {
            String srcDir = ctx.getApplicationInfo().sourceDir;
            raf = new RandomAccessFile(srcDir, "r");
            long fileLen = raf.length();
            long eocd = findEOCD(raf, fileLen);
            if (eocd < 0) return null;

            // EOCD 偏移 16 为中央目录起点，即签名块结束位置
            long blockEnd = u32(raf, eocd + 16);
            // 32 bytes is the minimum for the leading size, the trailing size and the 16-byte
            // magic.
            if (blockEnd < 32 || blockEnd > fileLen) return null;

            // magic 在 blockEnd-16，size_of_block 在 blockEnd-16-8
            byte[] mag = new byte[16];
            raf.seek(blockEnd - 16);
            raf.readFully(mag);
            if (!MAGIC.equals(new String(mag, "US-ASCII"))) return null;

            long sizeOfBlock = u64(raf, blockEnd - 16 - 8);
            // Example: blockEnd 100000 and sizeOfBlock 4096 give blockStart 95896. A negative u64
            // skips the loop below and the method returns null.
            long blockStart = blockEnd - 8 - sizeOfBlock; // size_of_block 不含块首自身的 8 字节
            if (blockStart < 0) return null;

            long p = blockStart + 8; // 跳过块首 size_of_block(8)
            // blockEnd-24 is where the trailing size_of_block starts.
            while (p < blockEnd - 24) { // 扫 ID-value 对，到尾部 size_of_block 前止
                long pairLen = u64(raf, p);
                // This also rejects values of 2^63 or more, which u64 returns as negative.
                if (pairLen < 4) return null; // ID 本身就占 4
                long idPos = p + 8, valPos = idPos + 4, valEnd = idPos + pairLen;
                // A pair may not extend into the magic.
                if (valEnd > blockEnd - 16) return null;
                long id = u32(raf, idPos);
                if (id == INJECT_ID) {
                    int vlen = (int) (pairLen - 4);
                    if (vlen < 0 || vlen > 4096) return null;
                    byte[] v = new byte[vlen];
                    raf.seek(valPos);
                    raf.readFully(v);
                    String raw = new String(v, "UTF-8").trim();
                    return raw.isEmpty() ? null : raw;
                }
                p = valEnd;
            }
            return null;
        } catch (Throwable t) {
            return null; // 任何异常均返回 null
        } finally {
            if (raf != null) try { raf.close(); } catch (Exception ignore) {}
        }
    }

    /** 从末尾扫 EOCD 签名 (50 4B 05 06)，返回其文件偏移；找不到返回 -1 */
    private static long findEOCD(RandomAccessFile raf, long fileLen) throws Exception {
        // EOCD 最小 22 字节，注释最长 65535 字节
        int scan = (int) Math.min(fileLen, 22 + 65535);
        byte[] buf = new byte[scan];
        raf.seek(fileLen - scan);
        raf.readFully(buf);
        // Starting at scan-22 leaves room for a full EOCD and keeps buf[i+3] in range. Files
        // shorter than 22 bytes return -1. The scan runs backwards, so the signature nearest the
        // end wins.
        for (int i = scan - 22; i >= 0; i--) {
            if (buf[i] == 0x50 && buf[i+1] == 0x4B && buf[i+2] == 0x05 && buf[i+3] == 0x06) {
                return (fileLen - scan) + i;
            }
        }
        return -1;
    }

    private static long u32(RandomAccessFile raf, long pos) throws Exception {
        byte[] b = new byte[4]; raf.seek(pos); raf.readFully(b);
        // The mask turns the signed int into 0..4294967295.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    private static long u64(RandomAccessFile raf, long pos) throws Exception {
        byte[] b = new byte[8]; raf.seek(pos); raf.readFully(b);
        // The result is signed, so values of 2^63 and above come back negative.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
}
