/*
 * Provides a React Native text input whose enter key can submit instead of inserting a newline.
 * The manager creates single-line NativeChatEditText views and passes the submitLabel,
 * submitOnEnter and keepFocusOnSubmit props to them. When submitOnEnter is set,
 * onCreateInputConnection changes the editor info to a send action. It also wraps the input
 * connection so that a committed newline, an editor action or an enter key press all reach submit.
 * With keepFocusOnSubmit, submit keeps the field focused and schedules FocusKeyboardTask to reopen
 * the keyboard, and awaitingWindowFocus holds off showing it until the window has focus.
 */
package com.zenvivex.yourbox.modules.ui.textinput;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.react.views.textinput.ReactTextInputManager;

public class NativeChatTextInputManager extends ReactTextInputManager {

  private static final String REACT_CLASS = "NativeChatTextInput";
  /**
   * Custom action id placed in EditorInfo.actionId; performEditorAction treats it as a submit
   * alongside the standard submit-like actions.
   */
  private static final int SUBMIT_ACTION_ID = 0x716;

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @ReactProp(name = "submitLabel")
  public void setSubmitLabel(NativeChatEditText view, String value) {
    view.setSubmitLabel(value);
  }

  @ReactProp(name = "submitOnEnter", defaultBoolean = false)
  public void setSubmitOnEnter(NativeChatEditText view, boolean value) {
    view.setSubmitOnEnter(value);
  }

  @ReactProp(name = "keepFocusOnSubmit", defaultBoolean = false)
  public void setKeepFocusOnSubmit(NativeChatEditText view, boolean value) {
    view.setKeepFocusOnSubmit(value);
  }

  @NonNull
  @Override
  public NativeChatEditText createViewInstance(@NonNull ThemedReactContext context) {
    NativeChatEditText editText = new NativeChatEditText(context);
    // Clears only the multi-line flag so the field starts single-line; other input type flags from
    // the base class are kept.
    editText.setInputType(editText.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    editText.setReturnKeyType("done");
    return editText;
  }

  public static final class NativeChatEditText extends ReactEditText {

    /**
     * Read by the wrapped connection on every callback, so turning it off stops interception at
     * once, while the editor info only changes after an input restart.
     */
    public boolean submitOnEnter;
    public boolean keepFocusOnSubmit;
    /**
     * Set by requestFocusFromJS when focus is requested while the window lacks focus; clearFocus
     * and detach reset it so no late keyboard show happens.
     */
    public boolean awaitingWindowFocus;
    /**
     * Default label for the IME action button; setSubmitLabel falls back to this same string for
     * null or empty input.
     */
    public String submitLabel = "发送";
    /**
     * Shows the keyboard only if a show is still pending and the view has both window and input
     * focus; clearing the flag first makes a second posted run do nothing.
     */
    public final Runnable showKeyboardRunnable = () -> {
      if (awaitingWindowFocus && hasWindowFocus() && isFocused()) {
        awaitingWindowFocus = false;
        showSoftKeyboard();
      }
    };

    public NativeChatEditText(ThemedReactContext context) {
      super(context);
    }

    public void setKeepFocusOnSubmit(boolean value) {
      keepFocusOnSubmit = value;
    }

    public void setSubmitLabel(String value) {
      // Null and empty both map to the default, so either one, when the default is already set,
      // returns early without restarting the IME.
      String normalized = value == null || value.isEmpty() ? "发送" : value;
      if (normalized.equals(submitLabel)) {
        return;
      }
      submitLabel = normalized;
      // The action label is only read when an input connection is created, so the IME must restart
      // to show it; an unfocused view picks it up on its next focus.
      restartInputMethod();
    }

    public void setSubmitOnEnter(boolean value) {
      if (submitOnEnter == value) {
        return;
      }
      submitOnEnter = value;
      // Restarting input makes the IME call onCreateInputConnection again, which adds or drops the
      // send action.
      if (isFocused()) {
        InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.restartInput(this);
        }
      }
    }

    @Override
    public void clearFocus() {
      awaitingWindowFocus = false;
      removeCallbacks(showKeyboardRunnable);
      super.clearFocus();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
      InputConnection baseConnection = super.onCreateInputConnection(outAttrs);
      // With submitOnEnter off, the base connection and editor info are returned unchanged.
      if (!submitOnEnter || baseConnection == null) {
        return baseConnection;
      }

      // Without the multi-line flag the IME shows an action key rather than a newline key.
      outAttrs.inputType &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
      // Replace the action with "send" and allow the IME to show an enter action.
      outAttrs.imeOptions =
          (outAttrs.imeOptions & ~(EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION))
              | EditorInfo.IME_ACTION_SEND;
      outAttrs.actionLabel = submitLabel;
      outAttrs.actionId = SUBMIT_ACTION_ID;

      return new InputConnectionWrapper(baseConnection, false) {
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
          // A newline committed as text submits, but while a composing span is active the text
          // passes through so composition is not cut short.
          if (isSubmitOnEnter(NativeChatEditText.this) && isNewlineText(text) && !isComposingText(NativeChatEditText.this)) {
            submitFromView(NativeChatEditText.this);
            return true;
          }
          return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean performEditorAction(int actionCode) {
          // Accepts the custom id or any submit-like standard action, so an IME reporting DONE or
          // GO instead of SEND still submits.
          if (isSubmitOnEnter(NativeChatEditText.this) && (actionCode == SUBMIT_ACTION_ID || isSubmitAction(actionCode))) {
            submitFromView(NativeChatEditText.this);
            return true;
          }
          return super.performEditorAction(actionCode);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
          // Both down and up enter events are consumed so no newline reaches the base connection;
          // only a non-composing down event submits, giving one submit per press.
          if (isSubmitOnEnter(NativeChatEditText.this) && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !isComposingText(NativeChatEditText.this)) {
              submitFromView(NativeChatEditText.this);
            }
            return true;
          }
          return super.sendKeyEvent(event);
        }
      };
    }

    public final void submit() {
      // Disabling blur-on-submit and briefly clearing the multi-line flag make onEditorAction send
      // without dropping focus; finally restores the original input type even if the action
      // throws.
      if (keepFocusOnSubmit) {
        setSubmitBehavior("submit");
        int previousInputType = getInputType();
        setRawInputType(previousInputType & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        try {
          onEditorAction(EditorInfo.IME_ACTION_SEND);
        } finally {
          setRawInputType(previousInputType);
        }
        // The keyboard may close during the editor action, so it is brought back afterwards.
        scheduleKeyboardRestart();
        return;
      }
      setSubmitBehavior("blurAndSubmit");
      onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    public final boolean isComposing() {
      Editable text = getText();
      // The composing span counts only when both ends are non-negative; with no span both lookups
      // return -1.
      return BaseInputConnection.getComposingSpanStart(text) >= 0
          && BaseInputConnection.getComposingSpanEnd(text) >= 0;
    }

    public final void scheduleKeyboardRestart() {
      // Runs the same task three times: now, after the current message queue, and after 50 ms, so
      // whichever run follows the keyboard hiding can show it again.
      Runnable restartTask = new FocusKeyboardTask(this);
      restartTask.run();
      post(restartTask);
      postDelayed(restartTask, 50);
    }

    public final void restartInputMethod() {
      if (!isFocused()) {
        return;
      }

      InputMethodManager imm =
          (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.restartInput(this);
      }
    }

    @Override
    public void onDetachedFromWindow() {
      awaitingWindowFocus = false;
      removeCallbacks(showKeyboardRunnable);
      super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Posting lets the focus change settle before showKeyboardRunnable checks focus again.
      if (hasFocus && awaitingWindowFocus) {
        post(showKeyboardRunnable);
      }
    }

    @Override
    public void requestFocusFromJS() {
      // Records whether the window lacks focus at request time; if so, the keyboard waits for
      // onWindowFocusChanged.
      awaitingWindowFocus = !hasWindowFocus();
      super.requestFocusFromJS();
    }

    public static void focusAndShowKeyboard(NativeChatEditText view) {
      // Does nothing unless keepFocusOnSubmit is set, so already scheduled tasks become no-ops
      // once the prop is turned off.
      if (!view.keepFocusOnSubmit) {
        return;
      }

      // An unfocused view goes through requestFocusFromJS, which handles a missing window focus; a
      // focused one only needs the keyboard shown.
      if (!view.isFocused()) {
        view.requestFocusFromJS();
      } else {
        view.showSoftKeyboard();
      }
    }

    public static boolean isSubmitOnEnter(NativeChatEditText view) {
      return view.submitOnEnter;
    }

    public static boolean isSubmitAction(int actionCode) {
      // Masks off flag bits so only the action part is compared; SEND combined with a flag still
      // matches.
      int action = actionCode & EditorInfo.IME_MASK_ACTION;
      return action == EditorInfo.IME_ACTION_DONE
          || action == EditorInfo.IME_ACTION_GO
          || action == EditorInfo.IME_ACTION_NEXT
          || action == EditorInfo.IME_ACTION_PREVIOUS
          || action == EditorInfo.IME_ACTION_SEARCH
          || action == EditorInfo.IME_ACTION_SEND;
    }

    public static void submitFromView(NativeChatEditText view) {
      view.submit();
    }

    public static boolean isNewlineText(CharSequence text) {
      // True only for exactly one newline character; longer text containing a newline is committed
      // normally.
      return text != null && "\n".contentEquals(text);
    }

    public static boolean isComposingText(NativeChatEditText view) {
      return view.isComposing();
    }
  }
}
