/*
 * Stand-in for androidx.emoji2.widget.EmojiTextView (artifact androidx.emoji2:emoji2-views, which
 * is not served at any version). A TextView that routes its filters and transformation method
 * through emoji2-views-helper's EmojiTextViewHelper, as the library's view does.
 */
package androidx.emoji2.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

public class EmojiTextView extends TextView {
    private EmojiTextViewHelper emojiTextViewHelper;

    public EmojiTextView(Context context) {
        this(context, null);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getEmojiTextViewHelper().updateTransformationMethod();
        super.setFilters(getEmojiTextViewHelper().getFilters(getFilters()));
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        super.setFilters(getEmojiTextViewHelper().getFilters(filters));
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        getEmojiTextViewHelper().setAllCaps(allCaps);
    }

    private EmojiTextViewHelper getEmojiTextViewHelper() {
        // The super constructor may call the overrides above before this field is assigned.
        if (emojiTextViewHelper == null) {
            // false: EmojiCompat may still be loading (it is set up in the background at start).
            emojiTextViewHelper = new EmojiTextViewHelper(this, false);
        }
        return emojiTextViewHelper;
    }
}
