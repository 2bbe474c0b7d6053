/*
 * Builds an expert-picking screen entirely in code and saves the user's choice. An
 * ExpertPickerView reports each change through a callback that updates selectedIds and enables the
 * save button only for a non-empty list. Before the custom-expert editor is launched, the picker's
 * state is copied into pickerDraft, which outlives the view and goes into the saved instance
 * state, so the selection survives view and fragment recreation. Saving writes to
 * ExpertSelectionStore, then opens a context dialog for the expert the store returns or navigates
 * back.
 */
package com.valmetia.imemodule.ui.main

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.valmetia.imemodule.R
import com.valmetia.imemodule.expert.ExpertPickerView
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.ui.setup.HelperContextDialog

class ExpertSelectionFragment : Fragment() {
    private lateinit var store: ExpertSelectionStore
    private var selectedIds: List<String> = emptyList()
    private lateinit var saveButton: MaterialButton
    private var picker: ExpertPickerView? = null
    /**
     * Picker state kept while no view exists; its "selected" list takes precedence over the stored
     * selection when the view is rebuilt.
     */
    private var pickerDraft: Bundle? = null
    /**
     * Set by any OK result from the editor, so that a view rebuilt later reloads the custom expert
     * list.
     */
    private var customCreated = false
    // Handles the editor result: a deleted expert is dropped from the selection, an edit only
    // refreshes the custom list, anything else reloads the stored selection.
    private val addCustom = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        customCreated = true
        val deletedId = result.data?.getStringExtra("deleted_expert_id")
        if (deletedId != null) {
            selectedIds = selectedIds.filterNot { it == deletedId }
            (picker?.pickerState() ?: pickerDraft ?: Bundle()).also { it.putStringArrayList("selected", ArrayList(selectedIds)); pickerDraft = it }
            picker?.restorePickerState(pickerDraft)
            picker?.refreshCustomExperts(showCustom = false)
        } else if (result.data?.getBooleanExtra("was_edit", false) == true) {
            picker?.refreshCustomExperts(showCustom = false)
        } else {
            selectedIds = store.selectedIds()
            (picker?.pickerState() ?: pickerDraft ?: Bundle()).also { it.putStringArrayList("selected", ArrayList(selectedIds)); pickerDraft = it }
            picker?.restoreSavedSelection()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        store = ExpertSelectionStore(context)
        // A bundle from saved instance state wins over the in-memory draft; the draft alone covers
        // a view rebuilt without recreating the fragment.
        pickerDraft = savedInstanceState?.getBundle("pickerDraft") ?: pickerDraft
        // Without a "selected" list in the draft, the persisted selection is used.
        selectedIds = pickerDraft?.getStringArrayList("selected") ?: store.selectedIds()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.TRANSPARENT) }
        root.addView(TextView(context).apply {
            text = "选择沟通帮手"; textSize = 28f; setTextColor(Color.BLACK); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; includeFontPadding = false
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 56)))
        picker = ExpertPickerView(context, selectedIds, {
            selectedIds = it
            // The lateinit check keeps the callback from touching saveButton before it is assigned
            // further down.
            if (::saveButton.isInitialized) saveButton.isEnabled = it.isNotEmpty()
        }, showHistory = {
            HelperContextDialog(requireActivity() as AppCompatActivity).show(it, store)
        }, showCustomExperts = true, addCustom = {
            picker?.let { pickerDraft = it.pickerState() } ?: run { pickerDraft = null }
            addCustom.launch(CustomExpertEditorActivity.intent(requireContext(), selectedIds))
        }, editCustom = {
            picker?.let { pickerDraft = it.pickerState() } ?: run { pickerDraft = null }
            addCustom.launch(CustomExpertEditorActivity.intent(requireContext(), selectedIds, it))
        })
        picker?.restorePickerState(pickerDraft)
        // An editor result may have changed the custom experts while the view was gone, so the
        // list is reloaded after the draft is restored.
        if (customCreated) picker?.refreshCustomExperts()
        picker?.setBackgroundColor(Color.TRANSPARENT)
        // Zero height with weight 1 lets the picker fill the space between the title and the save
        // bar.
        root.addView(picker, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        saveButton = MaterialButton(context).apply {
            text = "保存"
            textSize = 16f
            insetTop = 0
            insetBottom = 0
            minHeight = dp(context, 48)
            isAllCaps = false
            elevation = 0f
            stateListAnimator = null
            setTextColor(color(context, android.R.color.white))
            setBackgroundColor(color(context, R.color.zb_blue))
            cornerRadius = dp(context, 12)
            // For example, with nothing stored and no draft, the button starts disabled until the
            // picker reports at least one id.
            isEnabled = selectedIds.isNotEmpty()
            setOnClickListener {
                store.saveSelected(selectedIds)
                val first = store.nextContextExpert()
                // When the store returns an expert, the dialog opens for it and this screen stays;
                // when it returns null, the screen closes.
                if (first != null) HelperContextDialog(requireActivity() as AppCompatActivity).show(first, store)
                else findNavController().navigateUp()
            }
        }
        root.addView(
            FrameLayout(context).apply {
                setBackgroundColor(Color.WHITE)
                setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 16))
                addView(saveButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Prefers the live picker state; after onDestroyView the picker is null, so the draft
        // captured there is written instead.
        outState.putBundle("pickerDraft", picker?.pickerState() ?: pickerDraft)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // The snapshot is taken before the reference is dropped so that the next onCreateView can
        // restore it; with picker null, editor results only update selectedIds and the draft.
        pickerDraft = picker?.pickerState() ?: pickerDraft
        picker = null
        super.onDestroyView()
    }
}
