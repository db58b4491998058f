/*
 * Cache list node that adds a key to the payload held by the parent node. The key can be replaced
 * later through setKey.
 */
package mirevel.db;

/**
 * 用于表示cache中的一个元素
 */
public class LRUElementDescriptor extends DoubleLinkedListNode {
	private static final long serialVersionUID = 8249555756363020156L;

	private Object key;

	public LRUElementDescriptor(Object key, Object payload) {
		super(payload);
		setKey(key);
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public Object getKey() {
		return this.key;
	}
}
