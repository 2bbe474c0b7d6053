/*
 * Lists release notes newest first as validated entries; each Entry checks its own limits on
 * construction, so a bad entry stops VersionHistory from initializing.
 */
package com.valmetia.imemodule.update

object VersionHistory {
    data class Entry(
        val version: String,
        val date: String,
        val changes: List<String>,
    ) {
        init {
            // Each entry needs one to five changes; zero or six or more throws
            // IllegalArgumentException, while the 0.0.2 entry's four passes.
            require(changes.size in 1..5)
            // Length counts UTF-16 chars, so each Chinese character counts as one; a 21-character
            // line, or one made only of spaces, fails.
            require(changes.all { it.isNotBlank() && it.length <= 20 })
        }
    }

    /**
     * Every Entry is built when the object is first accessed, so one failing require makes that
     * access throw.
     */
    val entries: List<Entry> = listOf(
        Entry(
            version = "0.0.5",
            date = "2026.09.23 · 更新",
            changes = listOf(
                "话术区域随内容展开，长内容可滚动",
                "修复录音与生成时头像显示异常",
                "优化版本更新页，更新日志更清晰",
                "优化图像理解模式选项与说明",
                "完善手写与滑动输入体验",
            ),
        ),
        Entry(
            version = "0.0.4",
            date = "2026.09.18 · 更新",
            changes = listOf(
                "焕新助手选择页，浏览更清晰",
                "支持长按指令，修改话术更方便",
                "支持替换与移除，助手选择更灵活",
                "助手管理前置，设置更顺手",
                "优化动画与提醒，使用更舒适",
            ),
        ),
        Entry(
            version = "0.0.3",
            date = "2026.09.17 · 更新",
            changes = listOf(
                "支持停止与修改，生成更可控",
                "优化时间与引用，回复更准确",
                "完善助手管理，编辑删除更便捷",
                "新增检查更新，升级更方便",
                "优化生成速度与界面，体验更顺畅",
            ),
        ),
        Entry(
            version = "0.0.2",
            date = "2026.09.16 · 更新",
            changes = listOf(
                "预热请求配置，减少生成等待",
                "默认图像理解，更好理解聊天",
                "完善检查更新，升级更方便",
                "优化输入体验，打字更顺畅",
            ),
        ),
        Entry(
            version = "0.0.1",
            date = "2026.09.14 · 上线",
            changes = listOf(
                "支持语音转文字，输入更轻松",
                "识别聊天截图，提供三条参考回复",
                "内置与自定义助手，适配多种场景",
                "支持游客使用，免登录体验助手",
                "支持快捷粘贴与高度调整，输入更顺手",
            ),
        ),
    )
}
