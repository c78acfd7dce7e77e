/*
 * Loads the ranking table once from a record store and writes it back on save. Both use five pairs
 * of a UTF name and an int score, in row order. get creates the single board on first use, so
 * callers see the same table that save writes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The ranking, kept in the record store "ranking" as one record of five names and scores.
 */
final class ScoreBoard
{
    private static final String STORE = "ranking";
    private static ScoreBoard board = null;
    ScoreTable table = new ScoreTable();

    static ScoreBoard get() {
        if (ScoreBoard.board == null) {
            ScoreBoard.board = new ScoreBoard();
            // Loaded only once; a read failure leaves the default table.
            ScoreBoard.board.load();
        }
        return ScoreBoard.board;
    }

    private void load() {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Only record 1 is read; an empty store keeps the default table.
            if (store.getNumRecords() > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < this.table.scores.length; ++i) {
                    this.table.names[i] = in.readUTF();
                    this.table.scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            // On any error the trace is printed. Rows read before the error keep their new values,
            // and the rest stay at their defaults.
            ex.printStackTrace();
        }
    }

    final void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < this.table.scores.length; ++i) {
                out.writeUTF(this.table.names[i]);
                out.writeInt(this.table.scores[i]);
            }
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first record added to a store gets id 1, so later saves overwrite that same
            // record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
