package com.melbelio.app;

final class KeyboardInsetsPolicy {
  static final int EDGE_TO_EDGE_ENFORCED_SDK = 35;

  private KeyboardInsetsPolicy() {}

  /**
   * Below 35 the window resizes for the keyboard; from 35 it does not.
   */
  static boolean windowResizesForKeyboard(int sdkInt) {
    return sdkInt < EDGE_TO_EDGE_ENFORCED_SDK;
  }

  // Zero while the IME is visible, otherwise the non-negative system bottom inset.
  static int forwardedBottomInset(boolean imeVisible, int navigationBottomInset) {
    return imeVisible ? 0 : Math.max(0, navigationBottomInset);
  }
}
