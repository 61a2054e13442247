/*
 * Holds an address as plain fields: a name, four descriptive strings, coordinates as two doubles
 * and an optional place id. Being Serializable lets it travel in bundles and intents. Only name
 * and desc have setters. The other fields are fixed by the full constructor, or left null and 0.0
 * by the empty one.
 */
package via.rider.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

import via.rider.frontend.entity.location.ViaLatLng;

/**
 * An address the rider used or saved, kept in a form that can be passed between screens. name is
 * what the rider sees first, desc its one-line description.
 */
public class SerializableAddress implements Serializable {
    private String name;
    private String desc;
    private String description;
    private String shortAddress;
    private String fullAddress;
    /**
     * Primitive doubles cannot be null, so an address without coordinates holds 0.0 here. That
     * cannot be told apart from a real point on the equator or the prime meridian.
     */
    private double latitude;
    private double longitude;
    private String placeId;

    /**
     * Leaves every string null and both coordinates at 0.0; getLatLng then yields (0, 0).
     */
    public SerializableAddress() {
    }

    /**
     * Stores the arguments as given, with no null or range checks. desc and description, and
     * shortAddress and fullAddress, are adjacent String pairs whose order is easy to swap by
     * mistake.
     */
    public SerializableAddress(String name, String desc, String description, String shortAddress,
                               String fullAddress, double latitude, double longitude, String placeId) {
        this.name = name;
        this.desc = desc;
        this.description = description;
        this.shortAddress = shortAddress;
        this.fullAddress = fullAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getShortAddress() {
        return shortAddress;
    }

    @Nullable
    public String getFullAddress() {
        return fullAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Nullable
    public String getPlaceId() {
        return placeId;
    }

    /**
     * The coordinates as a ViaLatLng; (0, 0) when none were stored.
     */
    @NonNull
    public ViaLatLng getLatLng() {
        // Builds a new ViaLatLng on every call from the two stored doubles. For example, latitude
        // 40.7 and longitude -74.0 give ViaLatLng(40.7, -74.0).
        return new ViaLatLng(latitude, longitude);
    }
}
