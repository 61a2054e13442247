package com.pelvevan.frame_rate_detector

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.FrameMetrics
import android.view.Window

/**
 * Watches the frames an activity's window renders and logs, every [REPORT_FRAMES] frames, the
 * average frame time, the frame rate it allows, and how many frames missed the display's refresh
 * interval or were dropped.
 */
object FrameRateDetector {
    private const val REPORT_FRAMES = 120

    @JvmStatic
    fun attach(activity: Activity) {
        @Suppress("DEPRECATION")
        val refreshRate = activity.windowManager.defaultDisplay.refreshRate
        activity.window.addOnFrameMetricsAvailableListener(
            FrameRateListener(activity.localClassName, refreshRate, REPORT_FRAMES),
            Handler(Looper.getMainLooper()),
        )
    }
}

private class FrameRateListener(
    private val screen: String,
    private val refreshRate: Float,
    private val reportFrames: Int,
) : Window.OnFrameMetricsAvailableListener {
    private val frameBudgetNanos = (NANOS_PER_SECOND / refreshRate).toLong()
    private var frames = 0
    private var slowFrames = 0
    private var droppedFrames = 0
    private var totalNanos = 0L

    override fun onFrameMetricsAvailable(
        window: Window,
        frameMetrics: FrameMetrics,
        dropCountSinceLastInvocation: Int,
    ) {
        val duration = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION)
        frames++
        totalNanos += duration
        droppedFrames += dropCountSinceLastInvocation
        if (duration > frameBudgetNanos) slowFrames++
        if (frames == reportFrames) {
            report()
            frames = 0
            slowFrames = 0
            droppedFrames = 0
            totalNanos = 0L
        }
    }

    private fun report() {
        val averageMillis = totalNanos / frames / 1_000_000f
        // A frame rate can't exceed the display's, however fast the frames render.
        val frameRate = minOf(refreshRate, 1000f / averageMillis)
        Log.d(
            TAG,
            "$screen: ${"%.1f".format(averageMillis)} ms per frame, ${"%.0f".format(frameRate)} fps, " +
                "$slowFrames of $frames frames slow, $droppedFrames dropped"
        )
    }

    private companion object {
        const val TAG = "FrameRateDetector"
        const val NANOS_PER_SECOND = 1_000_000_000f
    }
}
