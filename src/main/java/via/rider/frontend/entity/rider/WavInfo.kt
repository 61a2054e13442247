package via.rider.frontend.entity.rider

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Whether the rider asks for a wheelchair accessible vehicle (WAV), and how the option is titled.
 */
data class WavInfo(
    @JsonProperty("is_wav") val isWav: Boolean = false,
    @JsonProperty("wav_title") val wavTitle: String? = null,
) : Serializable
