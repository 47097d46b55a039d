package com.melbelio.app;

final class AppBackNavigation {
  interface History {
    void goBack();
  }

  private AppBackNavigation() {}

  /**
   * Back goes through web history; with no WebView (a null history) it does nothing.
   */
  static void handle(History history) {
    if (history != null) history.goBack();
  }
}
