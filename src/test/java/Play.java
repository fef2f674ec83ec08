/**
 * What the level tests do in a level: start a shipped level through state 4 as level select does,
 * read the entity rows (type [0], state [2], x [4], y [5] in 1/256 px, flags [9], held [16]) and
 * hold keys until something happens.
 */
abstract class Play {
  /**
   * Level select's own start: the level word of the district's node, then state 4 loads it. A
   * level still loaded is first left as its results' F and the pause menu leave it.
   */
  static void start(int district, int node) {
    if (Game.read(GameLevel.class, "popupTexts") != null) {
      GameLevel.releaseAll();
    }
    LevelSelect.currentMap = district;
    GameScreen.startMessage(district);
    GameLevel.applyLevelFlags(GameScreen.districtLevels[district - 1][node * 2 + 1]);
    ((GameEngine) Game.read(LevelSelect.class, "engine")).changeState(4);
    Game.until("the level's play", new Game.Condition() {
      public boolean holds() {
        return GameEngine.state == 5;
      }
    });
    Game.frames(3);
  }

  static int level(String field) {
    return Game.readInt(GameLevel.class, field);
  }

  static int[] entity(int index) {
    return ((int[][]) Game.read(GameLevel.class, "entities"))[index];
  }

  static int[] player() {
    return entity(level("playerIndex"));
  }

  /** The first entity of that type still in the actor list, or -1. */
  static int find(int type) {
    for (int i = level("actorListHead"); i != -1; i = entity(i)[3]) {
      if (entity(i)[0] == type) {
        return i;
      }
    }
    return -1;
  }

  static void hold(int key, String what, Game.Condition until) {
    MainCanvas.instance.keyPressed(key);
    try {
      Game.until(what, until);
    } finally {
      MainCanvas.instance.keyReleased(key);
    }
    Game.frames(3);
  }

  /** Walks the player until its x (px) passes the given one. */
  static void walkTo(final int x) {
    final boolean right = player()[4] >> 8 < x;
    hold(right ? Game.RIGHT : Game.LEFT, "the player at x " + x, new Game.Condition() {
      public boolean holds() {
        return right ? player()[4] >> 8 >= x : player()[4] >> 8 <= x;
      }
    });
  }

  /** Walks the player up to the entity's side, close enough to pick it up. */
  static void approach(int index) {
    int x = entity(index)[4] >> 8;
    int side = player()[4] >> 8 < x ? -1 : 1;
    walkTo(x + side * 24);
    walkTo(x + side * 6); // from a stand, so it stops short
  }

  /** Holds a key while the aim angle moves until it passes the given one. */
  static void aim(int key, final int angle) {
    final boolean up = key == Game.UP;
    hold(key, "aim " + angle, new Game.Condition() {
      public boolean holds() {
        return up ? player()[6] <= angle : player()[6] >= angle;
      }
    });
  }

  /** F throws what the player aims straight up, and it comes down into the player's hands. */
  static void throwAndCatch(final int thrown) {
    Game.press(Game.FIRE);
    org.junit.Assert.assertEquals(-1, player()[16]);
    final int[] top = {player()[5]};
    Game.until("the catch", new Game.Condition() {
      public boolean holds() {
        top[0] = Math.min(top[0], entity(thrown)[5]);
        return player()[16] == thrown && player()[2] == 4;
      }
    });
    org.junit.Assert.assertTrue(top[0] < player()[5] - 32 * 256); // it flew
  }

  /** Waits until the entity is in that state. */
  static void await(final int index, final int state) {
    Game.until("entity " + index + " in state " + state, new Game.Condition() {
      public boolean holds() {
        return entity(index)[2] == state;
      }
    });
  }

  /** Waits for the results screen (GameLevel.gameState 6 = its last stage). */
  static void results() {
    Game.until("the results", new Game.Condition() {
      public boolean holds() {
        return level("gameState") == 6;
      }
    });
  }
}
