/*
 * Packs the placement of every piece into eight ints so positions can be hashed and compared
 * cheaply. equals and hashCode read only this packed data, so in a HashMap or HashSet a snapshot
 * matches any other with the same placement, and the threat mask set through setThreatens never
 * affects that match.
 */
package com.welvotro.cchess.repetition;

import com.welvotro.cchess.model.Board;
import com.welvotro.cchess.model.Piece;

/* Each piece takes one byte of the blob: 10 * x + y, or 0x80 if the piece is dead. */
public class Snapshot {
    private int blobHash;
    private int[] blob;
    private int threatens;

    public Snapshot(Piece[] pieces) {
        blob = new int[8 /* one byte per piece */];
        for (int i = 0; i < Board.PIECE_NUM; ++i) {
            int value;
            if (pieces[i].alive) {
                value = 10 * pieces[i].x + pieces[i].y;
            } else {
                value = 128;
            }
            // Piece i goes into int i / 4 at byte i % 4; for example, piece 5 lands in blob[1],
            // shifted left by 8 bits.
            blob[i / 4] = blob[i / 4] | (value << (8 * (i % 4)));
        }
    }

    @Override
    public boolean equals(Object o) {
        return !(o instanceof Snapshot) ? false : isRepetitive((Snapshot) o);
    }

    public int getThreatens() {
        return threatens;
    }

    @Override
    public int hashCode() {
        // Zero means not computed yet; if the XOR is itself zero, it is simply recomputed with the
        // same result.
        if (blobHash == 0) {
            for (int i = 0; i < blob.length; ++i) {
                blobHash = blobHash ^ blob[i];
            }
        }
        return blobHash;
    }

    /* Checks if both snapshots hold the same piece positions. */
    public boolean isRepetitive(Snapshot other) {
        // Different hashes rule out a match quickly, but equal XOR hashes can still collide, so
        // each int is compared next.
        if (hashCode() != other.hashCode()) {
            return false;
        }
        for (int i = 0; i < blob.length; ++i) {
            if (blob[i] != other.blob[i]) {
                return false;
            }
        }
        return true;
    }

    public void setThreatens(int threatens) {
        this.threatens = threatens;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < blob.length; ++i) {
            result.append(Integer.toHexString(blob[i]));
        }
        return result.toString();
    }
}
