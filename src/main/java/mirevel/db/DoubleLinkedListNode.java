/*
 * Node of a doubly linked list. Its payload is fixed at construction, and callers rewire the
 * public prev and next links directly.
 */
package mirevel.db;

import java.io.Serializable;

/**
 * 用于双向链接的节点
 */
public class DoubleLinkedListNode implements Serializable {
    private static final long serialVersionUID = -1114934407695836097L;

    private Object payload;

    public DoubleLinkedListNode prev;

    public DoubleLinkedListNode next;

    public DoubleLinkedListNode(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }
}
