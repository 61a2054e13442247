package via.rider.model;

import android.location.Address;

import androidx.annotation.Nullable;

import java.io.Serializable;

import via.rider.features.poi.model.POISearchModel;

/**
 * One row of the address suggestions list: a section header, a saved or recent address, a
 * geocoder result or a point of interest. Rows that stand for a place carry it as a
 * {@link SerializableFavorite}.
 */
public class SerializableSuggestion implements Serializable {
    private SuggestionType suggestionType;
    private SerializableFavorite serializableFavorite;
    private String placeId;
    private String dataSource;
    private transient POISearchModel poiSearchModel;
    private boolean addedToFavorite;

    public SerializableSuggestion(SuggestionType suggestionType) {
        this.suggestionType = suggestionType;
    }

    public SerializableSuggestion(SuggestionType suggestionType, SerializableFavorite favorite) {
        this.suggestionType = suggestionType;
        this.serializableFavorite = favorite;
    }

    public SerializableSuggestion(SerializableFavorite favorite) {
        this(SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT, favorite);
    }

    /**
     * A recent address of the rider.
     */
    public SerializableSuggestion(SerializableAddress address) {
        this(SuggestionType.SUGGESTION_TYPE_HISTORY_ELEMENT,
                address instanceof SerializableFavorite ? (SerializableFavorite) address : new SerializableFavorite(address));
    }

    /**
     * A point of interest; picking it places a favorite of point-of-interest type (3) at the
     * point.
     */
    public SerializableSuggestion(POISearchModel poi) {
        this.suggestionType = SuggestionType.SUGGESTION_TYPE_POI_ELEMENT;
        this.poiSearchModel = poi;
        double latitude = poi.getLatLng() != null ? poi.getLatLng().getLat() : 0d;
        double longitude = poi.getLatLng() != null ? poi.getLatLng().getLng() : 0d;
        this.serializableFavorite = new SerializableFavorite(poi.getTitle(), poi.getTitle(), poi.getDescription(),
                poi.getTitle(), poi.getDescription(), latitude, longitude, null, 3, false);
    }

    /**
     * A geocoder result. An address without any address line has nothing to show, so it gets no
     * suggestion type and is left out of the list.
     */
    public SerializableSuggestion(Address address, @Nullable String placeId, @Nullable String dataSource) {
        this.placeId = placeId;
        this.dataSource = dataSource;
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        if (line == null) {
            return;
        }
        String name = address.getFeatureName() != null ? address.getFeatureName() : line;
        double latitude = address.hasLatitude() ? address.getLatitude() : 0d;
        double longitude = address.hasLongitude() ? address.getLongitude() : 0d;
        this.suggestionType = SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT;
        this.serializableFavorite = new SerializableFavorite(name, line, line, name, line, latitude, longitude,
                placeId, 0, false);
    }

    @Nullable
    public SuggestionType getSuggestionType() {
        return suggestionType;
    }

    public SerializableFavorite getSerializableFavorite() {
        return serializableFavorite;
    }

    @Nullable
    public String getPlaceId() {
        return placeId;
    }

    @Nullable
    public String getDataSource() {
        return dataSource;
    }

    @Nullable
    public POISearchModel getPoiSearchModel() {
        return poiSearchModel;
    }

    public boolean isAddedToFavorite() {
        return addedToFavorite;
    }

    public void setAddedToFavorite(boolean addedToFavorite) {
        this.addedToFavorite = addedToFavorite;
    }
}
