package com.valmetia.imemodule.ui.main

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.valmetia.imemodule.R
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.expert.KnowledgeBaseStore
import com.valmetia.imemodule.expert.KnowledgeGenerationTasks
import com.valmetia.imemodule.ui.setup.knowledgeGenerationClient

/**
 * Without a "knowledgeBaseId" argument: pick one expert, give the source text and have the
 * knowledge service build the knowledge base; once accepted, its detail opens and fills in when
 * generation ends. With one: edit that entry's title, content and experts.
 */
class KnowledgeBaseEditFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        CommunicationExpertRepository.initialize(context)
        val store = KnowledgeBaseStore(context)
        val existing = store.get(arguments?.getString("knowledgeBaseId"))
        // The selected experts come first; any other known expert can be linked too.
        val experts = (ExpertSelectionStore(context).selectedExperts() + CommunicationExpertRepository.experts).distinctBy { it.id }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(32))
        }
        val title = input(if (existing == null) "" else existing.title, "知识库标题", lines = 1)
        val body = input(existing?.content.orEmpty(),
            if (existing == null) "粘贴产品介绍、常见问题、价格或售后规则等资料" else "知识内容", lines = 10)
        if (existing != null) {
            content.addView(context.text("标题", 14, R.color.zb_body, 600, 20))
            content.addView(title, params(8))
        }
        content.addView(context.text(if (existing == null) "资料文本" else "内容", 14, R.color.zb_body, 600, 20), params(if (existing == null) 0 else 16))
        content.addView(body, params(8))
        content.addView(context.text(if (existing == null) "由哪位帮手使用" else "应用沟通帮手", 14, R.color.zb_body, 600, 20), params(20))
        val choices = experts.map { expert ->
            val choice: CompoundButton = if (existing == null) RadioButton(context) else CheckBox(context)
            choice.apply {
                text = expert.name
                tag = expert
                isChecked = existing?.expertIds?.contains(expert.id) == true
            }
        }
        choices.forEach { choice ->
            // Creating links one expert, so picking one clears the others.
            if (existing == null) choice.setOnCheckedChangeListener { button, checked ->
                if (checked) choices.filter { it !== button }.forEach { it.isChecked = false }
            }
            content.addView(choice, params(4))
        }
        if (experts.isEmpty()) content.addView(context.text("暂无可用帮手，请先选择沟通帮手", 13, R.color.zb_muted), params(4))
        val submit = MaterialButton(context).apply {
            text = if (existing == null) "生成知识库" else "保存"
            isAllCaps = false
            insetTop = 0
            insetBottom = 0
            cornerRadius = context.dp(12)
            setTextColor(Color.WHITE)
            setBackgroundColor(context.color(R.color.zb_blue))
        }
        submit.setOnClickListener {
            val chosen = choices.filter { it.isChecked }.map { it.tag as CommunicationExpert }
            if (existing != null) {
                if (title.text.isBlank()) return@setOnClickListener toast("请填写标题")
                store.save(existing.copy(title = title.text.toString().trim(), content = body.text.toString().trim(),
                    expertIds = chosen.map { it.id }, contentSource = "manual"))
                findNavController().popBackStack()
                return@setOnClickListener
            }
            val expert = chosen.firstOrNull() ?: return@setOnClickListener toast("请选择一位帮手")
            val query = body.text.toString().trim()
            if (query.isEmpty()) return@setOnClickListener toast("请先填写资料文本")
            submit.isEnabled = false
            KnowledgeGenerationTasks.start(context, knowledgeGenerationClient(context), expert, query, false, onAccepted = {
                // The accepted placeholder is the one entry linked to this expert.
                val created = KnowledgeBaseStore(context).all().firstOrNull { expert.id in it.expertIds }
                if (view == null || created == null) return@start
                findNavController().navigate(
                    R.id.action_knowledgeBaseEditFragment_to_knowledgeBaseDetailFragment,
                    Bundle().apply { putString("knowledgeBaseId", created.id) },
                    NavOptions.Builder().setPopUpTo(R.id.knowledgeBaseEditFragment, true).build(),
                )
            }, onError = { message ->
                submit.isEnabled = true
                if (view != null) toast(message)
            })
        }
        content.addView(submit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(48)).apply { topMargin = context.dp(24) })
        return NestedScrollView(context).apply {
            isFillViewport = true
            setBackgroundColor(context.color(android.R.color.white))
            addView(content)
        }
    }

    private fun input(value: String, hint: String, lines: Int) = EditText(requireContext()).apply {
        setText(value)
        this.hint = hint
        textSize = 15f
        gravity = Gravity.TOP or Gravity.START
        inputType = if (lines == 1) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = lines
        background = context.rounded(R.color.zb_surface, 12)
        setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
    }

    private fun toast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    private fun params(top: Int) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = requireContext().dp(top)
    }
}
