/**
 * Does nothing for the first six calls; from the seventh on it closes the menu and opens the main
 * screen when the stored indLanguage is 0 or less, and the language screen otherwise.
 */
public final class LanguageCheckTask extends MenuScreen {


    public static int callCount;

    public final void checkLanguage() {
        if (callCount++ > 5) {
            int lang = Preferences.getInt("indLanguage");
            if (lang <= 0) {
                GameCanvas.closeMenu();
                GameCanvas.mainScreen.show();
                return;
            }
            GameCanvas.closeMenu();
            GameCanvas.languageScreen.show();
        }
    }
}
