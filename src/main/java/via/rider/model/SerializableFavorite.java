package via.rider.model;

/**
 * A saved place of the rider. type is 0 for other, 1 for work, 2 for home and 3 for a point of
 * interest. A favorite with isHeaderForFavorite set stands for a favorite slot (home or work)
 * shown at the top of the list.
 */
public class SerializableFavorite extends SerializableAddress {
    private int type;
    private boolean headerForFavorite;

    public SerializableFavorite() {
    }

    public SerializableFavorite(String name, String desc, String description, String shortAddress,
                                String fullAddress, double latitude, double longitude, String placeId,
                                int type, boolean headerForFavorite) {
        super(name, desc, description, shortAddress, fullAddress, latitude, longitude, placeId);
        this.type = type;
        this.headerForFavorite = headerForFavorite;
    }

    /**
     * Copies an address into a favorite of type other.
     */
    public SerializableFavorite(SerializableAddress address) {
        this(address.getName(), address.getDesc(), address.getDescription(), address.getShortAddress(),
                address.getFullAddress(), address.getLatitude(), address.getLongitude(), address.getPlaceId(),
                0, false);
    }

    public int getType() {
        return type;
    }

    public boolean isHeaderForFavorite() {
        return headerForFavorite;
    }
}
