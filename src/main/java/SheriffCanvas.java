/*
 * Runs the game shell on one full-screen canvas. A single game thread loads resources over its
 * first eleven frames behind a splash screen. After that, each frame handles the last key press,
 * updates either the current menu screen or the running Level, applies pending level requests and
 * repaints. System key events only record codes and a bit mask, and the thread consumes them, so
 * menu logic and level changes run on that thread. Most state is static and shared with Level and
 * the menu classes. Settings, the high score table and a saved game go to a record store, and a
 * background thread can submit the top score.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance field, and static helpers such as
 * nextLevel, leaveGame and vibrate act on that shared state.
 */
public final class SheriffCanvas extends FullCanvas
{
  /**
   * Cleared by checkScreenEntry when the display comes back. The next key press outside
   * soundQuestion then restarts the music if sound is on and sets this back to true.
   */
  public boolean keyReady = true;
  public Thread gameThread = null;

  public static BPGameMIDlet midlet;
  public static SheriffCanvas instance;

  /**
   * Passed as the style argument to every MenuScreen built in loadStep.
   */
  public static int menuStyle = 1;

  /**
   * Menus are painted only while this is 0. The constructor resets it to 0.
   */
  public static int paintMode = 0;

  // 0 = menus, 1 = game
  public static int mode = 0;

  public static Image[] buttonImages;
  public static Image[] menuImages;
  public static Image[] endTableImages;

  /**
   * True while loadStep still runs once per frame. The game thread clears it after step 10.
   */
  public boolean introRunning = true;
  /**
   * True while splash pictures are shown. It is cleared at once when no splash images load,
   * otherwise after stage 2 is reached and loading has finished.
   */
  public boolean introWaiting = true;
  /**
   * Counts game-thread frames from 0. Loading happens at values 0 to 10, and key handling and
   * update start once it passes 10.
   */
  public int splashFrame = 0;
  /**
   * The splashFrame value at which stage 2 began. It is the zero point of the loading bar, and -1
   * means stage 2 has not started.
   */
  public int splashStart = -1;
  public int splashStage = 0; // 0 and 1 = splash pictures, 2 = with progress bar
  /**
   * Time of the last splash stage change. Each stage lasts 1.5 seconds from this value.
   */
  public long splashTime = 0L;

  /**
   * Indexes 0 and 1 are drawn in stage 0, and 2 and 3 from stage 1 on.
   */
  public static Image[] splashImages;

  // high score table
  public static String[] highScoreNames = new String[8];
  /**
   * Parallel to highScoreNames, with index 0 as the best entry. highScoreTexts holds the same
   * values as decimal strings for drawing.
   */
  public static int[] highScoreValues = new int[8];
  public static String[] highScoreTexts = new String[8];
  /**
   * An entry flagged true at index 0 makes the table offer sending the score.
   */
  public static boolean[] highScoreIsNew = new boolean[8];

  /**
   * Passed to Level.restoreState when a saved game is continued. saveRecords writes them together
   * with levelIndex whenever hasLevel() is true.
   */
  public static int savedLives;
  public static int savedBombs;
  public static int savedCoins;
  public static int savedScore;
  public static int savedKey;

  /**
   * Runs 0 to 19 while sendingScreen is shown, and paint draws textFrame / 5 dots.
   */
  public int textFrame; // used for dots animation after score sent

  /**
   * Also written by selectLanguage, and stored by saveRecords even when it is -1.
   */
  public static int savedLanguage = -1; // -1 = no selection

  /**
   * Set to 6 in the constructor. handleKeyPress checks the name text against it after each key.
   */
  public static int maxNameLength;

  /**
   * While true, keys go to textInput and mapKey translates only codes -6, -7 and -8, with both
   * signs.
   */
  public static boolean nameMode = false;

  /**
   * Key code held in name entry. keyPressed sets it and keyReleased clears it, and update passes
   * it to textInput.handleKeyRepeat each frame.
   */
  public int pendingKey = 0;

  // keyboard for entering highscore names
  public NameField textInput;

  /**
   * Filled from the application property just before exitGame ends the loop.
   */
  public static String appWapUrl;

  /**
   * Built in the constructor as " : ", the MIDlet-Version property, then a space.
   */
  public static String versionSuffix;

  /**
   * Null while no game is loaded. Menus return to the title, and continuing is decided through
   * hasSavedGame.
   */
  public static Level currentLevel;

  /**
   * Continue from a saved game loads a level only when this is 12 or less.
   */
  public static int levelIndex;

  /**
   * These three flags are requests from static methods. The game thread handles them after update,
   * in the order load, reset, return, and then clears them.
   */
  public static boolean loadLevelPending;
  public static boolean unloadPending;
  public static boolean returnPending;

  /**
   * True after loadGame reads a stored state with a positive first value. It makes hasLevel() true
   * even with no Level object.
   */
  public static boolean hasSavedGame;

  /**
   * Set when continueOption resumes a saved game. The game thread then builds the Level from the
   * saved values.
   */
  public static boolean continuePending;

  public static boolean returnToHighScores;

  /**
   * Once false, the game thread finishes its current frame, leaves the loop and destroys the
   * MIDlet.
   */
  public boolean running = true;
  /**
   * Set on every visible frame and by showNotify. While hidden, the first poll with it set runs
   * checkScreenEntry, which clears it, so that runs once per hidden spell.
   */
  public boolean pendingShow;

  /**
   * Last pressed key code, consumed by handleKeyPress once per frame. Of two presses inside one
   * frame, only the later is handled.
   */
  public int heldKey = 0;
  public int lastKey = 0;

  /**
   * Last released key code. It is handled after update in the same frame, then cleared.
   */
  public int releasedKey = 0;

  /**
   * OR of mapKey bits for keys currently down. keyReleased removes a bit and resetInput clears
   * all.
   */
  public static int heldMask;

  // menu related
  public static int listY;
  /**
   * Height reserved above the menu area, namely the title image height times 5/4.
   */
  public static int topOffset = 0;
  public static int titleY;
  /**
   * Height reserved below the menu area for the corner buttons: button height plus buttonMarginY,
   * times 5/4.
   */
  public static int menuBottomGap = 0;
  public static int buttonMarginX;
  public static int buttonMarginY;

  /**
   * Extra pixels between text lines: (lineHeight + 4) / 8, so a 12-pixel font gives 2.
   */
  public static int lineGap;
  public static int fontSpacing;

  /**
   * The one visible menu or text screen. Key handling, update and paint all branch on which screen
   * object this is.
   */
  public static MenuScreen currentScreen;

  // the sound question, asked on start
  public static ScrollList soundQuestion;

  // menu stack
  public static MenuScreen titleMenu;
  public static MenuScreen optionsMenu;
  public static MenuScreen highScoreMenu;
  public static MenuScreen playMenu;
  public static MenuScreen gameOptionsMenu;

  public static ScrollList exitQuestion;
  public static ScrollList aboutText;
  public static ScrollList subExitQuestion;
  public static ScrollList helpText;
  public static ScrollList newGameQuestion;
  public static ScrollList moreGamesQuestion;
  public static ScrollList sendQuestion;
  public static ScrollList sendingScreen;
  public static ScrollList sentScreen;
  public static ScrollList notSentScreen;
  public static ScrollList clearScoresQuestion;

  public static MenuOption continueOption;
  public static MenuOption newGameOption;
  public static MenuOption optionsOption;
  public static MenuOption gameOptionsOption;
  public static MenuOption helpOption;
  public static MenuOption clearScoresOption;

  public static MenuOption aboutOption;

  public static MenuOption moreGamesOption;
  public static MenuOption highScoresOption;
  public static MenuOption exitOption;
  public static MenuOption gameExitOption;
  public static MenuOption soundOption;
  public static MenuOption vibrateOption;

  public static MenuOption languageOption;
  public static MenuOption mainMenuOption;
  public static MenuScreen languageMenu;
  public static MenuOption[] languageOptions;

  /**
   * Shared generator behind randomInt.
   */
  public static Random random = new Random();


  /**
   * The level is not loaded here. The game thread loads levelIndex on its next frame, reusing
   * currentLevel unless levelIndex is 1.
   */
  public static void nextLevel()
  {
    levelIndex++;
    loadLevelPending = true;
  }

  /**
   * The game thread clears effects and resets the current level on its next frame.
   */
  public static void restartLevel()
  {
    unloadPending = true;
  }

  /**
   * Requests leaving the game on the game thread. showHighScores picks highScoreMenu instead of titleMenu as
   * the menu shown afterwards.
   */
  public static void leaveGame(boolean showHighScores)
  {
    returnToHighScores = showHighScores;
    returnPending = true;
  }

  /**
   * Runs on the game thread from handleKeyPress. It stops music, drops any loaded level, saves,
   * clears hasSavedGame and loads level 1 straight away instead of through loadLevelPending.
   */
  private void startNewGame()
  {
    stopMusic();
    if (currentLevel != null)
    {
      currentLevel.unloadLevel();
      currentLevel = null;
    }

    // Called while hasSavedGame still has its old value, so the written record keeps a saved state
    // if one existed.
    saveRecords();
    hasSavedGame = false;

    currentLevel = new Level();
    mode = 1;
    levelIndex = 1;
    currentLevel.loadLevel(levelIndex);
    // Keys pressed during the load are dropped so they do not reach the new level.
    resetInput();
  }

  /**
   * Runs on the UI thread. It loads the splash pictures, then starts the game thread, which does
   * the remaining loading through loadStep.
   */
  public SheriffCanvas(BPGameMIDlet m)
  {
    super();

    setFullScreenMode(true);

    versionSuffix = new StringBuffer().append(" : ").append(m.getAppProperty("MIDlet-Version")).append(" ").toString();

    midlet = m;
    instance = this;

    // Must come before the thread starts, because a missing splash clears introWaiting before the
    // first frame checks it.
    loadSplash();

    loadImages("/pg");

    paintMode = 0;
    nameMode = false;
    maxNameLength = 6;

    // The whole game runs in this loop: timing, splash loading, input, update, level requests,
    // then a synchronous repaint.
    gameThread = new Thread()
    {
      // Starts at 0, so the first timed frame sleeps only the 1 ms minimum.
      private long lastTime;

      public final void run()
      {
        pendingShow = true;
        splashTime = System.currentTimeMillis();
        int delta = 0;

        while (running)
        {
          // While hidden, the loop only polls every 500 ms and does no update or paint.
          if (!isShown())
          {
            /* enter the current screen again after the display comes back */
            if (pendingShow)
            {
              checkScreenEntry();
            }

            try
            {
              Thread.sleep(500);
            }
            catch (InterruptedException ex)
            {
            }

            continue;
          }

          if (mode == 0)
          {
            /* menus run at a fixed 100 ms frame */
            long sleepFor = 100 - (System.currentTimeMillis() - lastTime);
            if (sleepFor <= 1)
            {
              sleepFor = 1;
            }

            try
            {
              Thread.sleep(sleepFor);
            }
            catch (InterruptedException ex)
            {
            }

            // Menus always advance by exactly 100 ms, whatever the real time was.
            delta = 100;
            lastTime = System.currentTimeMillis();
          }
          else
          {
            if (!Level.bossActive)
            {
              /* in game the frame time follows the real elapsed time */
              try
              {
                Thread.sleep(1);
              }
              catch (InterruptedException ex)
              {
              }
              // Real elapsed milliseconds since the last frame. With lastTime 1000 and now 1017,
              // delta is 17 and lastTime becomes 1017. The first game frame after menus also
              // counts the time since the last menu frame.
              delta = (int)(System.currentTimeMillis() - lastTime);
              lastTime += delta;
            }
            else
            {
              // While Level.bossActive is set, the game runs at the same fixed 100 ms step as the
              // menus.
              long sleepFor = 100 - (System.currentTimeMillis() - lastTime);
              if (sleepFor <= 1)
              {
                sleepFor = 1;
              }

              try
              {
                Thread.sleep(sleepFor);
              }
              catch (InterruptedException ex)
              {
              }

              delta = 100;
              lastTime = System.currentTimeMillis();
            }
          }

          // Marks that the display was seen, so the next hidden period runs checkScreenEntry once.
          pendingShow = true;

          /* load resources step by step while the splash is shown */
          if (introRunning)
          {
            // Loading is spread over frames 0 to 10, one step per frame, so the splash keeps
            // repainting. The steps depend on each other's order: Atlas and lineGap come before
            // the screens, the screens before the options that point at them, and the options
            // before loadGame(false) writes vibrateOption.
            loadStep(splashFrame);

            // loadStep runs for frames 0 to 10, 11 calls. At frame 10 loading ends and splashFrame
            // becomes 11, so input and update start in that same iteration.
            if (splashFrame > 9)
            {
              introRunning = false;
            }
            splashFrame++;

            /* skip input for now... */
            heldKey = 0;
            // Presses during loading are discarded. Only lastKey and heldKey are cleared, not
            // heldMask.
            lastKey = 0;
          }

          /* advance the splash pictures every 1.5 seconds */
          if (introWaiting)
          {
            // Stage 0 moves to 1 after 1.5 s and 1 to 2 after 3 s. Later ticks only restart the
            // timer.
            long elapsed = System.currentTimeMillis() - splashTime;
            if (elapsed > 1500)
            {
              if (splashStage < 2)
              {
                splashStage++;
              }
              splashTime = System.currentTimeMillis();
              if (splashStage == 2 && splashStart == -1)
              {
                splashStart = splashFrame;
              }
            }

            // The splash stays until both stage 2 is reached and loading has finished, then its
            // images are released.
            if (splashStage >= 2 && !introRunning)
            {
              releaseSplash();

              introWaiting = false;
            }
          }

          if (splashFrame > 10)
          {
            // Order within a frame: the press is handled, then the world updates with delta, then
            // the release, so a quick tap still counts as a press for one update.
            if (heldKey != 0)
            {
              handleKeyPress();
              heldKey = 0;
            }

            update(delta);

            if (releasedKey != 0)
            {
              handleKeyRelease();
              releasedKey = 0;
            }

            // handle level loading/unloading
            if (loadLevelPending)
            {
              // Level 1 gets a fresh Level object and a save. Later levels unload and reload into
              // the same object.
              if (levelIndex == 1)
              {
                currentLevel = new Level();
                currentLevel.loadLevel(levelIndex);
                saveRecords();
              }
              else
              {
                currentLevel.unloadLevel();
                currentLevel.loadLevel(levelIndex);
              }

              loadLevelPending = false;
              resetInput();
            }

            if (unloadPending)
            {
              // Effects are cleared before the level resets, then the request is dropped.
              Level.clearEffects();
              currentLevel.resetLevel();
              unloadPending = false;
            }

            if (returnPending)
            {
              if (currentLevel != null)
              {
                currentLevel.unloadLevel();
                currentLevel = null;
              }
              // Switches to menus before openScreen, so the next frame updates the menu and not
              // the level.
              mode = 0;

              // returnToHighScores selects highScoreMenu (the high score table) over titleMenu as the
              // screen shown after leaving the game.
              openScreen(returnToHighScores ? highScoreMenu : titleMenu, null, 0);

              returnPending = false;

              // currentLevel is already null, so saveRecords stores a game only if hasSavedGame is
              // set.
              playMusic(0, true);
              saveRecords();
            }

            if (continuePending)
            {
              stopMusic();

              // For levelIndex above 12, no level is built and mode stays 0, but the flag is still
              // cleared.
              if (levelIndex <= 12)
              {
                currentLevel = new Level();
                mode = 1;
                Level.restoreState(savedLives, savedBombs, savedCoins, savedScore, savedKey);
                currentLevel.loadLevel(levelIndex);
              }
              continuePending = false;
              resetInput();
            }
          }

          // serviceRepaints blocks until paint has run, so each frame is drawn before the next
          // starts.
          repaint();
          serviceRepaints();
        }

        // Reached only after running is set false by exitGame.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
      }

    };
    gameThread.start();
  }

  /**
   * Runs on the game thread while the canvas is hidden. After loading it stops music and replays a
   * release for the last pressed key, so no key stays stuck. A loaded game outside name entry is
   * paused into playMenu.
   */
  public final void checkScreenEntry()
  {
    if (splashFrame > 9)
    {
      stopMusic();
      // Read before resetInput clears it. keyReleased then sets releasedKey again, so
      // handleKeyRelease still runs on the next visible frame.
      int key = lastKey;
      resetInput();
      keyReleased(key);

      if (mode == 1 && !nameMode && currentLevel != null && currentLevel.loaded)
      {
        /* pause the running game when the display comes back */
        currentScreen = playMenu;
        currentScreen.relayout();
        mode = 0;
      }
    }

    pendingShow = false;

    keyReady = false;
    // keyReady false makes the next key press restart the music.
    pendingKey = 0;
  }

  /**
   * Hiding needs no work here. The game thread notices through isShown() and stops updating.
   */
  public final void hideNotify()
  {
  }

  public final void showNotify()
  {
    pendingShow = true;
  }

  /**
   * The loop ends after the current frame and then destroys the MIDlet.
   */
  private void exitGame()
  {
    running = false;
    stopMusic();
  }

  /**
   * One frame of logic. Name entry and the send reply are processed first, then the menu ticks in
   * mode 0, or the level updates in mode 1.
   */
  public final void update(int delta)
  {
    if (nameMode)
    {
      textInput.advanceTimers(delta);
      textInput.handleKeyRepeat(pendingKey);
    }

    if (currentScreen == sendingScreen)
    {
      // One dot more every 5 frames, up to 3 dots, then the cycle restarts at none.
      textFrame++;
      if (textFrame >= 20)
      {
        textFrame = 0;
      }
    }

    // The reply is consumed here on the game thread. Only an exact match with the fixed reply text
    // leads to sentScreen; any other reply leads to notSentScreen.
    if (replyPending)
    {
      currentScreen = (serverReply.compareTo("INF/Wynik zostal wprowadzony.") == 0) ? sentScreen : notSentScreen;
      currentScreen.relayout();

      replyPending = false;
    }

    // In menus only the screen ticks, and a level under playMenu stays frozen.
    if (mode == 0)
    {
      currentScreen.tick();
      return;
    }

    if (currentLevel != null)
    {
      currentLevel.update(delta);
    }
  }

  /**
   * k is a mapKey bit, so isKeyHeld(4) is true while code -3 or 52 is down. All bits are positive,
   * so > 0 works.
   */
  public static boolean isKeyHeld(int k)
  {
    if ((heldMask & k) > 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Forgets all pending and held keys. Called after screen changes and level loads so stale input
   * is not replayed.
   */
  public final void resetInput()
  {
    heldKey = 0;
    lastKey = 0;
    releasedKey = 0;
    heldMask = 0;
  }

  /**
   * Runs on the UI thread and only records the key. The game thread handles it through
   * handleKeyPress on its next frame.
   */
  public final void keyPressed(int keyCode)
  {
    heldKey = keyCode;
    lastKey = keyCode;

    // mapKey reads nameMode, so in name entry only the soft-key bits enter the mask.
    heldMask |= mapKey(keyCode);

    if (nameMode)
    {
      pendingKey = heldKey;
    }
  }

  /**
   * Clears only this key's bit, so other held keys stay in heldMask.
   */
  public final void keyReleased(int keyCode)
  {
    heldMask &= ~mapKey(keyCode);

    releasedKey = keyCode;
    if (nameMode)
    {
      textInput.resetTimers();
      pendingKey = 0;
    }
  }

  /**
   * Handles the frame's key press. In menus, 1024 and 256 confirm, 2048 goes back, 4 and 8 toggle
   * settings and other keys go to the screen. Each branch returns after it acts. In game the
   * mapped key goes to the level.
   */
  public final void handleKeyPress()
  {
    int k = mapKey(heldKey);

    /* first key after the display came back restarts the music */
    if (!keyReady && currentScreen != soundQuestion)
    {
      if (soundOption.optionIndex > 0)
      {
        playMusic(0, true);
      }
      keyReady = true;
    }

    // Name entry receives the raw key code, not the mapped bit.
    if (nameMode)
    {
      textInput.pressKey(heldKey);

      // Code -7 is fed back to textInput when the text grows past maxNameLength.
      if (textInput.getText().length() > maxNameLength)
      {
        textInput.pressKey(-7);
      }

      currentScreen.relayout();
    }

    if (mode == 0)
    {
      // Only code -6 (1024) leaves for the more-games address. Code -5 and 5 do nothing here.
      if (currentScreen == moreGamesQuestion && k == 1024)
      {
        appWapUrl = midlet.getAppProperty("PLAYDO-WAP");
        exitGame();
        return;
      }

      if (currentScreen == newGameQuestion && (k == 1024 || k == 256))
      {
        startNewGame();
        return;
      }

      // Back on the pause menu resumes the game without resetting input.
      if (currentScreen == playMenu && k == 2048)
      {
        mode = 1;
        return;
      }

      /* Music and Vibro can be toggled from the options or the pause menu */
      if (k == 4 && (currentScreen == optionsMenu || currentScreen == gameOptionsMenu))
      {
        MenuOption o = currentScreen.getSelectedItem();

        if (o == soundOption)
        {
          if (soundOption.optionIndex == 1)
          {
            soundOption.optionIndex = 0;
            stopMusic();
          }
          else
          {
            soundOption.optionIndex = 1;
            playMusic(0, true);
          }
        }

        if (o == vibrateOption)
        {
          if (vibrateOption.optionIndex == 1)
          {
            vibrateOption.optionIndex = 0;
          }
          else
          {
            vibrateOption.optionIndex = 1;
            // The 300 ms pulse confirms vibra is now on.
            vibrate(300);
          }
          saveRecords();
        }
        return;
      }
      if (k == 8 && (currentScreen == optionsMenu || currentScreen == gameOptionsMenu))
      {
        MenuOption o = currentScreen.getSelectedItem();

        if (o == soundOption)
        {
          if (soundOption.optionIndex == 1)
          {
            soundOption.optionIndex = 0;
            stopMusic();
          }
          else
          {
            soundOption.optionIndex = 1;
            playMusic(0, true);
          }
        }

        if (o == vibrateOption)
        {
          if (vibrateOption.optionIndex == 1)
          {
            vibrateOption.optionIndex = 0;
          }
          else
          {
            vibrateOption.optionIndex = 1;
            vibrate(300);
          }
          saveRecords();
        }
        return;
      }

      // Back key: the sent screen returns to the table, and ScrollLists handle it themselves.
      // Other screens go to their parent, while titleMenu and playMenu jump to their last item.
      if (k == 2048)
      {
        if (currentScreen == sentScreen)
        {
          currentScreen = highScoreMenu;
          currentScreen.relayout();
          return;
        }

        /* the first language choice cannot be cancelled */
        if (currentScreen == languageMenu && currentScreen.parent == soundQuestion)
        {
          return;
        }

        if (currentScreen != titleMenu && currentScreen != playMenu)
        {
          if (currentScreen instanceof ScrollList)
          {
            currentScreen.handleKey(k);
            return;
          }

          if (currentScreen.parent != null)
          {
            currentScreen = currentScreen.parent;
          }
          currentScreen.relayout();
          return;
        }

        // On both root menus the last item is the exit option, so back selects exit without
        // activating it.
        currentScreen.setSelectedIndex(currentScreen.items.size() - 1);
        return;
      }

      // Past this point k is 256 or 1024, a confirm.
      if (k != 256 && k != 1024)
      {
        currentScreen.handleKey(k);
        return;
      }

      if (currentScreen == languageMenu && (k == 1024 || k == 256))
      {
        MenuScreen next;
        MenuScreen parent;
        int index;

        // store language
        selectLanguage(currentScreen.selectedIndex, false);

        saveRecords();

        // Opened from the options, the list returns there, and 100 keeps the options selection. On
        // first start it continues to soundQuestion instead.
        if (currentScreen.parent != optionsMenu)
        {
          next = soundQuestion;
          parent = null;
          index = 0;
        }
        else
        {
          next = currentScreen.parent;
          parent = null;
          index = 100;
        }

        openScreen(next, parent, index);
        return;
      }

      if (currentScreen == exitQuestion)
      {
        exitGame();
        return;
      }

      if (currentScreen == sendQuestion)
      {
        currentScreen = sendingScreen;
        currentScreen.relayout();
        startScoreThread();
        return;
      }

      // Sets sendQuestion's parent so back from it returns to the table. The checks below then run
      // with sendQuestion as currentScreen.
      if (currentScreen == highScoreMenu && highScoreIsNew[0])
      {
        currentScreen = sendQuestion;
        currentScreen.relayout();
        currentScreen.parent = highScoreMenu;
      }

      // Any key that reaches here is a confirm, so sound is switched on before the title opens.
      if (currentScreen == soundQuestion)
      {
        // Confirming on soundQuestion switches the music on before the title menu opens.
        if (k == 1024 || k == 256)
        {
          soundOption.optionIndex = 1;
          playMusic(0, true);
          keyReady = true;
        }
        else
        {
          if (k == 2048)
          {
            soundOption.optionIndex = 0;
          }
        }

        openScreen(titleMenu, null, 0);

        return;
      }

      if (currentScreen == clearScoresQuestion)
      {
        /* clear score table */
        initHighScores();

        saveRecords();

        // Returns to the menu that opened the question, keeping that menu's own parent.
        openScreen(clearScoresQuestion.parent, clearScoresQuestion.parent.parent, 0);

        return;
      }

      MenuOption o = currentScreen.getSelectedItem();

      if (o != null && o.enabled)
      {
        // On the pause menu the option's submenu opens. continueOption also switches back to game
        // mode, and mainMenuOption restarts the title music.
        if (currentScreen == playMenu)
        {
          if (o == continueOption)
          {
            mode = 1;
            resetInput();
          }

          o.activateSubmenu(playMenu);

          if (o == gameOptionsOption)
          {
            currentScreen.relayout();
          }

          if (o == mainMenuOption)
          {
            playMusic(0, true);
          }

          return;
        }

        if (currentScreen != gameOptionsMenu && currentScreen != optionsMenu)
        {
          if (currentScreen == subExitQuestion || currentScreen == exitQuestion)
          {
            exitGame();
            return;
          }
        }
        else
        {
          if (o == soundOption)
          {
            if (soundOption.optionIndex == 1)
            {
              soundOption.optionIndex = 0;
              stopMusic();
              return;
            }
            soundOption.optionIndex = 1;
            playMusic(0, true);
            return;
          }

          if (o == vibrateOption)
          {
            if (vibrateOption.optionIndex == 1)
            {
              vibrateOption.optionIndex = 0;
            }
            else
            {
              vibrateOption.optionIndex = 1;
              vibrate(300);
            }
            saveRecords();
            return;
          }

          if (o == languageOption)
          {
            openScreen(languageMenu, optionsMenu, 0);
            return;
          }

          if (o == clearScoresOption)
          {
            if (currentScreen == gameOptionsMenu)
            {
              o.activateSubmenu(gameOptionsMenu);
              return;
            }
            o.activateSubmenu(optionsMenu);
            return;
          }
        }

        // Options whose activateSubmenu(titleMenu) returns false are handled here, which covers
        // continue and new game.
        if (!o.activateSubmenu(titleMenu))
        {
          if (o == continueOption)
          {
            // A level still in memory resumes directly, and Level.startLevel is called.
            if (currentLevel != null)
            {
              mode = 1;
              resetInput();

              Level.startLevel();
              return;
            }
            // A saved game is continued by the game thread through continuePending, using the
            // stored values.
            if (hasSavedGame)
            {
              // continue from the saved level
              hasSavedGame = false;
              continuePending = true;
              return;
            }
          }
          else if (o == newGameOption)
          {
            // ask before replacing a running or saved game
            if (hasLevel())
            {
              openScreen(newGameQuestion, titleMenu, 0);
              currentScreen.scrollPosition = 0;
              currentScreen.relayout();
              return;
            }
            // With no running or saved game, a new one starts without asking.
            startNewGame();
          }
        }
        return;
      }
      return;
    }

    if (currentLevel != null)
    {
      // In game the level receives the mapped bit, 0 for unmapped keys.
      currentLevel.onKeyPressed(k);
    }
  }

  /**
   * Handles the frame's key release: menus stop scrolling, and in game the level may start.
   */
  public final void handleKeyRelease()
  {
    mapKey(releasedKey);

    if (mode == 0)
    {
      currentScreen.stopScroll();
      return;
    }

    if (currentLevel != null)
    {
      currentLevel.tryStartLevel();
    }
  }

  /**
   * One loading step per frame while the splash shows. Steps 0, 4 and 10 do nothing.
   */
  public final void loadStep(int step)
  {
    if (step == 0)
    {
      return;
    }

    if (step == 1)
    {
      // load the stored language choice only
      loadGame(true);

      // Must follow loadGame(true) because selectLanguage below uses the stored savedLanguage.
      Atlas.init(midlet, false, true);

      int lineHeight = Atlas.lineHeight(0);
      lineGap = (lineHeight + 4) / 8;
      fontSpacing = (lineHeight + 4) / 8;

      fontSpacing = 0;

      // The first language is selected so its texts exist, but savedLanguage goes back to -1 so frame 9
      // still shows the language choice when there is more than one language.
      if (savedLanguage == -1)
      {
        /* select first language as default choice, but keep it unsaved */
        selectLanguage(0, true);
        savedLanguage = -1;
        return;
      }

      /* restore last choice */
      selectLanguage(savedLanguage, true);
      return;
    }
    if (step == 2)
    {
      currentLevel = new Level();

      currentLevel = null;

      return;
    }
    if (step == 3)
    {
      // Sizes come from the first button image. A 32 by 16 button gives marginX 8, marginY 4 and
      // menuBottomGap (16 + 4) * 5 / 4 = 25.
      buttonImages = loadImages("/m");
      buttonMarginX = buttonImages[0].getWidth() / 4;
      buttonMarginY = buttonImages[0].getWidth() / 8;
      menuBottomGap = buttonImages[0].getHeight() + buttonMarginY;
      menuBottomGap = menuBottomGap * 5 / 4;

      menuImages = loadImages("/menu");
      // A 20-pixel title image gives topOffset 25.
      topOffset = menuImages[2].getHeight();
      topOffset = topOffset * 5 / 4;

      int zoom = 1;
      if (Level.mirrorDraw)
      {
        zoom = 2;
      }

      if (128 / zoom > 240)
      {
        titleY = menuImages[2].getHeight() / 2;
        topOffset += titleY;
      }

      try
      {
        endTableImages = instance.loadImages("/endTable");
      }
      catch (Exception e)
      {
        return;
      }

      return;
    }
    if (step == 4)
    {
      return;
    }
    if (step == 5)
    {
      // create menu stack
      titleMenu = new MenuScreen(menuStyle, null);
      optionsMenu = new MenuScreen(menuStyle, titleMenu);
      highScoreMenu = new MenuScreen(menuStyle, titleMenu);

      playMenu = new MenuScreen(menuStyle, null);
      playMenu.align = 0;
      gameOptionsMenu = new MenuScreen(menuStyle, playMenu);

      soundQuestion = new ScrollList(15, titleMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);

      exitQuestion = new ScrollList(37, titleMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);

      sendQuestion = new ScrollList(39, highScoreMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);
      sendingScreen = new ScrollList(40, highScoreMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);
      sentScreen = new ScrollList(41, titleMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);
      notSentScreen = new ScrollList(42, titleMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);
      // Its parent is exitQuestion.
      subExitQuestion = new ScrollList(37, exitQuestion, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);

      aboutText = new ScrollList(34, titleMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, true);
      helpText = new ScrollList(32, titleMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, true);
      newGameQuestion = new ScrollList(46, titleMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);
      moreGamesQuestion = new ScrollList(45, titleMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, true);
      clearScoresQuestion = new ScrollList(38, optionsMenu, lineGap, Graphics.HCENTER | Graphics.VCENTER, false);

      return;
    }
    if (step == 6)
    {
      // Loads the music, so playMusic has a player from here on.
      loadMusic();

      // language selection menu
      languageMenu = new MenuScreen(menuStyle, null);
      // One option per available language, with text ids 1000 + i. The selected index is the
      // language index.
      languageOptions = new MenuOption[Atlas.count()];
      for (int i = 0; i < Atlas.count(); i++)
      {
        languageOptions[i] = new MenuOption(1000 + i, null);
        languageMenu.addItem(languageOptions[i]);
      }

      return;
    }
    // Options point at the screens built in steps 5 and 6, so this step must follow them.
    if (step == 7)
    {
      continueOption = new MenuOption(18, null);
      newGameOption = new MenuOption(19, null);
      optionsOption = new MenuOption(20, optionsMenu);

      gameOptionsOption = new MenuOption(20, gameOptionsMenu);
      helpOption = new MenuOption(22, helpText);
      clearScoresOption = new MenuOption(28, clearScoresQuestion);

      highScoresOption = new MenuOption(21, highScoreMenu);
      aboutOption = new MenuOption(24, aboutText);
      moreGamesOption = new MenuOption(23, moreGamesQuestion);

      exitOption = new MenuOption(25, exitQuestion);

      // Defaults: sound off, vibra on. Step 8 replaces vibra from the record, and the sound
      // question sets sound.
      soundOption = new MenuOption(26, 30, 2);
      soundOption.optionIndex = 0;

      vibrateOption = new MenuOption(27, 30, 2);
      vibrateOption.optionIndex = 1;

      languageOption = new MenuOption(29, languageMenu);

      titleMenu.addItem(continueOption);
      titleMenu.addItem(newGameOption);
      titleMenu.addItem(optionsOption);
      titleMenu.addItem(highScoresOption);
      titleMenu.addItem(helpOption);
      titleMenu.addItem(moreGamesOption);
      titleMenu.addItem(aboutOption);
      titleMenu.addItem(exitOption);

      gameExitOption = new MenuOption(36, exitQuestion);
      mainMenuOption = new MenuOption(35, titleMenu);

      // continueOption and helpOption are the same objects as in titleMenu, so handleKeyPress
      // tells them apart by currentScreen.
      playMenu.addItem(continueOption);
      playMenu.addItem(gameOptionsOption);
      playMenu.addItem(helpOption);
      playMenu.addItem(mainMenuOption);
      playMenu.addItem(gameExitOption);

      // Both option menus share the same sound and vibra objects, so a change shows in both.
      optionsMenu.addItem(soundOption);
      gameOptionsMenu.addItem(soundOption);

      optionsMenu.addItem(vibrateOption);
      gameOptionsMenu.addItem(vibrateOption);

      // The language entry appears only when more than one language exists.
      if (Atlas.count() > 1)
      {
        optionsMenu.addItem(languageOption);
      }
      optionsMenu.addItem(clearScoresOption);

      return;
    }
    if (step == 8)
    {
      // Defaults go in first, so any part of the record that cannot be read keeps the default
      // table.
      initHighScores();

      loadGame(false);

      return;
    }
    // Opens the first screen. Its parent is where back or confirm leads next.
    if (step == 9)
    {
      MenuScreen first, second;

      // With no stored choice and several languages, the language list comes first and then soundQuestion;
      // otherwise soundQuestion leads to the title menu.
      if (savedLanguage == -1)
      {
        if (Atlas.count() > 1)
        {
          first = languageMenu;
          second = soundQuestion;
        }
        else
        {
          first = soundQuestion;
          second = titleMenu;
        }
      }
      else
      {
        first = soundQuestion;
        second = titleMenu;
      }

      openScreen(first, second, 0);
    }
  }

  /**
   * A null newParent keeps the current parent. selection 100 keeps the current selection, and any
   * other value becomes selectedIndex.
   */
  public static void openScreen(MenuScreen screen, MenuScreen newParent, int selection)
  {
    currentScreen = screen;

    if (newParent != null)
    {
      currentScreen.parent = newParent;
    }

    // 100 keeps the current selection
    if (selection != 100)
    {
      currentScreen.selectedIndex = selection;
    }

    currentScreen.relayout();
  }

  /**
   * With setup true only the language data and savedLanguage change. This is needed at splash frame 1,
   * before any menu exists to be laid out.
   */
  private static void selectLanguage(int index, boolean setup)
  {
    // Loads the chosen language's texts through Atlas and prepares texts 41 and 42 for 128-pixel
    // boxes.
    Atlas.select(midlet, index);
    Atlas.split(41, 128, true);
    Atlas.split(42, 128, true);

    savedLanguage = index;

    if (setup)
    {
      return;
    }

    // Every screen rebuilds its items so the new language shows without reopening.
    languageMenu.refreshItems();

    titleMenu.refreshItems();
    playMenu.refreshItems();
    optionsMenu.refreshItems();
    gameOptionsMenu.refreshItems();
    highScoreMenu.refreshItems();

    exitQuestion.refreshItems();
    aboutText.refreshItems();
    subExitQuestion.refreshItems();
    helpText.refreshItems();
    newGameQuestion.refreshItems();
    moreGamesQuestion.refreshItems();
    newGameQuestion.refreshItems();

    soundQuestion.refreshItems();
    notSentScreen.refreshItems();
    sendQuestion.refreshItems();
    sentScreen.refreshItems();
    sendingScreen.refreshItems();

    if (currentLevel != null)
    {
      currentLevel.updateTitle();
    }
  }

  /**
   * Reads a bundle resource: an int count, then for each image an int byte length and that many
   * bytes. A length of 0 or less leaves a null slot. Any failure returns null for the whole array,
   * so two images of 100 and 0 bytes give an image and a null.
   */
  private Image[] readImages(String aName)
  {
    InputStream inputStream = null;
    DataInputStream dataStream = null;
    Image[] images;

    try
    {
      inputStream = getClass().getResourceAsStream(aName);
      dataStream = new DataInputStream(inputStream);

      int imagesCt = dataStream.readInt();
      images = new Image[imagesCt];
      for (int i = 0; i < imagesCt; i++)
      {
        int imageLen = dataStream.readInt();
        if (imageLen > 0)
        {
          byte[] imgData = new byte[imageLen];
          for (int j = 0; j < imageLen; j++)
          {
            imgData[j] = dataStream.readByte();
          }
          images[i] = Image.createImage(imgData, 0, imgData.length);
        }
        else
        {
          images[i] = null;
        }
      }
      dataStream.close();
      dataStream = null;
      inputStream = null;
    }
    catch (Exception ex)
    {
      System.out.println("loadImages Exception: B\u0142\u0105d pliku o nazwie:  " + aName);
      images = null;
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (Exception e)
        {
        }
      }

      if (dataStream != null)
      {
        try
        {
          dataStream.close();
        }
        catch (Exception e)
        {
        }
      }
    }

    return images;
  }

  /**
   * Returns the same Image object it receives; nothing is duplicated.
   */
  public static Image copyImage(Image image)
  {
    return image;
  }

  public final Image[] loadImages(String s)
  {
    return readImages(s);
  }

  /**
   * Loads a single image resource, or returns null on any failure.
   */
  public static Image loadImage(String name)
  {
    try
    {
      return Image.createImage(name);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  // optionally snaps the position to even coordinates
  public static void drawImageAligned(Image image, int x, int y, int anchor, Graphics g, boolean even)
  {
    if (even)
    {
      x &= ~1;
      y &= ~1;
    }
    g.drawImage(image, x, y, anchor);
  }

  private void loadSplash()
  {
    splashImages = loadImages("/s");
    if (splashImages == null)
    {
      // no splash pictures, do not wait for them
      introWaiting = false;
    }
  }

  /**
   * Drops the references so the splash memory can be reclaimed. paint then skips the splash
   * branch.
   */
  public static void releaseSplash()
  {
    if (splashImages != null)
    {
      for (int i = 0; i < splashImages.length; i++)
      {
        splashImages[i] = null;
      }
      splashImages = null;
    }
  }

  /**
   * True when a level is loaded or a saved game is waiting to be continued.
   */
  public static boolean hasLevel()
  {
    if (currentLevel == null && !hasSavedGame)
    {
      return false;
    }
    return true;
  }

  /**
   * Resets the eight default entries with descending scores and matching texts. Clearing the flags
   * means no send is offered.
   */
  private static void initHighScores()
  {
    highScoreNames[0] = "WIESIO";
    highScoreValues[0] = 20000;
    highScoreTexts[0] = "20000";

    highScoreNames[1] = "GIANA";
    highScoreValues[1] = 15000;
    highScoreTexts[1] = "15000";

    highScoreNames[2] = "TAREK";
    highScoreValues[2] = 10000;
    highScoreTexts[2] = "10000";

    highScoreNames[3] = "EBI";
    highScoreValues[3] = 7500;
    highScoreTexts[3] = "7500";

    highScoreNames[4] = "TOFIK";
    highScoreValues[4] = 5000;
    highScoreTexts[4] = "5000";

    highScoreNames[5] = "FLORA";
    highScoreValues[5] = 3500;
    highScoreTexts[5] = "3500";

    highScoreNames[6] = "JAUN";
    highScoreValues[6] = 2000;
    highScoreTexts[6] = "2000";

    highScoreNames[7] = "FIONA";
    highScoreValues[7] = 1500;
    highScoreTexts[7] = "1500";

    for (int i = 0; i < highScoreIsNew.length; i++)
    {
      highScoreIsNew[i] = false;
    }
  }


  /**
   * Paints a fixed 128 by 128 area. After loading and the splash, it draws menus or the level,
   * then the name field on top. Before that it draws the splash stage.
   */
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 128, 128);

    if (!introWaiting && !introRunning)
    {
      if (mode == 0)
      {
        if (paintMode == 0)
        {
          clearBackground(g);

          // The pause menu is drawn over the level, with no menu background.
          if (currentScreen != playMenu)
          {
            drawMenuBackground(g);
          }

          if (currentScreen != playMenu && currentScreen != gameOptionsMenu)
          {
            if (currentScreen == highScoreMenu)
            {
              drawHighScores(g);
            }
            else if (currentScreen == sendingScreen)
            {
              /* waiting text with animated dots */
              int size = Atlas.textWidth(40, 0);
              int tx = (128 - size) / 2;
              int ty = (128 - Atlas.textHeight(40)) / 2;
              Atlas.drawText(40, 0, tx, ty, g, Graphics.LEFT);
              g.setClip(0, 0, 128, 128);

              tx += size;
              for (int i = 0; i < (textFrame / 5); i++)
              {
                Atlas.drawChar('.', tx, ty, 0, g);
                g.setClip(0, 0, 128, 128);
                tx += Atlas.textWidth(".", 0, fontSpacing) + fontSpacing;
              }
            }
            else if (currentScreen == sentScreen)
            {
              Atlas.drawTextBox(41, 0, 0, 0, 0, 128, 128, g, Graphics.HCENTER | Graphics.VCENTER, lineGap);
              g.setClip(0, 0, 128, 128);

              // Only the right corner button, image 0, is shown.
              drawMenuButtons(g, -100, 0);
            }
            else if (currentScreen == notSentScreen)
            {
              Atlas.drawTextBox(42, 0, 0, 0, 0, 128, 128, g, Graphics.HCENTER | Graphics.VCENTER, lineGap);
              g.setClip(0, 0, 128, 128);

              drawMenuButtons(g, -100, 0);
            }
            else
            {
              g.setClip(0, 0, 128, 128);

              // Other screens paint themselves centred on x 64, starting at listY.
              currentScreen.paint(g, 64, listY);
            }
          }
          else
          {
            /* in game menus are drawn over the level */
            if (currentLevel != null)
            {
              currentLevel.paintFrame(g);
            }

            currentScreen.paint(g, 64, listY);
          }
        }
      }
      else
      {
        if (currentLevel != null)
        {
          currentLevel.paintFrame(g);
        }
      }

      /* visible text enter on top of menu */
      if (nameMode)
      {
        textInput.paint(g);
      }
    }
    else if (splashImages != null)
    {
      // Splash stages: stage 0 shows images 0 and 1, and later stages show 2 and 3.
      g.setColor(0x000000);
      g.fillRect(0, 0, 128, 128);

      if (splashStage >= 2)
      {
        g.drawImage(splashImages[3], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(splashImages[2], 64, 128 - (splashImages[2].getHeight() * 3) / 2, Graphics.HCENTER | Graphics.VCENTER);

        int outlineColor = 0x000000;
        int barColor = 0xFFFFFF;
        int backColor = 0xFF0000;

        if (splashFrame < 10)
        {
          // Bar at y 93, since 96 - 6/2 = 93. With splashStart 4 and splashFrame 7, it fills 3 of
          // 6 steps, 31 pixels.
          drawBar(g, 96 - panelMargin() / 2, splashFrame - splashStart, 10 - splashStart, outlineColor, barColor, backColor);
        }

        return;
      }

      if (splashStage == 1)
      {
        g.drawImage(splashImages[3], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(splashImages[2], 64, 128 - (splashImages[2].getHeight() * 3) / 2, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }

      if (splashStage == 0)
      {
        g.drawImage(splashImages[1], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(splashImages[0], 64, 128 - (splashImages[0].getHeight() * 3) / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
  }


  public static void clearBackground(Graphics g)
  {
    g.setColor(0xEFCEAD);
    g.fillRect(0, 0, 128, 128);
  }

  private static void drawMenuBackground(Graphics g)
  {
    g.drawImage(menuImages[2], (128 - menuImages[2].getWidth()) / 2, titleY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Fixed margin of 6 pixels, used to place the splash bar.
   */
  private static int panelMargin()
  {
    return 6;
  }

  // progress bar of 64 x 6 pixels starting at x = 32
  public static void drawBar(Graphics g, int y, int value, int total, int outlineColor, int barColor, int backColor)
  {
    try
    {
      g.setColor(backColor);
      g.fillRect(32, y, 64, 6);
      int fill = value * 62 / total;

      g.setColor(barColor);
      g.fillRect(33, y + 1, fill, 4);

      g.setColor(outlineColor);
      g.drawRect(32, y, 63, 5);
    }
    catch (Exception e)
    {
    }
  }


  // draws a panel built from the 3x3 end table pieces and returns its height
  public static int drawPanel(String[] texts, int font, int spacing, boolean scoreTable, Graphics g)
  {
    int panelWidth;
    int panelHeight;

    if (scoreTable)
    {
      panelWidth = 128;
      panelHeight = 112;
      if (112 > 128 - topOffset - menuBottomGap)
      {
        panelHeight = 128 - topOffset - menuBottomGap;
      }
    }
    else
    {
      panelWidth = 128;
      panelHeight = 96;
      // widen the panel to the longest text
      for (int i = 0; i < texts.length; i++)
      {
        // The text width plus half the two side pieces' widths.
        int size = Atlas.textWidth(texts[i], font, spacing) + (endTableImages[3].getWidth() + endTableImages[5].getWidth()) / 2;

        if (size > panelWidth)
        {
          panelWidth = size;
        }
      }
    }

    // subtract side blocks
    panelWidth -= endTableImages[0].getWidth() + endTableImages[2].getWidth();
    panelHeight -= endTableImages[0].getHeight() + endTableImages[6].getHeight();

    // Rounds up to whole tiles, then drops one if the panel would pass 128. With 112 pixels left,
    // 10-pixel tiles give 12, and 12*10 + 16 = 136, so it drops to 11.
    int blocksX = panelWidth / endTableImages[1].getWidth();
    if (blocksX * endTableImages[1].getWidth() < panelWidth)
    {
      blocksX++;
    }
    if (blocksX * endTableImages[1].getWidth() +
        (endTableImages[0].getWidth()) + endTableImages[2].getWidth() > 128)
    {
      blocksX--;
    }

    // Rounds to the nearest whole row: 96 pixels with 8-pixel rows gives (96 + 4) / 8 = 12 rows.
    int blocksY = (panelHeight + endTableImages[4].getHeight() / 2) / endTableImages[3].getHeight();

    panelWidth = blocksX * endTableImages[1].getWidth() + (endTableImages[0].getWidth()) + endTableImages[2].getWidth();
    panelHeight = blocksY * endTableImages[3].getHeight() +
         (endTableImages[0].getHeight()) + endTableImages[6].getHeight();

    int posX = (128 - panelWidth) / 2;
    // Vertically centred in the menu area, below topOffset.
    int posY = (128 - topOffset - menuBottomGap - panelHeight) / 2 + topOffset;

    // top row
    g.drawImage(endTableImages[0], posX, posY, Graphics.TOP | Graphics.LEFT);

    posX += (endTableImages[0].getWidth());
    for (int i = 0; i < blocksX; i++)
    {
      g.drawImage(endTableImages[1], posX + i * endTableImages[1].getWidth(), posY, Graphics.TOP | Graphics.LEFT);
    }
    posX += blocksX * endTableImages[1].getWidth();
    g.drawImage(endTableImages[2], posX, posY, Graphics.TOP | Graphics.LEFT);

    // middle rows
    posY += endTableImages[0].getHeight();
    for (int j = 0; j < blocksY; j++)
    {
      posX = (128 - panelWidth) / 2;
      g.drawImage(endTableImages[3], posX, posY, Graphics.TOP | Graphics.LEFT);

      posX += endTableImages[3].getWidth();
      for (int i = 0; i < blocksX; i++)
      {
        g.drawImage(endTableImages[4], posX + i * endTableImages[4].getWidth(), posY, Graphics.TOP | Graphics.LEFT);
      }
      posX += blocksX * endTableImages[4].getWidth();
      g.drawImage(endTableImages[5], posX, posY, Graphics.TOP | Graphics.LEFT);
      posY += endTableImages[5].getHeight();
    }

    // bottom row
    posX = (128 - panelWidth) / 2;
    g.drawImage(endTableImages[6], posX, posY, Graphics.TOP | Graphics.LEFT);

    posX += endTableImages[6].getWidth();
    for (int i = 0; i < blocksX; i++)
    {
      g.drawImage(endTableImages[7], posX + i * endTableImages[7].getWidth(), posY, Graphics.TOP | Graphics.LEFT);
    }
    posX += blocksX * endTableImages[7].getWidth();
    g.drawImage(endTableImages[8], posX, posY, Graphics.TOP | Graphics.LEFT);

    if (texts != null)
    {
      // Texts are centred over the whole screen, not inside the panel.
      Atlas.drawLines(texts, 0, 0, 0, 128, 128, g, Graphics.HCENTER | Graphics.VCENTER, lineGap, font, spacing);
    }

    g.setClip(0, 0, 128, 128);

    // The returned height is after rounding to whole tiles, which is what drawHighScores lays out
    // against.
    return panelHeight;
  }


  private static void drawHighScores(Graphics g)
  {
    // Usable height: the panel height less half the top and bottom edges.
    int colHeight = drawPanel(null, 0, 0, true, g) - (endTableImages[1].getHeight() + endTableImages[7].getHeight()) / 2;

    int headerHeight = Atlas.lineHeight(0) + Atlas.lineHeight(1);
    int tableHeight = colHeight - headerHeight;

    // table cell spacing
    int gap = (tableHeight - Atlas.lineHeight(1) * highScoreNames.length) / highScoreNames.length;
    int rowY = Atlas.lineHeight(1) + gap;

    // Centres the header plus all rows in the menu area, below topOffset.
    int topY = (128 - topOffset - menuBottomGap - headerHeight - rowY * highScoreNames.length + 1) / 2 + topOffset;
    int midY = topY + (Atlas.lineHeight(1) >> 1);
    int firstRowY = topY + headerHeight + (gap + 1) / 2;

    Atlas.drawString("HIGHSCORE", 64, midY, 0, -1, g, Graphics.HCENTER);

    int tx = 16;
    int nx = tx + Atlas.textWidth("0", 1, fontSpacing) + fontSpacing;

    for (int i = 0; i < highScoreNames.length; i++)
    {
      int y = firstRowY + i * rowY;

      // rank number
      char digit;
      // Ranks 1 to 9 draw one digit in the second column. Ranks 10 and up put the tens digit in
      // the first column.
      if (i + 1 < 10)
      {
        digit = (char) (i + '1');
      }
      else
      {
        char tens = (char) ((i + 1) / 10 + '0');
        char ones = (char) ((i + 1) % 10 + '0');
        Atlas.drawChar(tens, tx, y, 1, g);
        digit = ones;
      }
      Atlas.drawChar(digit, nx, y, 1, g);

      // name
      Atlas.drawString(highScoreNames[i], 32, y, 1, 1, g, Graphics.TOP | Graphics.LEFT);

      // score
      Atlas.drawString(highScoreTexts[i], 112, y, 1, 1, g, Graphics.TOP | Graphics.RIGHT);
    }

    g.setClip(0, 0, 128, 128);

    int left = -100;
    // Button 2 (bottom left) appears only when the top entry is unlocked; it matches the key that
    // opens sendQuestion from highScoreMenu.
    if (highScoreIsNew[0])
    {
      left = 2;
    }

    drawMenuButtons(g, left, 0);
  }

  // -100 leaves a corner button out
  public static final void drawMenuButtons(Graphics g, int left, int right)
  {
    if (right != -100)
    {
      g.drawImage(buttonImages[right], 128 - buttonMarginX - buttonImages[right].getWidth(), 128 - buttonMarginY - buttonImages[right].getHeight(), 0);
    }

    if (left != -100)
    {
      g.drawImage(buttonImages[left], buttonMarginX, 128 - buttonMarginY - buttonImages[left].getHeight(), 0);
    }
  }


  /**
   * Turns a key code into one bit, so several bits can share heldMask. Matching uses absolute
   * values, so -53 and 53, or -5 and 5, give the same bit. Codes -6, -7 and -8 work in any mode.
   * Any other key gives 0 during name entry.
   */
  private static int mapKey(int keyCode)
  {
    if (Math.abs(keyCode) == Math.abs(-6))
    {
      return 1024;
    }
    else if (Math.abs(keyCode) == Math.abs(-7))
    {
      return 2048;
    }
    else if (Math.abs(keyCode) == Math.abs(-8))
    {
      return 4096;
    }
    else if (!nameMode)
    {
      if (Math.abs(keyCode) == Math.abs(-5) || Math.abs(keyCode) == Math.abs(53) || keyCode == 53)
      {
        return 256;
      }
      else if (Math.abs(keyCode) == Math.abs(-1) || Math.abs(keyCode) == Math.abs(50) || keyCode == 50)
      {
        return 1;
      }
      else if (Math.abs(keyCode) == Math.abs(-2) || Math.abs(keyCode) == Math.abs(56) || keyCode == 56)
      {
        return 2;
      }
      else if (Math.abs(keyCode) == Math.abs(-3) || Math.abs(keyCode) == Math.abs(52) || keyCode == 52)
      {
        return 4;
      }
      else if (Math.abs(keyCode) == Math.abs(-4) || Math.abs(keyCode) == Math.abs(54) || keyCode == 54)
      {
        return 8;
      }
      else if (keyCode == 49)
      {
        return 16;
      }
      else if (keyCode == 51)
      {
        return 32;
      }
      else if (keyCode == 55)
      {
        return 64;
      }
      else if (keyCode == 57)
      {
        return 128;
      }
      else if (keyCode == 48)
      {
        return 512;
      }
    }

    return 0;
  }

  /**
   * Writes language, vibra, the full table, then a state flag with the saved values and level when
   * hasLevel() is true. It deletes the record with the highest ID before adding, so each save
   * replaces the newest record.
   */
  public static void saveRecords()
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    RecordStore store = null;

    try
    {
      dataStream.writeInt(savedLanguage);

      dataStream.writeInt(vibrateOption.optionIndex);

      dataStream.writeInt(highScoreNames.length);
      for (int i = 0; i < highScoreNames.length; i++)
      {
        dataStream.writeUTF(highScoreNames[i]);
        dataStream.writeInt(highScoreValues[i]);
        dataStream.writeBoolean(highScoreIsNew[i]);
      }

      // game state is stored only while a game exists
      if (hasLevel())
      {
        dataStream.writeInt(1);
        dataStream.writeInt(savedLives);
        dataStream.writeInt(savedBombs);
        dataStream.writeInt(savedCoins);
        dataStream.writeInt(savedScore);
        dataStream.writeInt(savedKey);
        dataStream.writeInt(levelIndex);
      }
      else
      {
        dataStream.writeInt(0);
      }

      // The store is created when missing.
      if ((store = RecordStore.openRecordStore("Save The Sheriff", true)).getNumRecords() != 0)
      {
        store.deleteRecord(store.getNextRecordID() - 1);
      }

      byte[] record = byteStream.toByteArray();
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
      dataStream.close();
      byteStream.close();
    }
    catch (Exception e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception closeEx)
      {
      }
      return;
    }
  }

  /**
   * Record layout, shared with saveRecords: savedLanguage, vibra value, entry count, then per entry a
   * UTF name, int score and boolean, then a state flag followed, when nonzero, by five saved
   * values and levelIndex. The stored entry count is read and ignored; always
   * highScoreNames.length (8) entries are read. With simple set, only savedLanguage is read, because
   * at splash frame 1 vibrateOption does not exist yet. Any read failure keeps whatever was read
   * up to that point.
   */
  private static void loadGame(boolean simple)
  {
    RecordStore store = null;
    try
    {
      if ((store = RecordStore.openRecordStore("Save The Sheriff", true)) == null || store.getNumRecords() <= 0)
      {
        store.closeRecordStore();
        return;
      }

      // The newest record is the one with the highest ID, one below getNextRecordID().
      byte[] record = store.getRecord(store.getNextRecordID() - 1);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
      DataInputStream dataStream = new DataInputStream(byteStream);
      savedLanguage = dataStream.readInt();

      if (simple)
      {
        dataStream.close();
        byteStream.close();
        store.closeRecordStore();
        return;
      }

      vibrateOption.optionIndex = dataStream.readInt();

      // table length
      dataStream.readInt();

      StringBuffer strbuf = new StringBuffer();
      for (int s = 0; s < highScoreNames.length; s++)
      {
        highScoreNames[s] = dataStream.readUTF();
        highScoreValues[s] = dataStream.readInt();
        // One buffer is reused to turn each score into its text.
        strbuf.delete(0, strbuf.length());
        strbuf.append(highScoreValues[s]);
        highScoreTexts[s] = strbuf.toString();
        highScoreIsNew[s] = dataStream.readBoolean();
      }

      int hasState = dataStream.readInt();

      if (hasState > 0)
      {
        int firstValue = dataStream.readInt();

        // State counts only when the first value, saved lives, is positive. Otherwise the
        // remaining values are not read and hasSavedGame is unchanged.
        if (firstValue > 0)
        {
          savedLives = firstValue;
          savedBombs = dataStream.readInt();
          savedCoins = dataStream.readInt();
          savedScore = dataStream.readInt();
          savedKey = dataStream.readInt();
          levelIndex = dataStream.readInt();
          hasSavedGame = true;
        }
      }

      dataStream.close();
      byteStream.close();
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
  }


  /**
   * Both ends inclusive: min 3 and max 5 give 3 plus a remainder of 0 to 2.
   */
  public static int randomInt(int min, int max)
  {
    return min + Math.abs(random.nextInt()) % (1 + max - min);
  }

  public static Player[] players;

  /**
   * Loads "/0.mid" into players[0]. A failure leaves the slot null, and playMusic then catches its
   * error.
   */
  private static void loadMusic()
  {
    players = new Player[1];

    for (int i = 0; i < 1; i++)
    {
      try
      {
        InputStream musicStream = midlet.getClass().getResourceAsStream("/" + i + ".mid");
        players[i] = Manager.createPlayer(musicStream, "audio/midi");
        players[i].realize();
        players[i].prefetch();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Any playing music stops first. With sound off nothing starts. Looped music repeats 127 times.
   */
  public static void playMusic(int i, boolean loop)
  {
    stopMusic();
    if (soundOption.optionIndex == 0)
    {
      return;
    }

    try
    {
      if (loop)
      {
        players[i].setLoopCount(127);
      }
      players[i].start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Only a player in the started state is rewound and stopped. Errors in either step are ignored.
   */
  public static void stopMusic()
  {
    if (players == null)
    {
      return;
    }

    for (int j = 0; j < 1; j++)
    {
      try
      {
        if (players[j] != null && players[j].getState() != 0 && players[j].getState() == Player.STARTED)
        {
          try
          {
            players[j].setMediaTime(-1);
          }
          catch (Exception ex)
          {
          }
          players[j].stop();
        }
      }
      catch (Exception e)
      {
      }
    }
  }


  /**
   * Holds the last score submission, which runs on scoreThread.
   */
  public NameSubmitter scoreSender;
  private Thread scoreThread;

  /**
   * Written by setServerReply from another thread and read by update when replyPending is set.
   */
  public String serverReply;
  public boolean replyPending = false;

  /**
   * Runs the vibra at level 100 for i milliseconds when the vibra option is on. A device-state
   * error is ignored.
   */
  public static void vibrate(int i)
  {
    if (vibrateOption.optionIndex > 0)
    {
      try
      {
        DeviceControl.startVibra(100, i);
      }
      catch (IllegalStateException e)
      {
      }
    }
  }

  // sends the best name and score in the background
  private void startScoreThread()
  {
    // Only the top entry is sent. highScoreMenu offers sending only when that entry is flagged
    // new.
    String name = highScoreNames[0];
    String score = highScoreTexts[0];

    scoreSender = new NameSubmitter("MAXX/R/" + name + "/SaveTheSheriff/" + score);

    scoreThread = new Thread(scoreSender);

    scoreThread.start();
  }

  /**
   * Synchronized so the reply text and the replyPending flag are set by one call; update acts on
   * them on the next frame.
   */
  public final synchronized void setServerReply(String t)
  {
    serverReply = t;
    replyPending = true;
  }
}
