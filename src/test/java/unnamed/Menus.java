package unnamed;

import unnamed.harness.Game;

// MenuSteps for tests that keep their own Game (mission and enemy tests).
final class Menus {
    static void toMainMenu(Game g) {
        // The game stays set in MenuSteps for every later helper call until it is set again.
        MenuSteps.game = g;
        MenuSteps.toMainMenu();
    }

    static void choose(Game g, int item, int next) {
        MenuSteps.game = g;
        MenuSteps.choose(item, next);
    }

    static void page(Game g, int id) {
        MenuSteps.game = g;
        MenuSteps.page(id);
    }
}
