/*
 * Covers the screen with an opaque accessibility overlay while a TimeBlock is active. show builds
 * the message and two buttons, adds the window and records it with a key. clear removes it and
 * resets both, so the next show always redraws. Each button calls clear before leaving the
 * overlay.
 */
package expo.modules.unscrollprotection

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

class AppTimeGate(private val service: AccessibilityService) {
  private val manager = service.getSystemService(WindowManager::class.java)
  /**
   * The attached overlay, or null when none is shown; visible reads this.
   */
  private var view: View? = null
  // Identifies the block and language currently on screen, to skip redundant redraws.
  private var key = ""

  val visible get() = view != null

  fun show(block: TimeBlock, ru: Boolean) {
    // For example, id "a", until 1000 and ru true give "a:1000:true"; a new end time or language
    // changes the key and forces a rebuild.
    val next = "${block.id}:${block.until}:$ru"
    if (view != null && key == next) return
    // Removes any older overlay first, so at most one window is attached.
    clear()
    val root = LinearLayout(service).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(dp(24), dp(32), dp(24), dp(32))
      setBackgroundColor(Color.rgb(16, 16, 18))
      addText("briveTor", 18f)
      addText(
        when (block.kind) {
          "schedule" -> if (ru) "Перерыв по расписанию" else "Scheduled break"
          "session" -> if (ru) "Пятиминутный перерыв" else "Five-minute break"
          "daily" -> if (ru) "Лимит на сегодня исчерпан" else "Today's limit is reached"
          else -> if (ru) "Сейчас время для паузы" else "Time for a pause"
        },
        24f,
      )
      addText(
        if (block.kind == "daily") {
          if (ru) "Доступ вернётся завтра." else "Available again tomorrow."
        } else {
          (if (ru) "Доступ после " else "Available after ") +
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(block.until))
        },
        16f,
      )
      addView(Button(service).apply {
        text = if (ru) "На главный экран" else "Home screen"
        minHeight = dp(48)
        setOnClickListener {
          clear()
          service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
        }
      })
      addView(Button(service).apply {
        text = if (ru) "Посмотреть правило" else "View rule"
        minHeight = dp(48)
        setOnClickListener {
          clear()
          // If no launch intent is found, nothing starts. NEW_TASK is added because the activity
          // starts from a service context.
          service.packageManager.getLaunchIntentForPackage(service.packageName)?.apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("brivetor-android://controls")
          }?.let { service.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
      })
    }
    // Lets tall content scroll on small screens; fillViewport keeps short content centred.
    val scroll = ScrollView(service).apply {
      isFillViewport = true
      setBackgroundColor(Color.rgb(16, 16, 18))
      addView(root)
    }
    // This window type is only allowed for an accessibility service. NOT_FOCUSABLE keeps the
    // overlay from taking key focus.
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.OPAQUE,
    )
    try {
      manager.addView(scroll, params)
      view = scroll
      key = next
    } catch (_: RuntimeException) {
      view = null
    }
  }

  private fun LinearLayout.addText(value: String, sizeSp: Float) {
    addView(TextView(service).apply {
      text = value
      textSize = sizeSp
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      setPadding(0, dp(12), 0, dp(12))
    })
  }

  /**
   * Converts dp to pixels; at density 2.5, dp(24) is 60.
   */
  private fun dp(value: Int) = (value * service.resources.displayMetrics.density).toInt()

  fun clear() {
    view?.let {
      try {
        manager.removeViewImmediate(it)
      } catch (_: RuntimeException) {
      }
    }
    view = null
    key = ""
  }
}
