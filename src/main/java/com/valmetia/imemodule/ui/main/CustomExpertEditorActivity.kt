package com.valmetia.imemodule.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import com.valmetia.imemodule.R
import com.valmetia.imemodule.expert.CustomExpertAvatar
import kotlinx.coroutines.launch

/**
 * Creates or edits a custom expert: avatar, name, introduction and persona. The result is OK
 * with "was_edit" after a save, or with "deleted_expert_id" after a delete.
 */
class CustomExpertEditorActivity : AppCompatActivity() {
    private val model: CustomExpertEditorModel by viewModels()
    private lateinit var avatar: ImageView
    private lateinit var nameField: EditText
    private lateinit var descriptionField: EditText
    private lateinit var personaField: EditText
    private lateinit var errorText: TextView
    private lateinit var saveButton: MaterialButton
    private var deleteButton: MaterialButton? = null
    private var filled = false
    private var shownAvatarRevision = -1
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(model::pickAvatar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(32))
        }
        content.addView(text(if (model.editing) "编辑我的帮手" else "创建我的帮手", 21, weight = 700, lineHeight = 28))
        avatar = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rounded(R.color.zb_surface, 48)
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
            }
            clipToOutline = true
            contentDescription = "更换头像"
            setOnClickListener { pickImage.launch("image/*") }
        }
        content.addView(avatar, LinearLayout.LayoutParams(dp(96), dp(96)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(20)
        })
        nameField = field("助手名称", singleLine = true) { model.name = it }
        descriptionField = field("助手简介", singleLine = false) { model.description = it }
        personaField = field("助手人设：说话方式、擅长什么、回复规则", singleLine = false) { model.persona = it }.apply { minLines = 6 }
        content.addView(label("名称"), top(20))
        content.addView(nameField, top(8))
        content.addView(label("简介"), top(16))
        content.addView(descriptionField, top(8))
        content.addView(label("人设"), top(16))
        content.addView(personaField, top(8))
        errorText = text("", 13, R.color.zb_muted, lineHeight = 19).apply { setTextColor(Color.rgb(217, 48, 37)); visibility = View.GONE }
        content.addView(errorText, top(12))
        saveButton = button("保存", filled = true) { model.save() }
        content.addView(saveButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(20) })
        if (model.editing) {
            deleteButton = button("删除助手", filled = false) { model.delete() }
            content.addView(deleteButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(12) })
        }
        setContentView(NestedScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(content)
        })
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { model.status.collect(::render) }
        }
    }

    private fun render(status: CustomExpertEditorStatus) {
        if (status.initialized && !filled) {
            // Filled once from the model, which already holds restored or stored values.
            filled = true
            nameField.setText(model.name)
            descriptionField.setText(model.description)
            personaField.setText(model.persona)
        }
        if (status.avatarRevision != shownAvatarRevision) {
            shownAvatarRevision = status.avatarRevision
            CustomExpertAvatar.load(avatar, model.avatarFile, R.drawable.expert_custom_background)
        }
        saveButton.isEnabled = status.initialized && !status.busy
        deleteButton?.isEnabled = status.initialized && !status.busy
        errorText.text = status.error.orEmpty()
        errorText.visibility = if (status.error == null) View.GONE else View.VISIBLE
        when {
            status.deleted -> {
                setResult(RESULT_OK, Intent().putExtra("deleted_expert_id", model.id))
                finish()
            }
            status.savedId != null -> {
                if (status.unselected) Toast.makeText(this, "键盘最多显示3个帮手，新帮手未加入键盘", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK, Intent().putExtra("was_edit", model.editing))
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Leaving without saving drops the draft avatar.
        if (isFinishing && model.status.value.savedId == null) model.discard()
        super.onDestroy()
    }

    private fun field(hint: String, singleLine: Boolean, onChange: (String) -> Unit) = EditText(this).apply {
        this.hint = hint
        textSize = 15f
        gravity = Gravity.TOP or Gravity.START
        inputType = if (singleLine) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        background = rounded(R.color.zb_surface, 12)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { if (filled) onChange(s?.toString().orEmpty()) }
        })
    }

    private fun label(value: String) = text(value, 14, R.color.zb_body, 600, 20)

    private fun button(label: String, filled: Boolean, onClick: () -> Unit) = MaterialButton(this).apply {
        text = label
        isAllCaps = false
        insetTop = 0
        insetBottom = 0
        cornerRadius = dp(12)
        setTextColor(if (filled) Color.WHITE else color(R.color.zb_body))
        backgroundTintList = android.content.res.ColorStateList.valueOf(if (filled) color(R.color.zb_blue) else Color.WHITE)
        if (!filled) {
            strokeColor = android.content.res.ColorStateList.valueOf(color(R.color.zb_line))
            strokeWidth = dp(1)
        }
        setOnClickListener { onClick() }
    }

    private fun top(value: Int) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(value) }

    companion object {
        /** [ids] is the keyboard selection the new expert joins; [editId] opens that expert for editing. */
        fun intent(context: Context, ids: List<String>, editId: String? = null): Intent =
            Intent(context, CustomExpertEditorActivity::class.java)
                .putStringArrayListExtra("keyboard_selection", ArrayList(ids))
                .apply { editId?.let { putExtra("edit_expert_id", it) } }
    }
}
