package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Serializer
{
    public DataOutputStream out;
    public byte flags;

    static
    {
        new Byte((byte)1);
        new Byte((byte)2);
        new Byte((byte)0);
    }

    /**
     * Writes one node according to its type. Flag bit 1 enforces validity and bit 2 enforces
     * required values; other types write nothing.
     */
    private void writeNode(Node handler) throws IOException
    {
        if ((flags & 0x1) != 0)
        {
            if (!handler.isValid())
            {
                throw new RuntimeException("Validity check failed");
            }
        }
        int serializedId = 0;
        switch (handler.getType())
        {
            case 0x40000000:
            {
                serializedId = handler.getId();
                // Element header: the id with 0x40000000, plus 0x10000000 when dirty.
                serializedId |= 0x40000000;
                if (handler.isDirty())
                {
                    serializedId |= 0x10000000;
                }
                out.writeInt(serializedId);
                handler.writeTo(this);
                // The count is written before the children, so both loops must use the same
                // visibility test or the count goes wrong.
                int count = 0;
                for (Node child = handler.getChildList(); child != null; child = child.getNext())
                {
                    if (child.isVisible())
                    {
                        count++;
                    }
                }
                out.writeShort((short)count);
                for (Node child = handler.getChildList(); child != null; child = child.getNext())
                {
                    if (child.isVisible())
                    {
                        writeNode(child);
                    }
                }
                // A dirty element ends with its text. A clean one writes the visible children from
                // getFirstChild, then a zero int.
                if (handler.isDirty())
                {
                    if ((flags & 2) != 0 && handler.isRequired())
                    {
                        if ("".equals(handler.getText()))
                        {
                            throw new RuntimeException("Failed required check");
                        }
                    }
                    out.writeUTF(handler.getText());
                }
                else
                {
                    boolean hasValueChild = false;
                    for (Node child = handler.getFirstChild(); child != null; child = child.getNext())
                    {
                        // The required check passes when any text child has non-empty text,
                        // whether or not it is visible.
                        hasValueChild = (hasValueChild || (child.getType() == 0x60000000 && !"".equals(child.getText())));
                        if (child.isVisible())
                        {
                            writeNode(child);
                        }
                    }
                    if ((flags & 2) != 0 && handler.isRequired() && !hasValueChild)
                    {
                        throw new RuntimeException("Failed required check");
                    }
                    out.writeInt(0);
                }
                break;
            }
            case 0x60000000:
            {
                out.writeInt(0x60000000);
                String text = handler.getText();
                out.writeUTF(text);
                break;
            }
            case 0x20000000:
            {
                serializedId = handler.getId();
                out.writeInt(serializedId);
                String text = handler.getText();
                out.writeUTF(text);
                break;
            }
        }
    }

    public final int serialize(Node handler, OutputStream outputStream) throws IOException
    {
        // Stream and flags are restored in finally, so nested calls and exceptions leave the
        // serializer unchanged.
        DataOutputStream oldStream = this.out;
        byte oldFlags = this.flags;
        this.out = (DataOutputStream)(outputStream instanceof DataOutputStream ? outputStream : new DataOutputStream(outputStream));
        try
        {
            // Header: a magic int, version byte 1, a zero short and a zero byte. A trailing zero
            // int is written even when the root is hidden.
            this.out.writeInt(0xa6f09e37);
            this.out.writeByte(1);
            this.out.writeShort(0);
            this.out.writeByte(0);
            if (handler.isVisible())
            {
                // Type 0 is a document, so its first element is written in its place.
                handler = handler.getType() == 0 ? ((Document)handler).findFirstElement() : handler;
                writeNode(handler);
            }
            this.out.writeInt(0);
        }
        finally
        {
            this.out = oldStream;
            this.flags = oldFlags;
        }
        // Always returns -1.
        return -1;
    }
}
