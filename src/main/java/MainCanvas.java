/*
 * Runs the game's frame loop, paints every screen state and turns device key and touch input into
 * calls on the shared GameServices object. The constructor starts the loop either on its own
 * thread or, with option1Enabled, as a callSerially task that re-queues itself after every frame.
 * Each frame polls keys, updates the game unless paused, paints, then sleeps to keep near
 * frameTime ms per frame. The first paint only sets up the layout, and run creates the engine
 * through BoxALMidlet.createEngine only after that paint and once started is true. Pausing and
 * resuming go through pauseGame and resumeGame, which shift GameServices.fxTime so game time skips
 * the hidden span. detectPlatform probes getGameAction to choose a row of layouts, and loadLayout
 * installs that row or a keyTable mapping.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static and shared with the rest of the program; only splashImage, suspended
 * and softKeyPressed belong to the instance.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
   /**
    * The loop in run continues only while this field is the current thread, and it is set to null
    * once the loop ends with running false.
    */
   private static Thread gameThread;
   /**
    * Clearing this stops painting and, at the end of the current frame, ends the loop.
    */
   static boolean running = true;
   static boolean started = false;
   static MainCanvas instance = null;
   /**
    * One-element colour array holding 0xFF0000, passed to both screens by createScreens.
    */
   private static int[] highlightColor = null;
   public static Screen primaryScreen = null;
   private static Screen secondaryScreen = null;
   private static Display display = null;
   private static boolean firstFrame = true;
   /**
    * Target frame period in ms. run sleeps for frameTime minus the time the last frame took, and
    * showNotify uses twice this value as its ignore window.
    */
   private static long frameTime = 45L;
   /**
    * Lower bound on each sleep in ms, so even a slow frame yields for at least 3 ms.
    */
   private static int minSleep = 3;
   /**
    * -9999 marks that no frame has finished yet; resumeGame then leaves fxInit alone.
    */
   private static long lastFrameTime = -9999L;
   static String exitUrl = null;
   private static boolean wasShown;
   static GameServices game = null;
   private static boolean paused = false;
   private static boolean wasPaused = false;
   /**
    * Cleared by the first paint, after which run may create the engine.
    */
   private static boolean needsInit = true;
   /**
    * -1 means paint has not yet stamped a time for the option11Enabled gap check.
    */
   private static long lastPaintTime = -1L;
   private static boolean resetPending = false;
   static Image backBuffer = null;
   private Image splashImage = null;
   private boolean suspended = false;
   /**
    * Set by pauseGame; resumeGame adds now minus this value to fxTime when the game was suspended.
    */
   private static long hideTime = -9999L;
   /**
    * Stamped by resumeGame before its own setCurrent so showNotify can tell that call apart.
    */
   private static long showTime = -1L;
   /**
    * Soft-key bits: pressSoftKey sets them, and releaseSoftKey clears them.
    */
   private static int keyFlags = 0;
   /**
    * Bit n is set while the key for KEY_NUMn is held, so '3' sets bit 3 (value 8).
    */
   private static int digitKeys = 0;
   /**
    * Accumulates one bit per game action pressed, plus the soft-key bits; key release code leaves
    * it untouched.
    */
   private static int keyMask = 0;
   /**
    * 4567 is both the start value and what detectPlatform returns when nothing matches, and
    * loadLayout ignores it.
    */
   static int layoutIndex = 4567;
   /**
    * Ten key layouts of nine slots each, filled in the static block; slots 0 and 7 stay 0 in every
    * row.
    */
   private static int[][] layouts = new int[][]{
      new int[9], new int[9], new int[9], new int[9], new int[9], new int[9], new int[9], new int[9], new int[9], new int[9]
   };
   private static int pointerX;
   private static int pointerY;
   /**
    * -1 when no touch soft key is down, 1 for the left box and 2 for the right, read by
    * pointerReleased.
    */
   private int softKeyPressed = -1;

   /**
    * Makes sure a canvas exists and is current, then builds the two Screens with the menu font and
    * the shared colour array. Calling it again replaces both screens but keeps the existing
    * canvas.
    */
   static void createScreens() {
      if (instance == null) {
         instance = new MainCanvas();
         Display.getDisplay(BoxALMidlet.midletInstance).setCurrent(instance);
      }

      highlightColor = new int[1];
      highlightColor[0] = 16711680;
      primaryScreen = new Screen();
      primaryScreen.setFont(GameFonts.menuFont);
      primaryScreen.setColors(highlightColor);
      secondaryScreen = new Screen();
      secondaryScreen.setFont(GameFonts.menuFont);
      secondaryScreen.setColors(highlightColor);
   }

   static void markStarted() {
      started = true;
      // With option131Enabled outside modeThree, started stays false until the first good paint sets it.
      if (BoxALMidlet.option131Enabled && !BoxALMidlet.modeThree) {
         started = false;
      }
   }

   /**
    * Caches the Display of the midlet on first use; later calls return the same object.
    */
   static Display getDisplay() {
      if (display == null) {
         display = Display.getDisplay(BoxALMidlet.midletInstance);
      }

      return display;
   }

   /**
    * super(false) keeps key events flowing to keyPressed and keyReleased, alongside the polled key
    * states.
    */
   public MainCanvas() {
      super(false);
      if (!BoxALMidlet.option25Enabled) {
         this.setFullScreenMode(true);
      }

      // With option1Enabled no thread is started, and frames run on the event thread through callSerially.
      if (!BoxALMidlet.option1Enabled) {
         this.startThread();
      } else {
         getDisplay().callSerially(this);
      }

      // instance is assigned after the loop has been started or queued.
      instance = this;
   }

   /**
    * Each call makes a fresh thread and records it, so any older loop thread leaves run at the end
    * of its frame because it no longer matches gameThread.
    */
   private void startThread() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * One iteration is one frame: poll keys, check visibility, update, paint, collect garbage,
    * sleep, then decide whether to keep looping on this thread, requeue, or stop.
    */
   public final void run() {
      do {
         if (game != null) {
            // Resets the period to 45 ms on the first frame that has a game.
            if (firstFrame) {
               firstFrame = false;
               frameTime = 45L;
            }

            // The result is discarded, but the call clears the key states GameCanvas latched since
            // the last poll.
            instance.getKeyStates();
         }

         try {
            if (game != null) {
               try {
                  // With option14Enabled, visibility is polled each frame and only changes in
                  // isShown trigger pause or resume, in addition to the show and hide callbacks.
                  if (BoxALMidlet.option14Enabled) {
                     boolean shown = this.isShown();
                     if (wasShown && !shown) {
                        this.pauseGame();
                     }

                     if (!wasShown && shown) {
                        this.resumeGame(this.suspended);
                     }

                     wasShown = shown;
                  }

                  // A failing update is printed and the frame continues to paint and sleep.
                  if (!paused) {
                     game.update();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else if (!needsInit && started) {
               BoxALMidlet.createEngine();
            }

            if (running) {
               // option27Enabled draws into GameCanvas's off-screen buffer and flushes it. Otherwise repaint
               // is queued, and with option26Enabled it is forced to complete.
               if (BoxALMidlet.option27Enabled) {
                  try {
                     this.paint(this.getGraphics());
                  } catch (Throwable e) {
                     e.printStackTrace();
                  }

                  this.flushGraphics();
               } else {
                  this.repaint();
                  if (BoxALMidlet.option26Enabled) {
                     this.serviceRepaints();
                  }
               }
            }

            // Time measured from here covers this frame's update and paint, since lastFrameTime is
            // stamped after the previous sleep.
            GameServices.collectGarbage();
            long time = System.currentTimeMillis();
            long delta = time - lastFrameTime;

            try {
               long sleepTime;
               // Example at frameTime 45: a 30 ms frame sleeps 15 ms, and a 60 ms frame gives -15,
               // raised to minSleep 3. The cap applies only when delta is negative, such as the
               // first frame's huge delta from -9999 giving a large negative value, which is then
               // raised to 3.
               if ((sleepTime = frameTime - delta) > frameTime) {
                  sleepTime = frameTime;
               }

               // option2Enabled ignores the frame pacing and sleeps a fixed option2Value.
               if (BoxALMidlet.option2Enabled) {
                  Thread.sleep(BoxALMidlet.option2Value);
               } else {
                  if (sleepTime < minSleep) {
                     sleepTime = minSleep;
                  }

                  if (sleepTime > 0L) {
                     Thread.sleep(sleepTime);
                  }
               }
            } catch (Exception e) {
               new StringBuffer("Exception ").append(e).toString();
               e.printStackTrace();
               new StringBuffer("EXCEPTION IN FRAMELOCK ").append(e).toString();
            }

            time = System.currentTimeMillis();
            // While paused, the whole frame duration including the sleep is added to fxTime, so
            // game time advances by the time spent paused.
            if (paused) {
               GameServices.fxTime += time - lastFrameTime;
            }

            lastFrameTime = time;
         } catch (Throwable e) {
            new StringBuffer("EXCEPTION IN MAIN FRAME ").append(e).toString();
            e.printStackTrace();
         }

         // With option1Enabled every call runs one frame and re-queues itself; on the thread path,
         // a thread other than gameThread starts a fresh thread and exits.
         if (BoxALMidlet.option1Enabled || gameThread != Thread.currentThread() || !running) {
            if (running) {
               if (!BoxALMidlet.option1Enabled) {
                  instance.startThread();
                  return;
               }

               getDisplay().callSerially(this);
               return;
            }

            // Loop stopped: with exitOnDestroy, exitMode 1 and an exitUrl, that URL is requested
            // on the way out, and any failure is swallowed.
            gameThread = null;
            if (BoxALMidlet.exitOnDestroy && BoxALMidlet.exitMode == 1 && exitUrl != null) {
               try {
                  BoxALMidlet.midletInstance.platformRequest(exitUrl);
                  return;
               } catch (Exception e) {
                  return;
               }
            }

            return;
         }
      } while(true);
   }

   /**
    * Three paths: a splash while MenuScreen.currentScreen is 2 or GameEngine.state is 9, otherwise
    * layout setup, a wait screen, the orientation notice or the game itself.
    */
   public final void paint(Graphics g) {
      if (MenuScreen.currentScreen != 2 && GameEngine.state != 9) {
         if (BoxALMidlet.option11Enabled) {
            // A gap between paints longer than option11Value is treated as a hide/show cycle. The gap
            // is stored in fxInit before pausing and resuming.
            if (lastPaintTime != -1L) {
               int delta;
               // Example with option11Value 1000: paints 1500 ms apart set fxInit to 1500 and run
               // a pause/resume pair. When a game exists, pauseGame marks it suspended, so
               // resumeGame takes the hideTime branch instead of adding fxInit.
               if ((delta = (int)(System.currentTimeMillis() - lastPaintTime)) > BoxALMidlet.option11Value) {
                  GameServices.fxInit = delta;
                  this.pauseGame();
                  this.resumeGame(false);
               }

               lastPaintTime = System.currentTimeMillis();
            } else {
               lastPaintTime = System.currentTimeMillis();
            }
         }

         // The first paint only sets up the layout. With ORIENTATION_ALLOW_ANY, the screen size is taken from the
         // clip.
         if (needsInit) {
            needsInit = false;
            if (BoxALMidlet.ORIENTATION_ALLOW_ANY) {
               GameServices.gameScreenHeight = g.getClipHeight();
               GameServices.gameScreenWidth = g.getClipWidth();
               new StringBuffer("screen size from clip, ").append(GameServices.gameScreenWidth).append(",").append(GameServices.gameScreenHeight).toString();
            }

            GameServices.updateLayout();
         } else if (game == null && started && !BoxALMidlet.option131Enabled) {
            // Engine not built yet: the game area is filled white, 0xFFFFFF.
            g.setColor(16777215);
            GameServices.fillRect(g, 0, 0, GameServices.gameScreenWidth, GameServices.gameScreenHeight);
         } else {
            int noticeX = 0;
            // With option131Enabled, an orientation mismatch pauses the game and shows the notice at x 4. modeThree
            // checks for a width change, modeOne for landscape and modeTwo for portrait.
            if (BoxALMidlet.option131Enabled) {
               if (BoxALMidlet.modeThree) {
                  if (this.getWidth() != GameServices.gameScreenWidth) {
                     noticeX = 4;
                  }
               } else if (BoxALMidlet.modeOne) {
                  if (this.getWidth() > this.getHeight()) {
                     noticeX = 4;
                  }
               } else if (BoxALMidlet.modeTwo && this.getWidth() < this.getHeight()) {
                  noticeX = 4;
               }
            }

            if (BoxALMidlet.option131Enabled) {
               // With option131Enabled, paused is worked out again on every paint.
               paused = false;
            }

            if (noticeX > 0) {
               paused = true;
               // pauseGame runs only on the transition into the notice, not on every paint while
               // it shows.
               if (!wasPaused) {
                  this.pauseGame();
                  if (BoxALMidlet.option28Enabled) {
                     Display.getDisplay(BoxALMidlet.midletInstance).setCurrent(instance);
                  }
               }

               wasPaused = paused;
               // The notice is drawn over a black square whose side is the largest of the canvas
               // and game dimensions, so both orientations are covered.
               int w = this.getWidth();
               int h = this.getHeight();
               GameServices.setClipRect(g, 0, 0, w, h);
               g.setColor(0);
               GameServices.fillRect(g, 0, 0, w, h);
               if (GameServices.gameScreenWidth > w) {
                  w = GameServices.gameScreenWidth;
               }

               if (GameServices.gameScreenHeight > h) {
                  h = GameServices.gameScreenHeight;
               }

               if (h > w) {
                  w = h;
               }

               try {
                  GameServices.setClipRect(g, 0, 0, w, w);
               } catch (Exception e) {
               }

               try {
                  GameServices.fillRect(g, 0, 0, w, w);
               } catch (Exception e) {
               }

               g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
               g.setColor(16777215);
               // w is reused as the x position noticeX, and h becomes half the canvas height; five
               // lines are drawn 20 px apart from 40 above mid-height to 40 below.
               g.drawString("Please Reorientate Handset Screen", w = noticeX, (h = this.getHeight() >> 1) - 40, Graphics.TOP | Graphics.LEFT);
               g.drawString("R\u959brientez l\u6397cran s\u629cl vous pla\u9843", w, h - 20, Graphics.TOP | Graphics.LEFT);
               g.drawString("Riposiziona Schermo", w, h, Graphics.TOP | Graphics.LEFT);
               g.drawString("Bitte richte Display neu aus", w, h + 20, Graphics.TOP | Graphics.LEFT);
               g.drawString("Reorienta la pantalla del m\u9ad2il", w, h + 40, Graphics.TOP | Graphics.LEFT);
            } else {
               // Leaving the notice: if the game has not started yet, the screen size is taken
               // from the clip, since the rotation may have changed it.
               if (wasPaused) {
                  if (!started) {
                     GameServices.gameScreenHeight = g.getClipHeight();
                     GameServices.gameScreenWidth = g.getClipWidth();
                  }

                  this.resumeGame(this.suspended);
               }

               wasPaused = paused;
               // The paint that sets started draws nothing, so rendering begins on the next paint.
               if (!started) {
                  started = true;
                  return;
               }

               // Going right to left, column col is copied to 2col and 2col+1, so each write lands
               // only on columns already processed. With width 120, column 119 fills 238 and 239
               // first, and column 0 goes last. Rows are then doubled bottom up the same way. The
               // clip is widened first so writes outside the original area are kept.
               if (BoxALMidlet.HALF_SCREEN) {
                  // render to the back buffer, then scale it up by two in place
                  game.render(backBuffer.getGraphics());
                  g.drawImage(backBuffer, 0, 0, 0);
                  g.setClip(0, 0, 2 * GameServices.gameScreenWidth, 2 * GameServices.gameScreenHeight);
                  int col = GameServices.gameScreenWidth - 1;

                  while(true) {
                     if (col < 0) {
                        int row = GameServices.gameScreenHeight - 1;

                        while(true) {
                           if (row < 0) {
                              break;
                           }

                           g.copyArea(0, row, 2 * GameServices.gameScreenWidth, 1, 0, row << 1, Graphics.TOP | Graphics.LEFT);
                           g.copyArea(0, row, 2 * GameServices.gameScreenWidth, 1, 0, (row << 1) + 1, Graphics.TOP | Graphics.LEFT);
                           --row;
                        }
                        break;
                     }

                     g.copyArea(col, 0, 1, GameServices.gameScreenHeight, col << 1, 0, Graphics.TOP | Graphics.LEFT);
                     g.copyArea(col, 0, 1, GameServices.gameScreenHeight, (col << 1) + 1, 0, Graphics.TOP | Graphics.LEFT);
                     --col;
                  }
               } else {
                  game.render(g);
               }

               // The area outside the game rectangle, up to option229Value1 x option229Value2, is blacked out.
               if (BoxALMidlet.option229Enabled) {
                  g.setColor(0);
                  g.setClip(0, 0, BoxALMidlet.option229Value1, BoxALMidlet.option229Value2);
                  g.fillRect(0, GameServices.gameScreenHeight, BoxALMidlet.option229Value1, BoxALMidlet.option229Value2 - GameServices.gameScreenHeight);
                  g.fillRect(GameServices.gameScreenWidth, 0, BoxALMidlet.option229Value1 - GameServices.gameScreenWidth, BoxALMidlet.option229Value2);
               }

               // Drawn after the game frame on every game paint.
               GameServices.fillBackground(g);
            }
         }
      } else {
         // The splash image is loaded once. If it fails to load, only the black 240x320 fill is
         // drawn.
         if (this.splashImage == null) {
            try {
               // A missing or unreadable image leaves splashImage null, so the load is tried again
               // on the next paint.
               this.splashImage = Image.createImage("/a.png");
            } catch (IOException e) {
            }
         }

         g.setColor(0);
         // The image is centred at (120, 160), the middle of the 240x320 area just filled.
         g.fillRect(0, 0, 240, 320);
         if (this.splashImage != null) {
            g.drawImage(this.splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

   }

   protected final void keyPressed(int keyCode) {
      // The same screen test as paint: during the splash, raw codes -6 and -7 end the midlet, and
      // -6 first asks the platform to open a web page.
      if (MenuScreen.currentScreen != 2 && GameEngine.state != 9) {
         if (!paused) {
            if (game == null) {
               return;
            }

            // The raw device code is translated first, so every later comparison and onKeyDown use
            // the mapped value.
            int mapped = GameServices.mapKeyCode(keyCode);
            new StringBuffer("protected void keyPressed(").append(keyCode).append(");").toString();
            // Soft keys go to pressSoftKey and never reach onKeyDown or keyMask.
            if (mapped == -6) {
               pressSoftKey(false);
               return;
            }

            if (mapped == -7) {
               pressSoftKey(true);
               return;
            }

            if (mapped >= Canvas.KEY_NUM0 && mapped <= Canvas.KEY_NUM9) {
               // Canvas.KEY_NUM0 is 48, so mapped 53 ('5') sets bit 5.
               digitKeys |= 1 << mapped - Canvas.KEY_NUM0;
            }

            game.onKeyDown(mapped);
            // Each game action sets its own bit in keyMask, and the key's code also went to
            // onKeyDown before this.
            keyMask |= 1 << GameServices.gameAction(mapped);
         }

      } else {
         if (keyCode == -6) {
            try {
               BoxALMidlet.midletInstance.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            } catch (Exception e) {
               e.toString();
            }

            BoxALMidlet.midletInstance.notifyDestroyed();
         } else if (keyCode == -7) {
            BoxALMidlet.midletInstance.notifyDestroyed();
         }

      }
   }

   /**
    * Unlike keyPressed, this has no splash-screen branch; only paused and a missing game stop it.
    */
   protected final void keyReleased(int keyCode) {
      if (!paused) {
         if (game == null) {
            return;
         }

         if ((keyCode = GameServices.mapKeyCode(keyCode)) == -6) {
            releaseSoftKey(false);
            return;
         }

         if (keyCode == -7) {
            releaseSoftKey(true);
            return;
         }

         if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Clears bit n within the low 12 bits: for '5', 4095 - 32 = 4063. Any bits above bit
            // 11 are cleared as well.
            digitKeys &= 4095 - (1 << keyCode - Canvas.KEY_NUM0);
         }

         game.onKeyUp(keyCode);
      }

   }

   private static void releaseSoftKey(boolean right) {
      if (game != null) {
         // Right gives 8192|16 = 8208 and left gives 128|8 = 136. Subtracting from
         // Integer.MAX_VALUE clears exactly those bits plus the sign bit.
         int mask = (right ? 8192 : 128) | (right ? 16 : 8);
         keyFlags &= Integer.MAX_VALUE - mask;
      }

   }

   protected final void showNotify() {
      // With option28Enabled, a showNotify arriving within two frame times (90 ms at frameTime 45) of
      // resumeGame's own setCurrent is ignored. With option13Enabled or option11Enabled set, showNotify never resumes.
      if (!BoxALMidlet.option28Enabled || !((System.currentTimeMillis() - showTime) < frameTime << 1L)) {
         if (!BoxALMidlet.option13Enabled) {
            if (!BoxALMidlet.option11Enabled) {
               this.resumeGame(true);
            }
         }
      }
   }

   protected final void hideNotify() {
      new StringBuffer("hideNotify = ").append(System.currentTimeMillis()).toString();
      // With option11Enabled set, paint's timing check handles pausing instead of this method.
      if (!BoxALMidlet.option11Enabled) {
         this.pauseGame();
      }
   }

   /**
    * fromHide means the call came from showNotify, so the time since the last finished frame is
    * recorded in fxInit.
    */
   protected final void resumeGame(boolean fromHide) {
      if (BoxALMidlet.option28Enabled && BoxALMidlet.midletInstance != null && instance != null) {
         showTime = System.currentTimeMillis();
         // Making the canvas current again may itself trigger showNotify, which the showTime stamp
         // lets it ignore.
         Display.getDisplay(BoxALMidlet.midletInstance).setCurrent(instance);
      }

      if (fromHide && lastFrameTime != -9999L) {
         // Example: a frame that ended 2000 ms ago sets fxInit to 2000, added to fxTime below when
         // the game was not suspended.
         GameServices.fxInit = (int)(System.currentTimeMillis() - lastFrameTime);
      }

      // After pauseGame, game time skips exactly the span since hideTime. Otherwise it is shifted
      // by fxInit.
      if (this.suspended) {
         GameServices.fxTime += System.currentTimeMillis() - hideTime;
      } else {
         GameServices.fxTime = GameServices.fxTime + GameServices.fxInit;
      }

      // With no game, fxTime is still adjusted but suspended is left unchanged.
      if (game == null) {
         return;
      }

      ((GameEngine) game).resumeGame();
      this.suspended = false;
   }

   /**
    * hideTime is stamped even with no game, but suspended is set only once the engine has been
    * paused.
    */
   final void pauseGame() {
      hideTime = System.currentTimeMillis();
      if (game == null) {
         return;
      }

      ((GameEngine) game).pauseGame();
      this.suspended = true;
   }

   /**
    * No resize handling happens here in either case; paint reads the screen size from the clip
    * instead.
    */
   protected final void sizeChanged(int w, int h) {
      if (game == null) {
         return;
      }
   }

   /**
    * The right soft key passes true to setActive, the left passes false. The same bits go into
    * keyFlags and keyMask: 8208 for right, 136 for left.
    */
   private static void pressSoftKey(boolean right) {
      if (game != null) {
         game.setActive(right);
         int mask = (right ? 8192 : 128) | (right ? 16 : 8);
         keyFlags |= mask;
         keyMask |= mask;
      }

   }

   /**
    * The keyTable path takes precedence over layoutIndex.
    */
   static void loadLayout() {
      if (BoxALMidlet.keyTableEnabled) {
         // Slots 1-6 and 8 are filled from keyTable rows, and slots 0 and 7 stay 0.
         int[] keyCodes = new int[9];
         keyCodes[1] = BoxALMidlet.keyTable[3][0];
         keyCodes[2] = BoxALMidlet.keyTable[5][0];
         keyCodes[3] = BoxALMidlet.keyTable[0][0];
         keyCodes[4] = BoxALMidlet.keyTable[1][0];
         keyCodes[5] = BoxALMidlet.keyTable[6][0];
         keyCodes[6] = BoxALMidlet.keyTable[4][0];
         keyCodes[8] = BoxALMidlet.keyTable[2][0];
         GameServices.actionKeyCodes = keyCodes;
         // Row 17 comes first, then rows 7-16, then row 18, giving 12 entries. KeyCodesAlphanumeric reads
         // column 1 of the same rows.
         GameServices.KeyCodesNumeric = new int[]{
            BoxALMidlet.keyTable[17][0], BoxALMidlet.keyTable[7][0], BoxALMidlet.keyTable[8][0], BoxALMidlet.keyTable[9][0], BoxALMidlet.keyTable[10][0], BoxALMidlet.keyTable[11][0], BoxALMidlet.keyTable[12][0], BoxALMidlet.keyTable[13][0], BoxALMidlet.keyTable[14][0], BoxALMidlet.keyTable[15][0], BoxALMidlet.keyTable[16][0], BoxALMidlet.keyTable[18][0]
         };
         GameServices.KeyCodesAlphanumeric = new int[]{
            BoxALMidlet.keyTable[17][1], BoxALMidlet.keyTable[7][1], BoxALMidlet.keyTable[8][1], BoxALMidlet.keyTable[9][1], BoxALMidlet.keyTable[10][1], BoxALMidlet.keyTable[11][1], BoxALMidlet.keyTable[12][1], BoxALMidlet.keyTable[13][1], BoxALMidlet.keyTable[14][1], BoxALMidlet.keyTable[15][1], BoxALMidlet.keyTable[16][1], BoxALMidlet.keyTable[18][1]
         };
      } else if (layoutIndex != 4567) {
         // Installs the layout row itself, not a copy, so writes through actionKeyCodes change
         // layouts too.
         GameServices.actionKeyCodes = layouts[layoutIndex];
      }

   }

   /**
    * Returns an index into layouts, or 4567 when no rule fits. The first checks match slot 8 of a
    * row: a code the device reports as FIRE picks the row holding it, so -20 gives 0, 20 gives 5,
    * 8 gives 6, -8 gives 7 and -26 gives 4. A platform name containing "GX" returns 6 before any
    * probing.
    */
   final int detectPlatform() {
      if (BoxALMidlet.containsIgnoreCase(BoxALMidlet.platformName, "GX")) {
         return 6;
      } else {
         int softKeysAccepted = 1;
         if (this.mapGameAction(-20) == Canvas.FIRE) {
            return 0;
         } else if (this.mapGameAction(20) == Canvas.FIRE) {
            return 5;
         } else if (this.mapGameAction(8) == Canvas.FIRE) {
            return 6;
         } else if (this.mapGameAction(-8) == Canvas.FIRE) {
            return 7;
         } else if (this.mapGameAction(-26) == Canvas.FIRE) {
            return 4;
         } else {
            // The sentinel means the device threw for that code. If -6 or -7 is rejected,
            // softKeysAccepted becomes 0. If -202 or -203 is rejected, layout3KeysRejected becomes 1,
            // and if 105 or 106 is rejected, layout8KeysRejected becomes 1.
            if (this.mapGameAction(-6) == -1879048191) {
               softKeysAccepted = 0;
            } else if (this.mapGameAction(-7) == -1879048191) {
               softKeysAccepted = 0;
            }

            int layout3KeysRejected = 0;
            if (this.mapGameAction(-202) == -1879048191) {
               layout3KeysRejected = 1;
            } else if (this.mapGameAction(-203) == -1879048191) {
               layout3KeysRejected = 1;
            }

            // Rows 3 and 9 both use -202 and -203 or nearby codes, and this branch is taken only
            // when the device accepted -202 and -203.
            if (layout3KeysRejected == 0 && BoxALMidlet.containsIgnoreCase(BoxALMidlet.platformName, "Jbed")) {
               return !BoxALMidlet.containsIgnoreCase(BoxALMidlet.platformName, "FastBCC") ? 3 : 9;
            } else if (softKeysAccepted == 1) {
               // Layouts 1 and 2 differ only in slots 3 and 4, where -6 and -7 swap. Layout 2 is
               // chosen only on a "j2me" platform with a 128x142, 128x144 or 176x195 canvas.
               if (BoxALMidlet.containsIgnoreCase(BoxALMidlet.platformName, "j2me")) {
                  boolean goodSize = false;
                  int sw = this.getWidth();
                  int sh = this.getHeight();
                  if (sw == 128 && (sh == 142 || sh == 144)) {
                     goodSize = true;
                  }

                  if (sw == 176 && sh == 195) {
                     goodSize = true;
                  }

                  if (goodSize) {
                     return 2;
                  }
               }

               return 1;
            } else {
               int layout8KeysRejected = 0;
               if (this.mapGameAction(105) == -1879048191) {
                  layout8KeysRejected = 1;
               } else if (this.mapGameAction(106) == -1879048191) {
                  layout8KeysRejected = 1;
               }

               // Rejected -202 or -203 with accepted 105 and 106 picks row 8, which uses 105 and
               // 106. The reverse picks row 3, and any other mix gives 4567.
               if (layout3KeysRejected == 1 && layout8KeysRejected == 0) {
                  return 8;
               } else {
                  return layout3KeysRejected == 0 && layout8KeysRejected == 1 ? 3 : 4567;
               }
            }
         }
      }
   }

   /**
    * The start value is always replaced: by the device's game action, or by the sentinel when
    * getGameAction throws, as MIDP does for a code that matches no key.
    */
   private int mapGameAction(int keyCode) {
      int gameAction = Canvas.FIRE;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
         // marks a key code the device rejects
         gameAction = -1879048191;
      }

      return gameAction;
   }

   /**
    * Tests the last pointer position against a 40x30 box whose corner is (x, y), excluding its
    * edges.
    */
   private static boolean hitTest(int x, int y, int w, int h) {
      return pointerX > x && pointerX < x + 40 && pointerY > y && pointerY < y + 30;
   }

   protected final void pointerReleased(int x, int y) {
      pointerX = x;
      pointerY = y;
      // softKeyPressed is not reset, so a later release outside the boxes still sends the last
      // soft key's release.
      switch(this.softKeyPressed) {
      case 1:
         this.keyReleased(-6);
         break;
      case 2:
         this.keyReleased(-7);
      default:
         break;
      }

   }

   protected final void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      // The left box spans x 1-39 and the right box ends one pixel inside the right edge, both in
      // the bottom 30 rows. A hit goes through keyPressed, so during the splash it takes the
      // splash key path.
      if (hitTest(0, SpriteSheet.screenHeight - 30, 40, 30)) {
         this.softKeyPressed = 1;
         this.keyPressed(-6);
      } else if (hitTest(SpriteSheet.screenWidth - 40, SpriteSheet.screenHeight - 30, 40, 30)) {
         this.softKeyPressed = 2;
         this.keyPressed(-7);
      }

   }

   static {
      // Rows 0, 4, 5, 6 and 7 hold in slot 8 the code that detectPlatform tests for FIRE to choose
      // that row.
      layouts[0][1] = -1;
      layouts[0][2] = -2;
      layouts[0][3] = -21;
      layouts[0][4] = -22;
      layouts[0][5] = -5;
      layouts[0][6] = -6;
      layouts[0][8] = -20;
      layouts[1][1] = -1;
      layouts[1][2] = -3;
      layouts[1][3] = -6;
      layouts[1][4] = -7;
      layouts[1][5] = -4;
      layouts[1][6] = -2;
      layouts[1][8] = -5;
      layouts[2][1] = -1;
      layouts[2][2] = -3;
      layouts[2][3] = -7;
      layouts[2][4] = -6;
      layouts[2][5] = -4;
      layouts[2][6] = -2;
      layouts[2][8] = -5;
      layouts[3][1] = -1;
      layouts[3][2] = -3;
      layouts[3][3] = -202;
      layouts[3][4] = -203;
      layouts[3][5] = -4;
      layouts[3][6] = -2;
      layouts[3][8] = -5;
      layouts[4][1] = -59;
      layouts[4][2] = -61;
      layouts[4][3] = -1;
      layouts[4][4] = -4;
      layouts[4][5] = -62;
      layouts[4][6] = -60;
      layouts[4][8] = -26;
      layouts[5][1] = 1;
      layouts[5][2] = 2;
      layouts[5][3] = 21;
      layouts[5][4] = 22;
      layouts[5][5] = 5;
      layouts[5][6] = 6;
      layouts[5][8] = 20;
      layouts[6][1] = 1;
      layouts[6][2] = 2;
      layouts[6][3] = 21;
      layouts[6][4] = 22;
      layouts[6][5] = 5;
      layouts[6][6] = 6;
      layouts[6][8] = 8;
      layouts[7][1] = -1;
      layouts[7][2] = -2;
      layouts[7][3] = -21;
      layouts[7][4] = -22;
      layouts[7][5] = -5;
      layouts[7][6] = -6;
      layouts[7][8] = -8;
      layouts[8][1] = -1;
      layouts[8][2] = -3;
      layouts[8][3] = 105;
      layouts[8][4] = 106;
      layouts[8][5] = -4;
      layouts[8][6] = -2;
      layouts[8][8] = -5;
      layouts[9][1] = -1;
      layouts[9][2] = -3;
      layouts[9][3] = -7;
      layouts[9][4] = -8;
      layouts[9][5] = -4;
      layouts[9][6] = -2;
      layouts[9][8] = -5;
   }
}
