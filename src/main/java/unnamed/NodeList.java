/*
 * Keeps a doubly linked list of LinkedNode items, with head, tail and a size count, chaining nodes
 * through their own next and prev fields. append and prepend ignore null. remove unlinks a member
 * from any position, clear resets the list, and removeByKind drops every KeyIndexPair whose index
 * matches.
 */
package unnamed;

public final class NodeList
{
    private LinkedNode head;
    public LinkedNode tail;
    public int size;

    public NodeList()
    {
        head = null;
        tail = null;
    }

    private boolean isEmpty()
    {
        return head == null;
    }

    public final void append(LinkedNode node)
    {
        if(node == null)
            return;
        if(isEmpty())
        {
            head = node;
        } else
        {
            tail.next = node;
            node.prev = tail;
        }
        tail = node;
        size++;
    }

    public final LinkedNode removeFirst()
    {
        LinkedNode linkedNode = head;
        // Requires a non-empty list. When the head is the only node, tail is cleared too.
        if(head.next == null)
            tail = null;
        else
            head.next.prev = null;
        head = head.next;
        size--;
        return linkedNode;
    }

    public final void remove(LinkedNode node)
    {
        if(node == null)
            return;
        // The node must be in this list. Head or tail moves past it when it sits at either end,
        // and its own links are cleared afterwards.
        if(node == head)
            head = node.next;
        else
            node.prev.next = node.next;
        if(node == tail)
            tail = node.prev;
        else
            node.next.prev = node.prev;
        size--;
        node.next = null;
        node.prev = null;
    }

    public final void prepend(LinkedNode node)
    {
        if(node == null)
            return;
        if(isEmpty())
            tail = node;
        else
            head.prev = node;
        node.next = head;
        head = node;
        size++;
    }

    public final void clear()
    {
        // Breaks every link, so the former members keep no references to one another.
        for(LinkedNode linkedNode = head; linkedNode != null;)
        {
            LinkedNode next = linkedNode.next;
            linkedNode.next = null;
            linkedNode.prev = null;
            linkedNode = next;
        }

        head = null;
        tail = null;
        size = 0;
    }

    public final void removeByKind(int keyId)
    {
        // Every node is cast to KeyIndexPair, so the list must hold only that type. next is read
        // before remove clears the links of a matched node.
        KeyIndexPair keyIndexPair = (KeyIndexPair)head;
        do
        {
            if(keyIndexPair == null)
                return;
            if(keyIndexPair.index == keyId)
            {
                KeyIndexPair match = keyIndexPair;
                keyIndexPair = (KeyIndexPair)keyIndexPair.next;
                remove(match);
            } else
            {
                keyIndexPair = (KeyIndexPair)keyIndexPair.next;
            }
        } while(true);
    }

}
