/*
 * Holds one touch contact and serializes it through InputChannel's writers: the id byte, the
 * present-fields value, x and y as signed values, then flags.
 */
package app.input;

import app.io.LittleEndianBuffer;

/**
 * Touch Contact Data Definition
 */
public final class ContactData {
    public int id;
    public int x;
    public int y;
    public int flags;

    /**
     * Never changed here, so writeTo always writes 0 for it.
     */
    private int fieldsPresent = 0;

    /**
     *
     * @param buffer buffer to write to
     */
    public final void writeTo(LittleEndianBuffer buffer) {
        buffer.writeByte(id);
        InputChannel.writeShortLength(buffer, fieldsPresent);
        InputChannel.writeSignedInt(buffer, x);
        InputChannel.writeSignedInt(buffer, y);
        InputChannel.writeVarLength(buffer, flags);
    }

    /**
     * Null yields false; equality compares only id, flags, x and y.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null) {
            ContactData data = (ContactData) obj;
            if (data.id == id && data.flags == flags &&
                    data.x == x && data.y == y) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public final String toString() {
        return "Contact data, id:" + id + " flags:" + flags +
                " x:" + x + " y:" + y;
    }
}
