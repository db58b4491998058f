/*
 * Holds one key/value pair as a serializable, raw-typed Map.Entry whose value can be replaced;
 * setValue stores the new value and returns the previous one.
 */
package mirevel.db;

import java.io.Serializable;
import java.util.Map;

@SuppressWarnings({"rawtypes"})
public class LRUMapEntry implements Serializable, Map.Entry {

	private static final long serialVersionUID = -8176116317739129331L;

	private Object key, value;

	public LRUMapEntry(Object key, Object value){
		this.key = key;
		this.value = value;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public Object setValue(Object value) {
		Object oldValue = this.value;
		this.value = value;
		return oldValue;
	}

}
