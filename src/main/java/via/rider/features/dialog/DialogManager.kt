/*
 * Tracks the resumed activity through application lifecycle callbacks and shows each DialogModel
 * on it. Models asked for while no activity is resumed are queued and shown in order on the next
 * resume. DialogFragments skip the queue and go to whichever activity the caller passes in.
 */
package via.rider.features.dialog

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.lang.ref.WeakReference
import javax.inject.Inject
import javax.inject.Singleton
import via.rider.features.dialog.models.DialogModel

/**
 * Shows dialogs on the activity in front. A dialog asked for while no activity is resumed waits for
 * the next one.
 */
@Singleton
class DialogManager @Inject constructor(@ApplicationContext context: Context) {
    /**
     * Held weakly so this singleton does not keep a finished activity alive. It is null between a
     * pause and the next resume.
     */
    private var resumedActivity: WeakReference<Activity>? = null
    private val pending = ArrayDeque<DialogModel>()

    init {
        (context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Every queued model is built against this activity and shown, oldest first, until the
            // queue is empty.
            override fun onActivityResumed(activity: Activity) {
                resumedActivity = WeakReference(activity)
                while (pending.isNotEmpty()) {
                    pending.removeFirst().create(activity).show()
                }
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only when the paused activity is the one being held, so a late pause
                // from another activity cannot wipe a newer resume.
                if (resumedActivity?.get() === activity) resumedActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun showDialog(model: DialogModel) {
        val activity = resumedActivity?.get()
        if (activity == null) {
            pending.addLast(model)
        } else {
            model.create(activity).show()
        }
    }

    fun showDialogFragment(activity: FragmentActivity, dialog: DialogFragment, allowStateLoss: Boolean) {
        val tag = dialog.javaClass.simpleName
        if (allowStateLoss) {
            // commitAllowingStateLoss lets the add go through after the activity has saved its
            // state, where DialogFragment.show would throw. Both paths tag the dialog with its
            // class's simple name.
            activity.supportFragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss()
        } else {
            dialog.show(activity.supportFragmentManager, tag)
        }
    }
}
