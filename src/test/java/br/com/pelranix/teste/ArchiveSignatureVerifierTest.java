package br.com.pelranix.teste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ArchiveSignatureVerifierTest {
    private static final byte[] ARCHIVE = "abc".getBytes(StandardCharsets.US_ASCII);
    private static final String SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    public void matchesTheArchiveWhoseDigestIsExpected() throws Exception {
        assertTrue(ArchiveSignatureVerifier.matches(recover -> new byte[][] { ARCHIVE }, false, SHA256));
        assertTrue(ArchiveSignatureVerifier.matches(recover -> new byte[][] { ARCHIVE }, false, SHA256.toUpperCase()));
        assertFalse(ArchiveSignatureVerifier.matches(recover -> new byte[][] { ARCHIVE }, false, SHA256.replace('b', 'c')));
    }

    @Test
    public void refusesAnythingButOneChunk() throws Exception {
        assertFalse(ArchiveSignatureVerifier.matches(recover -> null, false, SHA256));
        assertFalse(ArchiveSignatureVerifier.matches(recover -> new byte[][] { null }, false, SHA256));
        assertFalse(ArchiveSignatureVerifier.matches(recover -> new byte[][] { ARCHIVE, ARCHIVE }, false, SHA256));
    }

    @Test
    public void anEmptyRecoveryReadFallsBackToTheNormalRead() throws Exception {
        List<Boolean> reads = new ArrayList<>();
        assertTrue(ArchiveSignatureVerifier.matches(recover -> {
            reads.add(recover);
            return recover ? new byte[0][] : new byte[][] { ARCHIVE };
        }, true, SHA256));
        assertEquals(List.of(true, false), reads);
        reads.clear();
        assertFalse(ArchiveSignatureVerifier.matches(recover -> {
            reads.add(recover);
            return recover ? new byte[][] { "x".getBytes(StandardCharsets.US_ASCII) } : new byte[][] { ARCHIVE };
        }, true, SHA256));
        assertEquals(List.of(true), reads);
    }
}
