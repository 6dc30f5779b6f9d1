package TorleNia;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The session's values (0: the user id, 1: the token, 3: the uid) in the phone's record store, so
 * that they survive a restart. Value i is kept in record i + 1.
 */
public final class SessionStore {

	static synchronized void setRecord(int index, String value) {
		try {
			RecordStore store = RecordStore.openRecordStore("session", true);
			byte[] data = value.getBytes();
			while (store.getNextRecordID() <= index + 1) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(index + 1, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	static synchronized String getRecord(int index) {
		String value = null;
		try {
			RecordStore store = RecordStore.openRecordStore("session", true);
			if (index + 1 < store.getNextRecordID()) {
				byte[] data = store.getRecord(index + 1);
				if (data != null) {
					value = new String(data);
				}
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		return value;
	}
}
