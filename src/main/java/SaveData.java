import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One save slot as it is kept in the RecordStore "save" + slot (record 1): the slot values, the
 * story counters and script states, and the stage's cell values and active units that
 * PlayerTurnController.loadStage restores.
 */
public class SaveData {
	/** Slot values: 0 map id, 1 hero level (0 = empty slot), 2 hero row, 3 hero column,
	 * 4 facing, 5 hero experience, 6 story step. */
	int[] values = new int[7];
	/**
	 * Every array starts empty, not null, so write works on a fresh SaveData.
	 */
	int[] counters = new int[0];
	byte[] scriptDone = new byte[0];
	int[][] cells = new int[0][];
	boolean[] activeFlags = new boolean[0];

	/** Reads a slot; null when the slot is empty or cannot be read. */
	static SaveData read(int slot) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save" + slot, false);
			// The record layout is fixed: values, counters, scriptDone with its length, a count of
			// cell arrays and each array, then activeFlags with its length. write must keep this
			// order.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			SaveData data = new SaveData();
			data.values = DataLoader.readIntArray(in);
			data.counters = DataLoader.readIntArray(in);
			// A negative length throws; the catch turns every read failure into null, as for an
			// empty slot.
			data.scriptDone = new byte[in.readInt()];
			in.readFully(data.scriptDone);
			data.cells = new int[in.readInt()][];
			for (int i = 0; i < data.cells.length; i++) {
				data.cells[i] = DataLoader.readIntArray(in);
			}
			data.activeFlags = new boolean[in.readInt()];
			for (int i = 0; i < data.activeFlags.length; i++) {
				data.activeFlags[i] = in.readBoolean();
			}
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, also after a failed read.
			close(store);
		}
	}

	/** Writes this save into a slot; false when the RecordStore refuses it. */
	boolean write(int slot) {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeInts(out, values);
			writeInts(out, counters);
			out.writeInt(scriptDone.length);
			out.write(scriptDone);
			out.writeInt(cells.length);
			for (int i = 0; i < cells.length; i++) {
				writeInts(out, cells[i]);
			}
			out.writeInt(activeFlags.length);
			for (int i = 0; i < activeFlags.length; i++) {
				out.writeBoolean(activeFlags[i]);
			}
			// The whole record is built before the store opens, so an error while building it
			// leaves the slot unchanged.
			byte[] record = bytes.toByteArray();
			store = RecordStore.openRecordStore("save" + slot, true);
			// A new store has no records, so the first save adds record 1 and later saves
			// overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			return true;
		} catch (Exception e) {
			System.out.println("save " + slot + ": " + e);
			return false;
		} finally {
			close(store);
		}
	}

	private static void writeInts(DataOutputStream out, int[] values) throws Exception {
		if (values == null) {
			// A null array is written as length 0 and so reads back as an empty array, not null.
			values = new int[0];
		}
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
