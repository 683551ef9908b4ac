import javax.microedition.rms.RecordStore;

/**
 * Purchase flags, one byte each: 0 full game, 1 auto-attack row, 2 gold 80000 (credited once, then
 * cleared), 3 shield row, 4 x2 reward, 5 x2 defence, 6 x2 attack. 1 means paid. They are read from
 * their record store when the class loads.
 */
public final class Records {

	static byte[][] flags = new byte[7][1];

	private static String storeName = "TankFightPay1";

	static {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			byte[] data = store.getRecord(1);
			for (int i = 0; i < flags.length && i < data.length; i++) {
				flags[i][0] = data[i];
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// No store yet: nothing is paid.
		}
	}

	static void save() {
		try {
			byte[] data = new byte[flags.length];
			for (int i = 0; i < flags.length; i++) {
				data[i] = flags[i][0];
			}
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
