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
        if(head.next == null)
            tail = null;
        else
            ((LinkedNode)head.next).prev = null;
        head = (LinkedNode)head.next;
        size--;
        return linkedNode;
    }

    public final void remove(LinkedNode node)
    {
        if(node == null)
            return;
        if(node == head)
            head = (LinkedNode)node.next;
        else
            node.prev.next = node.next;
        if(node == tail)
            tail = (LinkedNode)node.prev;
        else
            ((LinkedNode)node.next).prev = (LinkedNode)node.prev;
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
        for(LinkedNode linkedNode = head; linkedNode != null;)
        {
            LinkedNode linkedNode1 = (LinkedNode)linkedNode.next;
            linkedNode.next = null;
            linkedNode.prev = null;
            linkedNode = linkedNode1;
        }

        head = null;
        tail = null;
        size = 0;
    }

    public final void removeByKind(int keyId)
    {
        KeyIndexPair keyIndexPair = (KeyIndexPair)head;
        do
        {
            if(keyIndexPair == null)
                return;
            if(keyIndexPair.index == keyId)
            {
                KeyIndexPair keyIndexPair1 = keyIndexPair;
                keyIndexPair = (KeyIndexPair)keyIndexPair.next;
                remove(keyIndexPair1);
            } else
            {
                keyIndexPair = (KeyIndexPair)keyIndexPair.next;
            }
        } while(true);
    }

}
