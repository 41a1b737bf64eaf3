/*
 * Reads an archive's byte chunks through a Source, hashes the single chunk it gets with SHA-256
 * and compares that hash with an expected hex string; any other chunk count is a mismatch.
 */
package br.com.pelranix.teste;

import java.security.MessageDigest;

final class ArchiveSignatureVerifier {
    interface Source { byte[][] read(boolean recover) throws Exception; }

    /**
     * Reads the archive (optionally trying the recovery read first) and
     * compares its SHA-256 digest with the expected hex string.
     */
    static boolean matches(Source source, boolean recoverBeforeRead,
            String expectedSha256Hex) throws Exception {
        byte[][] before = recoverBeforeRead ? source.read(true) : null;
        // A recovery read that returns null or no chunks falls back to the normal read, so the
        // Source may be read twice.
        byte[][] result = before == null || before.length == 0
                ? source.read(false) : before;
        // Only a single non-null chunk is hashed; anything else never matches.
        if (result == null || result.length != 1 || result[0] == null)
            return false;
        byte[] actual = MessageDigest.getInstance("SHA-256").digest(result[0]);
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff and using %02x gives two lowercase hex digits per byte, 64 characters
        // in all; equalsIgnoreCase also accepts uppercase expected digits.
        for (byte value : actual) hex.append(String.format("%02x", value & 0xff));
        return hex.toString().equalsIgnoreCase(expectedSha256Hex);
    }
}
