/*
 * Wraps a NativeChatEditText as a Runnable so scheduleKeyboardRestart can run and post it; each
 * run refocuses the view or shows its keyboard.
 */
package com.zenvivex.yourbox.modules.ui.textinput;

public final class FocusKeyboardTask implements Runnable {

  public final NativeChatTextInputManager.NativeChatEditText editText;

  public FocusKeyboardTask(NativeChatTextInputManager.NativeChatEditText editText) {
    this.editText = editText;
  }

  @Override
  public void run() {
    NativeChatTextInputManager.NativeChatEditText.focusAndShowKeyboard(editText);
  }
}
