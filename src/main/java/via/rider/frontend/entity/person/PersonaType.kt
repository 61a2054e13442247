package via.rider.frontend.entity.person

import androidx.annotation.StringRes
import com.ridewithvia.lou.saintlouis.R

/**
 * Whether the rider rides on their own account or on a business account; textId names it.
 */
enum class PersonaType(@StringRes val textId: Int) {
    PERSONAL(R.string.personal_profile_name),
    CORPORATE_BUSINESS(R.string.default_corporate_profile_name),
}
