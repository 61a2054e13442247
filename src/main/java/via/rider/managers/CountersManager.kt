package via.rider.managers

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The seconds left before the shown proposals expire, counted down once a second.
 */
class CountersManager private constructor() {
    private val countData = MutableLiveData(0)
    private var timer: CountDownTimer? = null

    val count: LiveData<Int> = countData

    fun startCountdown(seconds: Int) {
        timer?.cancel()
        countData.value = seconds
        timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                countData.value = ((millisUntilFinished + 999) / 1000).toInt()
            }

            override fun onFinish() {
                countData.value = 0
            }
        }.start()
    }

    fun stopCountdown() {
        timer?.cancel()
        timer = null
        countData.value = 0
    }

    companion object {
        private val instance = CountersManager()

        @JvmStatic
        fun getInstance(): CountersManager = instance
    }
}
