/*
 * Checks the object rules on the shipped levels by starting a level with Play.start, steering the
 * player with keys, and polling the tile flags and entity rows until a rule shows. Tests run in
 * name order, but every one from b on starts its own levels, so only the first, which opens the
 * main menu, depends on the game being launched. Tile flag bits are tested directly: 0x40 glass,
 * 0x20 creaky wood, 0x800 concrete, and bit 1 while a door or shutter is shut. h alone skips play
 * and calls SpriteEffects directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Job 18 and the rules the levels rest on: fire, glass, keys and doors, switches and shutters,
 * blasts and their chain, robots' sight, deadly falls and the mattress's bounce, creaky wood, chimneys
 * and milk.
 */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectRulesTest {

  static short flags(int column, int row) {
    // The grid is indexed column first, then row.
    return ((short[][]) Game.read(GameLevel.class, "tileFlags"))[column][row];
  }

  static void awaitAway(final int index, final int x) {
    Game.until("entity " + index + " past x " + x, new Game.Condition() {
      public boolean holds() {
        // Entity x is kept in 1/256 px, so >> 8 gives pixels: 28160 >> 8 is 110.
        return Play.entity(index)[4] >> 8 > x;
      }
    });
  }

  /** Presses up until the player holds the walking Darwin. */
  static void carry(final int darwin) {
    Game.until("the Darwin carried", new Game.Condition() {
      public boolean holds() {
        // Presses UP on every poll until the player's held slot [16] holds the Darwin, so a press
        // made before it is in reach is simply repeated.
        Game.press(Game.UP);
        return Play.player()[16] == darwin;
      }
    });
  }

  /** Waits until the entity leaves play (removal marks it, or its row is already reused). */
  static void gone(final int index) {
    // The type is read once, so if the row is reused by another type the entity counts as gone.
    final int type = Play.entity(index)[0];
    Game.until("entity " + index + " removed", new Game.Condition() {
      public boolean holds() {
        int[] row = Play.entity(index);
        // Gone means any of: flag bit 1 in [9], state 32, or a different type in the row.
        return (row[9] & 1) != 0 || row[2] == 32 || row[0] != type;
      }
    });
  }

  @Test
  public void a_thrownObjectsBreakGlassAndTheExtinguisherPutsOutFire() {
    Game.mainMenu();
    Play.start(1, 1);
    int extinguisher = Play.find(16);
    awaitAway(Play.find(12), 110); // the Screeb, also carryable
    Play.approach(extinguisher);
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    // Aims all the way up to angle 0, then back down to 5, before the throw at the glass at column
    // 6, row 18.
    Play.aim(Game.UP, 0);
    Play.aim(Game.DOWN, 5);
    assertTrue((flags(6, 18) & 0x40) != 0); // glass
    Game.press(Game.FIRE);
    Game.until("the glass broken", new Game.Condition() {
      public boolean holds() {
        // Once the glass breaks, the whole flag word of that tile is 0, not just bit 0x40.
        return flags(6, 18) == 0;
      }
    });

    Play.start(1, 1);
    extinguisher = Play.find(16);
    int fire = Play.find(28);
    awaitAway(Play.find(12), 110);
    Play.approach(extinguisher);
    Game.press(Game.UP);
    // Carrying the extinguisher to the fire's x puts both out of play, as the two waits check.
    Play.walkTo(Play.entity(fire)[4] >> 8);
    gone(fire);
    gone(extinguisher);
  }

  @Test
  public void b_theFunzieTakesTheKeyToTheDoor() {
    Play.start(2, 0);
    int door = Play.find(26);
    int key = Play.find(20);
    // x >> 12 is the pixel x divided by 16, the tile column: an x of 20480 is 80 px, column 5.
    int column = Play.entity(door)[4] >> 12;
    assertTrue((flags(column, 17) & 1) != 0);
    // Door state 30 is its unlocked state; by then bit 1 of its tile is clear, and the key is used
    // up.
    Play.await(door, 30); // unlocked
    assertEquals(0, flags(column, 17) & 1);
    gone(key); // used up
  }

  @Test
  public void c_aSwitchHeldDownOpensTheShutter() {
    Play.start(2, 1);
    int shutter = Play.find(7);
    int column = Play.entity(shutter)[4] >> 12;
    assertTrue((flags(column, 17) & 1) != 0);
    // Standing on the switch (type 3) brings the shutter to state 10 and clears bit 1 of its tile.
    Play.walkTo(Play.entity(Play.find(3))[4] >> 8);
    Play.await(shutter, 10);
    assertEquals(0, flags(column, 17) & 1);
  }

  @Test
  public void c_creakyWoodGivesWayUnderAFiremanCarryingADarwin() {
    Play.start(2, 1);
    carry(Play.find(11));
    assertTrue((flags(6, 18) & 0x20) != 0);
    Play.walkTo(100); // onto the wood: a Darwin carried counts as a second load
    Game.until("the wood gone", new Game.Condition() {
      public boolean holds() {
        return flags(6, 18) == 0;
      }
    });
    Game.until("the level failed", new Game.Condition() {
      public boolean holds() {
        // pendingMode 1 is the failed level.
        return Play.level("pendingMode") == 1; // both fell through
      }
    });
  }

  @Test
  public void d_nitroBreaksConcreteAndABlastSetsOffTheExplosivesBesideIt() {
    Play.start(3, 1);
    final int twonk = Play.find(11);
    int nitro = Play.find(19);
    awaitAway(twonk, 100);
    Play.approach(nitro);
    Game.press(Game.UP);
    assertEquals(nitro, Play.player()[16]);
    Game.until("the Twonk back at the left", new Game.Condition() {
      public boolean holds() {
        // The nitro is thrown only once the Twonk is back left of 60 px.
        return Play.entity(twonk)[4] >> 8 < 60;
      }
    });
    Game.press(Game.FIRE);
    Play.aim(Game.DOWN, 40);
    // Concrete bit 0x800 at column 9, row 17; after the blast the OR checks that rows 16 and 17 of
    // that column are both 0.
    assertTrue((flags(9, 17) & 0x800) != 0);
    Game.press(Game.FIRE); // at the concrete
    gone(nitro);
    assertEquals(0, flags(9, 16) | flags(9, 17)); // the concrete is gone

    Play.start(3, 1);
    int dynamite = Play.find(17);
    awaitAway(Play.find(11), 110);
    Play.approach(dynamite);
    Game.press(Game.UP);
    assertEquals(dynamite, Play.player()[16]);
    // Bit 0x10000 of the dynamite's flags is set once it is picked up, its fuse burning.
    assertTrue((Play.entity(dynamite)[9] & 0x10000) != 0); // its fuse burns
    nitro = Play.find(19);
    Play.approach(nitro);
    // Putting the dynamite down next to the nitro makes its blast set the nitro off too.
    Game.press(Game.DOWN); // beside the nitro
    gone(dynamite);
    gone(nitro);
  }

  @Test
  public void e_aRobotChasesAFiremanInItsRowAndTheTouchKills() {
    Play.start(4, 1);
    final int robot = Play.find(15);
    Play.hold(Game.RIGHT, "off the ledge", new Game.Condition() {
      public boolean holds() {
        // Player state 6 is the fall off the ledge; state 0 is the landing.
        return Play.player()[2] == 6;
      }
    });
    Play.await(Play.level("playerIndex"), 0);
    Game.until("the robot's chase", new Game.Condition() {
      public boolean holds() {
        return Play.entity(robot)[2] == 11;
      }
    });
    // During the chase (state 11), the robot's word [14] holds the player's index.
    assertEquals(Play.level("playerIndex"), Play.entity(robot)[14]);
    Game.until("the fireman dead", new Game.Condition() {
      public boolean holds() {
        return Play.player()[2] >= 30;
      }
    });
  }

  @Test
  public void f_aDarwinThrownHighDiesOnLandingAndTheMattressBouncesBack() {
    Play.start(4, 1);
    final int twonk = Play.find(11);
    carry(twonk);
    Game.press(Game.FIRE);
    Play.aim(Game.UP, 12);
    Game.press(Game.FIRE);
    // Twonk state 30 follows its landing from a high throw, and the level then fails.
    Play.await(twonk, 30);
    Game.until("the level failed", new Game.Condition() {
      public boolean holds() {
        return Play.level("pendingMode") == 1;
      }
    });

    Play.start(3, 0);
    Play.approach(Play.find(38));
    // Whatever the player picks up is followed through [16], so either carryable serves the bounce
    // check.
    Game.press(Game.UP); // the milk, or the Dwibbler if it got there first
    final int thrown = Play.player()[16];
    Play.walkTo(8);
    Play.walkTo(18);
    Game.press(Game.FIRE);
    Play.aim(Game.UP, 28);
    Game.press(Game.FIRE); // onto the mattress
    Game.until("a high bounce", new Game.Condition() {
      public boolean holds() {
        // Entity word 19 going below -1024 is the rise off the mattress.
        return Play.entity(thrown)[19] < -1024; // the floor sends it back at under half that
      }
    });
  }

  @Test
  public void g_aChimneyLiftsTheFunzieAndTheDwibblerDrinksTheMilk() {
    Play.start(4, 0);
    final int funzie = Play.find(13);
    final int floor = Play.entity(funzie)[5];
    Game.until("the Funzie upstairs", new Game.Condition() {
      public boolean holds() {
        // y grows downward, so a value 32 * 256 below the start y means the Funzie is 32 px
        // higher.
        return Play.entity(funzie)[5] < floor - 32 * 256;
      }
    });

    Play.start(3, 0);
    final int dwibbler = Play.find(14);
    int milk = Play.find(38);
    // Dwibbler state 4 comes before the milk leaves play.
    Play.await(dwibbler, 4); // drinking
    gone(milk);
  }

  @Test(timeout = 20000)
  public void h_aBlastsSparkRightAtItsCentreStaysThere() {
    // The sheet is loaded by hand before the effect is spawned.
    GameScreen.loadSprite(45); // the sparks' sheet, which no shipped level asks for
    ItemList particles = (ItemList) Game.read(SpriteEffects.class, "particles");
    SpriteEffects.spawnEffectOffset(3, 4096, 4096, 4096, 4096);
    // The spawned spark is the last particle in the list.
    int[] spark = particles.getIntArray(particles.size() - 1);
    assertEquals(3, spark[8]);
    // Words 3 and 4 are both checked for 0 with a single OR.
    assertEquals(0, spark[3] | spark[4]);
  }
}
