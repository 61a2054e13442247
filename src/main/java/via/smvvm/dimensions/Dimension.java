package via.smvvm.dimensions;

import androidx.annotation.NonNull;

/**
 * Room a view takes on one side of the screen: its size and its offset from that side, in pixels.
 */
public class Dimension {

    private final Class<?> source;
    private final DimensionType type;
    private int size;
    private int offset;

    public Dimension(@NonNull Class<?> source, @NonNull DimensionType type, int size, int offset) {
        this.source = source;
        this.type = type;
        this.size = size;
        this.offset = offset;
    }

    public Class<?> getSource() {
        return source;
    }

    public DimensionType getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
