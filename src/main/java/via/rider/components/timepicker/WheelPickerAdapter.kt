package via.rider.components.timepicker

/**
 * The texts a [WheelPicker] shows, one per position.
 */
class WheelPickerAdapter {

    private var data: List<String> = emptyList()

    fun setData(data: List<String>) {
        this.data = data
    }

    fun getItemCount(): Int = data.size

    fun getText(position: Int): String = data[position]

    fun getTexts(): List<String> = data
}
