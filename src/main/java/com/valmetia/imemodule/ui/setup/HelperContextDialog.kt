package com.valmetia.imemodule.ui.setup

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.valmetia.imemodule.R
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.auth.InstallationIdentity
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.expert.KnowledgeGenerationClient
import com.valmetia.imemodule.expert.KnowledgeGenerationTasks
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.showLargeRoundedSheet
import com.valmetia.imemodule.ui.main.text

/**
 * Asks for the background an expert that requires context works from, and starts generating that
 * expert's knowledge base from it. Once the service accepts, the next selected expert still
 * lacking context is asked for in turn.
 */
class HelperContextDialog(private val activity: AppCompatActivity) {
    private val client by lazy { knowledgeGenerationClient(activity) }

    fun show(expert: CommunicationExpert, store: ExpertSelectionStore) {
        val context = activity
        val dialog = BottomSheetDialog(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(20), context.dp(20), context.dp(20), context.dp(24))
        }
        root.addView(context.text("补充${expert.name}的资料", 19, weight = 700, lineHeight = 26))
        root.addView(context.text(expert.description.ifBlank { "写下你的业务、产品或沟通对象，帮手会据此整理知识库。" }, 13, R.color.zb_muted, lineHeight = 19),
            params(context, 8))
        val input = EditText(context).apply {
            hint = "例如：我们卖什么、常见问题、价格和售后规则"
            gravity = Gravity.TOP or Gravity.START
            minLines = 5
            textSize = 15f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = context.rounded(R.color.zb_surface, 12)
            setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
        }
        root.addView(input, params(context, 16))
        val publicInfo = CheckBox(context).apply { text = "允许参考公开资料"; isChecked = true }
        root.addView(publicInfo, params(context, 8))
        val submit = MaterialButton(context).apply {
            text = "生成知识库"
            isAllCaps = false
            insetTop = 0
            insetBottom = 0
            cornerRadius = context.dp(12)
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(context.color(R.color.zb_blue))
        }
        submit.setOnClickListener {
            val query = input.text.toString().trim()
            if (query.isEmpty()) {
                Toast.makeText(context, "请先填写资料", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            submit.isEnabled = false
            KnowledgeGenerationTasks.start(context, client, expert, query, publicInfo.isChecked, onAccepted = {
                dialog.dismiss()
                Toast.makeText(context, "知识库生成中，可在知识库查看", Toast.LENGTH_SHORT).show()
                store.nextContextExpert()?.let { show(it, store) }
            }, onError = { message ->
                submit.isEnabled = true
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            })
        }
        root.addView(submit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(48)).apply { topMargin = context.dp(16) })
        dialog.setContentView(root)
        dialog.showLargeRoundedSheet()
    }

    private fun params(context: AppCompatActivity, top: Int) =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(top) }
}

/** The knowledge service as the setup flow addresses it, signed in as the current user. */
internal fun knowledgeGenerationClient(context: Context): KnowledgeGenerationClient {
    val sessionStore = AuthSessionStore(context)
    return KnowledgeGenerationClient(
        getBaseUrl = { "https://knowledge.example" },
        getConversationId = { "" },
        getUserName = { sessionStore.load()?.userName.orEmpty().ifBlank { InstallationIdentity.userName(context) } },
        getVoiceBaseUrl = { "https://voice.example" },
        getAccessToken = { sessionStore.load()?.token },
    )
}
