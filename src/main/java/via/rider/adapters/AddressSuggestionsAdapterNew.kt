package via.rider.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.ridewithvia.lou.saintlouis.R
import via.rider.model.AddressType
import via.rider.model.SerializableSuggestion
import via.rider.model.SuggestionType
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.viewmodel.AddressesViewModel
import via.statemachine.State
import via.statemachine.interfaces.StateChangeListener

/**
 * The address suggestions of the pickup and drop-off view: section headers, favourites, history,
 * geocoder places, points of interest, airports and manual entries. The rows follow the view
 * model's suggestions on every state of its machine while the list is attached; a tap on a row
 * that is not a header selects it for the address being edited. The row sizes come from the
 * layout, so the given dimensions are not used.
 */
class AddressSuggestionsAdapterNew(
    context: Context,
    private val addressesViewModel: MutableLiveData<AddressesViewModel>?,
    dimensionWidth: Int,
    dimensionHeight: Int,
) : RecyclerView.Adapter<AddressSuggestionsAdapterNew.SuggestionViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var suggestions: List<SerializableSuggestion> = emptyList()
    private var recyclerView: RecyclerView? = null
    private val stateChangeListener = StateChangeListener { _: State<*>?, _: State<*>? ->
        recyclerView?.post { refresh() }
    }

    class SuggestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvSuggestionTitle)
        val subtitle: TextView = view.findViewById(R.id.tvSuggestionSubtitle)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        addressesViewModel?.value?.stateMachine?.subscribe(stateChangeListener)
        refresh()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        addressesViewModel?.value?.stateMachine?.unsubscribeListener(stateChangeListener)
        this.recyclerView = null
    }

    private fun refresh() {
        val newSuggestions = addressesViewModel?.value?.getSuggestions() ?: emptyList()
        if (newSuggestions != suggestions) {
            suggestions = newSuggestions
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = suggestions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder =
        SuggestionViewHolder(inflater.inflate(R.layout.layout_suggestions_item_new, parent, false))

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val suggestion = suggestions[position]
        val header = headerText(suggestion.suggestionType)
        if (header != null) {
            holder.title.setText(header)
            holder.subtitle.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
            return
        }
        val address = suggestion.serializableFavorite
        val title = address?.name?.ifEmpty { null } ?: address?.shortAddress
        val subtitle = address?.description ?: address?.fullAddress
        holder.title.text = title
        holder.subtitle.text = subtitle
        holder.subtitle.visibility = if (subtitle.isNullOrEmpty() || subtitle == title) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener {
            val viewModel = addressesViewModel?.value ?: return@setOnClickListener
            // Origin suggestions are listed only while the origin is edited; the others are for
            // the destination.
            val addressType =
                if (viewModel.currentState is EditOriginAddressState) AddressType.PICKUP else AddressType.DROPOFF
            viewModel.onSuggestionClick(suggestion, addressType, holder.bindingAdapterPosition)
        }
    }

    private fun headerText(type: SuggestionType?): Int? = when (type) {
        SuggestionType.SUGGESTION_TYPE_HEADER_FAVORITE -> R.string.suggestions_header_favorites
        SuggestionType.SUGGESTION_TYPE_HEADER_HISTORY -> R.string.suggestions_header_history
        SuggestionType.SUGGESTION_TYPE_HEADER_SUGGESTION -> R.string.suggestions_header_suggestions
        else -> null
    }
}
