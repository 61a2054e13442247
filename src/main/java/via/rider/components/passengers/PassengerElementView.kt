package via.rider.components.passengers

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.entity.rider.PlusOneType
import via.rider.infra.interfaces.ActionCallback

/**
 * One kind of passenger or item in the passengers step: its name, how many are chosen and buttons
 * to add or remove one. The count is kept in [plusOneType] itself; each change is reported to the
 * callback given in [bind].
 */
abstract class PassengerElementView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    lateinit var plusOneType: PlusOneType
        private set

    private var onCountChanged: ActionCallback<PlusOneType?>? = null
    private val nameView: TextView
    private val descriptionView: TextView
    private val countView: TextView
    private val addButton: ImageButton
    private val removeButton: ImageButton

    init {
        initView(context)
        nameView = findViewById(R.id.tvPlusOneTypeName)
        descriptionView = findViewById(R.id.tvPlusOneTypeDescription)
        countView = findViewById(R.id.tvPassengersCount)
        addButton = findViewById(R.id.btnAddPassenger)
        removeButton = findViewById(R.id.btnRemovePassenger)
        addButton.setOnClickListener { changeCount(1) }
        removeButton.setOnClickListener { changeCount(-1) }
    }

    abstract fun getLayoutResourceId(): Int

    abstract fun initView(context: Context)

    fun bind(plusOneType: PlusOneType, onCountChanged: ActionCallback<PlusOneType?>) {
        this.plusOneType = plusOneType
        this.onCountChanged = onCountChanged
        nameView.text = plusOneType.name
        descriptionView.text = plusOneType.description
        descriptionView.visibility = if (plusOneType.description.isNullOrEmpty()) GONE else VISIBLE
        countView.text = plusOneType.currentPassengersCount.toString()
    }

    /**
     * A type never goes above its own maximum, whatever the total allows.
     */
    fun setAddPassengersBtnEnabled(enabled: Boolean) {
        addButton.isEnabled = enabled && plusOneType.currentPassengersCount < (plusOneType.maxCount ?: Int.MAX_VALUE)
    }

    /**
     * A type never goes below zero, whatever the total allows.
     */
    fun setRemovePassengersBtnEnabled(enabled: Boolean) {
        removeButton.isEnabled = enabled && plusOneType.currentPassengersCount > 0
    }

    private fun changeCount(delta: Int) {
        plusOneType.currentPassengersCount += delta
        countView.text = plusOneType.currentPassengersCount.toString()
        onCountChanged?.call(plusOneType)
    }
}
