package via.rider.activities

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ridewithvia.lou.saintlouis.R

/**
 * A screen opened from the home map's menu: a toolbar with its title and a back arrow over the
 * screen's content.
 */
abstract class ScreenActivity(@StringRes private val titleRes: Int) : AppCompatActivity() {

    /** The screen's content, under the toolbar. */
    protected abstract fun createContent(): View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = Toolbar(this).apply {
            title = getString(titleRes)
            setNavigationIcon(R.drawable.ic_back_arrow)
            setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(createContent(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
    }

    /** A line of text, padded like the screens' content. */
    protected fun textContent(text: CharSequence?): TextView = TextView(this).apply {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        this.text = text
    }
}
