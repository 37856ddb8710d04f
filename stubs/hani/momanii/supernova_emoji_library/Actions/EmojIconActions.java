/*
 * Stand-in for the SuperNova emoji library (not served). The emoji button switches the text field
 * between the system keyboard, which has emoji of its own, and a hidden keyboard; its icon shows
 * the keyboard it will switch to.
 */
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {
    private final Context context;
    private final EmojiconEditText editText;
    private final ImageView button;
    private int keyboardIcon;
    private int smileyIcon;
    private boolean keyboardShown;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView button) {
        this.context = context;
        this.editText = editText;
        this.button = button;
    }

    public void setIconsIds(int keyboardIcon, int smileyIcon) {
        this.keyboardIcon = keyboardIcon;
        this.smileyIcon = smileyIcon;
        button.setImageResource(smileyIcon);
    }

    public void ShowEmojIcon() {
        button.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboardShown = !keyboardShown;
            if (keyboardShown) {
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            button.setImageResource(keyboardShown ? smileyIcon : keyboardIcon);
        });
    }
}
