/*
 * Describes one leg, parsed by Jackson from the annotated fields; there are no setters, so the leg
 * is read-only once built. The leg's kind is kept as the raw type string. The type checks compare
 * it, ignoring case, with the type string of a MultiLegType constant or with the third-party
 * constant, so a null type makes each check false. JsonIgnore keeps those checks out of serialized
 * JSON.
 */
package via.rider.frontend.entity.ride.recurring;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import via.rider.activities.multileg.MultiLegType;
import via.rider.frontend.entity.directions.AlternativeLine;
import via.rider.frontend.entity.ride.LineStop;

/**
 * A short preview of one leg of a proposal, shown as icons and line badges. The type is one of
 * {@link MultiLegType}'s values, or "third_party" for a leg run by another provider. duration is
 * in minutes.
 */
public class LegPreview implements Serializable {
    /**
     * Compared ignoring case, so "THIRD_PARTY" in the JSON matches too.
     */
    private static final String THIRD_PARTY_TYPE = "third_party";

    @JsonProperty("type")
    private String type;
    /**
     * Boxed minutes; the value is null when the JSON has no duration.
     */
    @JsonProperty("duration")
    private Integer duration;
    /**
     * Primitive: a missing is_short_connection reads as false.
     */
    @JsonProperty("is_short_connection")
    private boolean shortConnection;
    @JsonProperty("line_id")
    private String lineId;
    @JsonProperty("line_name")
    private String lineName;
    @JsonProperty("line_color")
    private String lineColor;
    @JsonProperty("line_icon_url")
    private String lineIconUrl;
    @JsonProperty("service_name")
    private String serviceName;
    @JsonProperty("service_icon_url")
    private String serviceIconUrl;
    @JsonProperty("proposal_options_id")
    private String proposalOptionsId;
    @JsonProperty("labels")
    private List<String> labels;
    @JsonProperty("stops")
    private List<LineStop> stops;
    @JsonProperty("alternative_lines")
    private List<AlternativeLine> alternativeLines;

    public LegPreview() {
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public Integer getDuration() {
        return duration;
    }

    public boolean isShortConnection() {
        return shortConnection;
    }

    @Nullable
    public String getLineId() {
        return lineId;
    }

    @Nullable
    public String getLineName() {
        return lineName;
    }

    @Nullable
    public String getLineColor() {
        return lineColor;
    }

    @Nullable
    public String getLineIconUrl() {
        return lineIconUrl;
    }

    @Nullable
    public String getServiceName() {
        return serviceName;
    }

    @Nullable
    public String getServiceIconUrl() {
        return serviceIconUrl;
    }

    @Nullable
    public String getProposalOptionsId() {
        return proposalOptionsId;
    }

    @Nullable
    public List<String> getLabels() {
        return labels;
    }

    @Nullable
    public List<LineStop> getStops() {
        return stops;
    }

    @Nullable
    public List<AlternativeLine> getAlternativeLines() {
        return alternativeLines;
    }

    @JsonIgnore
    public boolean isWalkingType() {
        return isOfType(MultiLegType.WALKING);
    }

    @JsonIgnore
    public boolean isViaType() {
        return isOfType(MultiLegType.VIA);
    }

    @JsonIgnore
    public boolean isTrainType() {
        // Four MultiLegType constants count as a train leg; the leg matches if its type equals any
        // one of their type strings, ignoring case.
        return isOfType(MultiLegType.TRAIN) || isOfType(MultiLegType.COMMUTER_TRAIN)
                || isOfType(MultiLegType.HIGH_SPEED_TRAIN) || isOfType(MultiLegType.LONG_DISTANCE_TRAIN);
    }

    @JsonIgnore
    public boolean isSubwayType() {
        return isOfType(MultiLegType.SUBWAY);
    }

    @JsonIgnore
    public boolean isTramType() {
        return isOfType(MultiLegType.TRAM);
    }

    @JsonIgnore
    public boolean isThirdPartyType() {
        // The constant is the receiver, so a null type returns false rather than throwing.
        return THIRD_PARTY_TYPE.equalsIgnoreCase(type);
    }

    /**
     * Shared by the MultiLegType checks. The constant's string is the receiver, so a null type
     * field also yields false.
     */
    private boolean isOfType(MultiLegType legType) {
        return legType.getType().equalsIgnoreCase(type);
    }
}
