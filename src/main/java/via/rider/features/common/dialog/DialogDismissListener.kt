package via.rider.features.common.dialog

fun interface DialogDismissListener {
    fun onDialogDismissed()
}
