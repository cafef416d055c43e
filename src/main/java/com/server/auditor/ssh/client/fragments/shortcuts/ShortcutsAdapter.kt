/*
 * Shows keyboard shortcut commands as a RecyclerView list split into groups by divider entries,
 * drawing commands as styled KeyTextView keys and dividers as inflated divider views. The list
 * starts empty and is filled only by refreshItems, which rebuilds it from the KeyboardCommands
 * groups. getItemViewType tells each position's kind from a sentinel string, and
 * onCreateViewHolder and onBindViewHolder both rely on that. Taps and long presses go to the
 * constructor callbacks; pro-only commands are dimmed and their taps go to onProItemClick while
 * pro mode is inactive.
 */
package com.server.auditor.ssh.client.fragments.shortcuts

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardCommands

class ShortcutsAdapter(
    private val onItemClick: (String) -> Unit,
    private val onItemLongClick: (View, String) -> Unit,
    private val onProItemClick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Command strings in display order, with DIVIDER_ITEM entries between groups; a command equal
     * to that string would be treated as a divider.
     */
    private val items = ArrayList<String>()

    companion object {
        // View type codes returned by getItemViewType and checked again when creating and binding
        // holders.
        private const val ITEM_SHORTCUT = 1
        private const val DIVIDER_SHORTCUT = -1
        private const val DIVIDER_ITEM = "divider_shortcut"
    }

    fun refreshItems() {
        items.clear()

        items.addAll(KeyboardCommands.firstShortcuts)
        items.add(DIVIDER_ITEM)
        items.addAll(KeyboardCommands.secondShortcuts)
        items.add(DIVIDER_ITEM)
        items.addAll(KeyboardCommands.thirdShortcuts)
        items.add(DIVIDER_ITEM)
        items.addAll(KeyboardCommands.fourthShortcuts)
        items.add(DIVIDER_ITEM)
        items.addAll(KeyboardCommands.fifthShortcuts)
        items.add(DIVIDER_ITEM)
        items.addAll(KeyboardCommands.sixthShortcuts)
        items.add(DIVIDER_ITEM)
        items.addAll(KeyboardCommands.seventhShortcuts)
        items.add(DIVIDER_ITEM)
        items.addAll(KeyboardCommands.eighthShortcuts)
        val preferences = AppPreferences.getInstance()
        // The extra group and its leading divider appear only when this preference is on, so the
        // item count depends on it at refresh time.
        if (preferences.isExtraShortcutsEnabled()) {
            items.add(DIVIDER_ITEM)
            items.addAll(KeyboardCommands.extraShortcuts)
        }

        // Drop consecutive duplicates, e.g. two dividers around an empty group
        var i = 1
        // When an item is removed, i does not advance, so the new item at i is compared with the
        // same predecessor and a run of any length shrinks to one entry. For example, [a, div,
        // div, div, b] becomes [a, div, b]. Repeated adjacent commands are merged too, but a
        // divider at the very start or end stays.
        while (i < items.size) {
            if (items[i] == items[i - 1]) {
                items.removeAt(i)
            } else {
                i++
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] == DIVIDER_ITEM) {
            DIVIDER_SHORTCUT
        } else {
            ITEM_SHORTCUT
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Divider rows get nothing at bind time.
        if (getItemViewType(position) == ITEM_SHORTCUT) {
            val textView = holder.itemView as KeyTextView
            val command = items[position]
            // Styling and listeners are set on every bind because recycled views keep whatever
            // state the previous position left.
            KeyStyler.applyTheme("Non Terminal Light", textView)
            KeyStyler.bindKey("Non Terminal Light", textView, command, position)
            // Both branches set alpha and both listeners, so a view reused from the other branch
            // shows no stale dimming or click target. Long presses reach onItemLongClick even for
            // locked commands.
            if (!AppPreferences.getInstance().isProModeActive() && KeyboardCommands.proShortcuts.contains(command)) {
                textView.alpha = 0.25F
                textView.setOnClickListener {
                    onProItemClick(command)
                }
                textView.setOnLongClickListener {
                    onItemLongClick(it, command)
                    // Returning true consumes the long press, so no normal click follows it.
                    true
                }
            } else {
                textView.alpha = 1F
                textView.setOnClickListener {
                    onItemClick(command)
                }
                textView.setOnLongClickListener {
                    onItemLongClick(it, command)
                    true
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val resources = parent.context.resources
        val view: View = if (viewType == ITEM_SHORTCUT) {
            val textView = KeyTextView(parent.context)
            // getDimension gives pixels as a float, which toInt truncates.
            val height = resources.getDimension(R.dimen.key_text_view_height).toInt()
            textView.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            textView.gravity = Gravity.CENTER
            textView.setPadding(0, 0, 0, 0)
            textView.maxLines = 1
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
            textView.setState(KeyTextView.KeyViewState.Initial)
            textView
        } else {
            // attachToRoot is false because RecyclerView attaches the view itself; its layout
            // params are then replaced with full width and the divider height.
            LayoutInflater.from(parent.context).inflate(R.layout.divider, parent, false).apply {
                val height = resources.getDimensionPixelOffset(R.dimen.divider_view_height)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }
        }
        return ShortcutViewHolder(view)
    }
}
