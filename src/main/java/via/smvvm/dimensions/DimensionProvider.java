package via.smvvm.dimensions;

import java.util.List;

/**
 * A view that takes room over the map; the map's padding is the sum of the providers' dimensions.
 */
public interface DimensionProvider {
    List<Dimension> getDimensions();
}
