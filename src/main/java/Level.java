/*
 * Runs one level of a side-scrolling platform game drawn on a 128 by 128 pixel screen. loadLevel
 * reads the map, layers and sprites while a progress bar advances, then spawns the player, enemies
 * and objects from the map's object table. Each frame, update reads held keys and moves the player
 * with fixed-point physics against tile raycasts. It then updates objects, enemies, effects and
 * popups, checks collisions and eases the camera. Positions are tile units times 1024 with y
 * growing upward, and are turned into pixels through tileWidth, tileHeight and scrollX/scrollY.
 * Most state is static and shared with the other game classes, so loadLevel must run before update
 * and paintFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends TileMap
{

	/**
	 * Shared images and sprites load once per process, guarded by staticInitDone. Every new Level
	 * then resets the run's counters and builds a name-entry field centred on the screen.
	 */
	public Level()
	{
		if(!staticInitDone)
		{
			int lineHeight = Atlas.lineHeight(0);
			// Rounds an eighth of the line height, e.g. a 12-pixel line gives (12 + 4) / 8 = 2.
			lineGap = (lineHeight + 4) / 8;
			fontSpacing = (lineHeight + 4) / 8;
			fontSpacing = 0;
			blockExplImages = SheriffCanvas.instance.loadImages("/blockexpl");
			explosionImages = SheriffCanvas.instance.loadImages("/explosion");
			guiImages = SheriffCanvas.instance.loadImages("/gui");
			bubbleSprite = new AnimationLayer(SheriffCanvas.midlet, "bubble.ani", "bubble", null, 128, 128);
			bubbleHeight = bubbleSprite.getHeight();
			playerSprite = new AnimationLayer(SheriffCanvas.midlet, "", "", null, 128, 128);
			playerSpriteWidth = playerSprite.getWidth();
			playerSpriteHeight = playerSprite.getHeight();
			staticInitDone = true;
		}
		// A new run starts with 4 bombs and 5 lives; restoreState can overwrite these with saved
		// values afterwards.
		bombs = 4;
		lives = 5;
		coins = 0;
		score = 0;

		SheriffCanvas.instance.textInput = new NameField(64, 64 + (Atlas.lineHeight(0) / 2 + lineGap), 102, 0, 0, fontSpacing, Graphics.TOP | Graphics.HCENTER, false);
	}

	/**
	 * Maps a map object id to a newly built animation layer, so callers cache the result rather
	 * than calling this per object. Ids without a case, such as 3, 13 to 15 and 27 to 29, return
	 * null. Cases 6, 7 and 25 also load a companion resource into a static field once, which
	 * unloadLevel clears.
	 */
	private static AnimationLayer spriteForType(int type) {
		switch(type)
		{
		case 2:
			return new AnimationLayer(SheriffCanvas.midlet, "", "dude", null, 128, 128);

		case 4:
			return new AnimationLayer(SheriffCanvas.midlet, "froggy.ani", "froggy", null, 128, 128);

		case 5:
			return new AnimationLayer(SheriffCanvas.midlet, "snake.ani", "snake", null, 128, 128);

		case 6:
			if(maxStoneImage == null)
				maxStoneImage = SheriffCanvas.loadImage("/max_stone.png");
			return new AnimationLayer(SheriffCanvas.midlet, "", "max2", null, 128, 128);

		case 7:
			if(dynamiteSprite == null)
				dynamiteSprite = new AnimationLayer(SheriffCanvas.midlet, "dynamite.ani", "dynamite", null, 128, 128);
			return new AnimationLayer(SheriffCanvas.midlet, "", "max", null, 128, 128);

		case 8:
			return new AnimationLayer(SheriffCanvas.midlet, "", "", null, 128, 128);

		case 9:
			return new AnimationLayer(SheriffCanvas.midlet, "", "fish", null, 128, 128);

		case 10:
			return new AnimationLayer(SheriffCanvas.midlet, "", "fish", null, 128, 128);

		case 11:
			return new AnimationLayer(SheriffCanvas.midlet, "", "boss", null, 128, 128);

		case 12:
			return new AnimationLayer(SheriffCanvas.midlet, "spring.ani", "spring", null, 128, 128);

		case 16:
			return new AnimationLayer(SheriffCanvas.midlet, "", "", null, 128, 128);

		case 17:
			return new AnimationLayer(SheriffCanvas.midlet, "block.ani", "block", null, 128, 128);

		case 18:
			return new AnimationLayer(SheriffCanvas.midlet, "", "bomb", null, 128, 128);

		case 19:
			return new AnimationLayer(SheriffCanvas.midlet, "bridge.ani", "bridge", null, 128, 128);

		case 20:
			return new AnimationLayer(SheriffCanvas.midlet, "", "key", null, 128, 128);

		case 21:
			return new AnimationLayer(SheriffCanvas.midlet, "detonator.ani", "detonator", null, 128, 128);

		case 22:
			return new AnimationLayer(SheriffCanvas.midlet, "stone.ani", "stone", null, 128, 128);

		case 23:
			return new AnimationLayer(SheriffCanvas.midlet, "", "mark", null, 128, 128);

		case 24:
			return new AnimationLayer(SheriffCanvas.midlet, "billy.ani", "billy", null, 128, 128);

		case 25:
			if(flaxySprite == null)
				flaxySprite = new AnimationLayer(SheriffCanvas.midlet, "flaxy.ani", "flaxy", null, 128, 128);
			return new AnimationLayer(SheriffCanvas.midlet, "", "cage", null, 128, 128);

		case 26:
			return new AnimationLayer(SheriffCanvas.midlet, "", "bird", null, 128, 128);

		}
		return null;
	}

	/**
	 * Ids 2 and 3 both get the id 2 sprite and fill enemy slots 0 and 1. Ids 12 to 15 and 29 all
	 * get the id 12 sprite and fill object slots 0 to 3 and 15, so a later lookup of any variant
	 * finds the slot already set. levelSprites and levelObjectSprites must be allocated before
	 * this runs, as loadSprites does.
	 */
	private AnimationLayer createSprite(int type)
	{
		if((type != 2) && (type != 3))
			if((type != 12) && (type != 13) && (type != 14) && (type != 15) && (type != 29))
				return spriteForType(type);
			else
			{
				// all spring variants share one sprite
				AnimationLayer springSprite = spriteForType(12);
				levelObjectSprites[0] = springSprite;
				levelObjectSprites[1] = springSprite;
				levelObjectSprites[2] = springSprite;
				levelObjectSprites[3] = springSprite;
				levelObjectSprites[15] = springSprite;
				return springSprite;
			}
			AnimationLayer dudeSprite = spriteForType(2);
			levelSprites[0] = dudeSprite;
			levelSprites[1] = dudeSprite;
			return dudeSprite;
	}

	/**
	 * Each pauseAndRepaint call stores a progress value and repaints, so the loading bar fills in
	 * steps toward 1024. The closing 1025 makes paintFrame stop drawing the bar, and tryStartLevel
	 * then starts play.
	 */
	public final void loadLevel(int number)
	{
		levelNumber = number;
		pauseAndRepaint(0);
		loadMap(SheriffCanvas.midlet, "/level" + levelNumber + "");
		pauseAndRepaint(200);
		loadLayers(SheriffCanvas.midlet);
		pauseAndRepaint(450);
		levelTitle = Atlas.getString(6) + " " + levelNumber;
		int gradient;
		// Sky gradient 1 covers levels 1 to 5 and 9 to 11, gradient 2 covers 6 and 7, and every
		// other number, e.g. 8 or 12, gets 3.
		if((levelNumber >= 1) && (levelNumber <= 5) || (levelNumber >= 9) && (levelNumber <= 11))
			gradient = 1;
		else
		if((levelNumber == 6) || (levelNumber == 7))
			gradient = 2;
		else
			gradient = 3;
		// Landscape 0 means no hill layer is drawn, e.g. for levels 5, 10 and 11.
		int landscape = 0;
		if((levelNumber == 1) || (levelNumber == 2) || (levelNumber == 4))
			landscape = 1;
		else
		if((levelNumber == 3) || (levelNumber == 6) || (levelNumber == 7) || (levelNumber == 9))
			landscape = 2;
		else
		if((levelNumber == 8) || (levelNumber == 12))
			landscape = 3;
		hasWater = levelNumber == 9;
		hasSparks = (levelNumber == 8) || (levelNumber == 12);
		if(hasWater)
		{
			waterBack1 = SheriffCanvas.loadImage("/water1.png");
			waterBack2 = SheriffCanvas.loadImage("/water2.png");
		}
		skyImage = SheriffCanvas.loadImage("/gradient" + gradient + ".png");
		// loadImage can give null, so a missing gradient file falls back to gradient 1.
		if(skyImage == null)
			skyImage = SheriffCanvas.loadImage("/gradient1.png");
		if(landscape > 0)
		{
			hillImage = SheriffCanvas.loadImage("/landscape" + landscape + ".png");
			// Landscape 1 is always copied. Another landscape is used as loaded unless its file is
			// missing, in which case a copy of landscape 1 replaces it.
			if(landscape == 1)
			{
				if(hillImage != null)
					hillImage = SheriffCanvas.copyImage(hillImage);
			} else
			if(hillImage == null)
			{
				hillImage = SheriffCanvas.loadImage("/landscape1.png");
				if(hillImage != null)
					hillImage = SheriffCanvas.copyImage(hillImage);
			}
		}
		pauseAndRepaint(600);
		if(hasSparks)
		{
			// 32 sparks are scattered over the camera view at random heights; later respawns start
			// at the top of the view.
			sparkX = new int[32];
			sparkY = new int[32];
			sparkLife = new int[32];
			for(int i = 0; i < sparkX.length; i++)
				initSpark(i, true);

		}
		pauseAndRepaint(650);
		loadSprites();
		pauseAndRepaint(900);
		// Converts the sprite's pixel size to fixed-point tiles, e.g. a 16-pixel sprite on 8-pixel
		// tiles gives (16 << 10) / 8 = 2048, two tiles.
		playerWidth = (playerSpriteWidth << 10) / tileWidth;
		playerHeight = (playerSpriteHeight << 10) / tileHeight;
		resultShown = false;
		// loaded stays false until tryStartLevel sees the finished progress, so update does no
		// game logic before then.
		loaded = false;
		resetLevel();
		pauseAndRepaint(1024);
		loadProgress = 1025;
	}

	/**
	 * Makes two passes over the object table. The first sizes the arrays exactly: enemies are ids
	 * 2 to 11, and objects are ids 12 to 26 and 29, plus one extra object slot for each id 11. The
	 * second pass caches one shared sprite per kind.
	 */
	private void loadSprites()
	{
		levelObjectCount = 0;
		levelEnemyCount = 0;
		levelEntityCount = 0;
		for(int i = 0; i < objectIds.length; i++)
		{
			for(int j = 0; j < objectIds[i].length; j++)
			{
				levelObjectCount++;
				if(objectIds[i][j] >= 2 && objectIds[i][j] <= 11)
					levelEnemyCount++;
				if(objectIds[i][j] >= 12 && objectIds[i][j] <= 26 || objectIds[i][j] == 29)
					levelEntityCount++;
				// Id 11 needs an object slot for the key object that spawnObjects creates beside
				// it.
				if(objectIds[i][j] - 2 == 9)
					levelEntityCount++;
			}

		}

		// Enemy sprites are indexed by id - 2 (ids 2 to 11 map to 0 to 9). Object sprites are
		// indexed by id - 12, with id 29 stored in slot 15.
		levelSprites = new AnimationLayer[10];
		levelObjectSprites = new AnimationLayer[16];
		enemies = new ActorSprite[levelEnemyCount];
		levelObjects = new Entity[levelEntityCount];
		needsKey = false;
		for(int i = 0; i < objectIds.length; i++)
		{
			for(int j = 0; j < objectIds[i].length; j++)
			{
				byte id;
				if((id = objectIds[i][j]) >= 2 && id <= 11)
				{
					if(levelSprites[id - 2] == null)
						levelSprites[id - 2] = createSprite(id);
					// Id 11 also needs the id 20 sprite in object slot 8, because its key object
					// is type 8.
					if(id - 2 == 9 && levelObjectSprites[8] == null)
						levelObjectSprites[8] = createSprite(20);
					continue;
				}
				if(id >= 12 && id <= 26 || id == 29)
				{
					int type = id - 12;
					if(id == 29)
						type = 15;
					if(levelObjectSprites[type] == null)
						levelObjectSprites[type] = createSprite(id);
				}
			}

		}
	}

	/**
	 * Must walk the table in the same order as loadSprites, because the array sizes come from that
	 * pass's counts. Object offsets are relative to their map block, e.g. objectX 3 in block 2 of
	 * 16 columns gives tile 3 + 2 * 16 = 35.
	 */
	private void spawnObjects()
	{
		int enemyIndex = 0;
		int entityIndex = 0;
		needsKey = false;
		bossActive = false;
		for(int i = 0; i < objectIds.length; i++)
		{
			for(int j = 0; j < objectIds[i].length; j++)
			{
				byte id = objectIds[i][j];
				int tileX = objectX[i][j] + blockX[i] * blockCols;
				int tileY = objectY[i][j] + blockY[i] * blockRows;
				if(id == 1)
				{
					// Id 1 is the player start. The previous position is set equal to it so the
					// first collision sweep covers no distance.
					playerX = tileX << 10;
					playerY = tileY << 10;
					prevPlayerX = playerX;
					prevPlayerY = playerY;
				} else
				if(id >= 2 && id <= 11)
				{
					enemies[enemyIndex] = new ActorSprite(id - 2, tileX << 10, tileY << 10, levelSprites[id - 2]);
					enemyIndex++;
					if(id - 2 == 9)
					{
						// the boss carries the key
						bossActive = true;
						// The key starts off the map at (-1024, -1024) with column and row -1.
						// checkCollisions moves it into view when this enemy is defeated.
						levelObjects[entityIndex] = new Entity(8, -1, -1, -1024, -1024, levelObjectSprites[8]);
						entityIndex++;
						needsKey = true;
					}
				} else
				if(id >= 12 && id <= 26 || id == 29)
				{
					int type = id - 12;
					if(id == 29)
						type = 15;
					levelObjects[entityIndex] = new Entity(type, tileX, tileY, tileX << 10, tileY << 10, levelObjectSprites[type]);
					entityIndex++;
					// Id 20 is type 8, the key. A key placed in the map makes the exit demand it.
					if(id - 12 == 8)
						needsKey = true;
				} else
				if(id >= 27 && id <= 28)
				{
					// If the table holds several exits, the last one read wins. Id 28 makes the
					// exit a tile taller in checkCollisions.
					exitTileX = tileX;
					exitTileY = tileY;
					exitIsFinal = id == 28;
				}
			}

		}

	}

	/**
	 * Blocks the caller about 150 ms: three paints, each forced through serviceRepaints and
	 * followed by a 50 ms sleep. Exceptions from sleep are ignored.
	 */
	private void pauseAndRepaint(int progress)
	{
		loadProgress = progress;
		for(int i = 0; i < 3; i++)
		{
			SheriffCanvas.instance.repaint();
			SheriffCanvas.instance.serviceRepaints();
			try
			{
				Thread.sleep(50L);
			}
			catch(Exception e) { }
		}
	}

	public final void updateTitle()
	{
		levelTitle = Atlas.getString(6) + " " + levelNumber;
	}

	private static void resetState()
	{
		playerVelX = 0;
		playerVelY = 0;
		facingRight = 1;
		boostLength = 0;
		boosting = false;
		boostElapsed = 0;
		airTime = 0;
		stateTime = 0;
		hasKey = false;
		hitCooldown = 0;
		// Starts the spawn speech bubble in mode 2 for 2000 ms.
		bubbleTime = 2000;
		bubbleMode = 2;
		dead = false;
		onGround = true;
		playerState = 0;
	}

	/**
	 * spawnObjects must come before updateCamera, because the camera snaps straight to the new
	 * player position when snap is true.
	 */
	public final void resetLevel()
	{
		spawnObjects();
		resetState();
		shakeX = 0;
		shakeY = 0;
		elapsedTime = 0;
		comboCount = 0;
		updateCamera(0, true);
	}

	/**
	 * levelObjects must be set. Each live object refreshes its tiles. Running effects are stopped
	 * before their slots are nulled, and all popups are dropped.
	 */
	public static void clearEffects()
	{
		for(int i = 0; i < levelObjects.length; i++)
			if(levelObjects[i].alive)
				levelObjects[i].refreshTiles();

		for(int j = 0; j < effects.length; j++)
		{
			if((effects[j] != null) && (effects[j].life > 0))
				effects[j].stop();
			effects[j] = null;
		}

		for(int k = 0; k < popupText.length; k++)
			popupText[k] = null;

	}

	/**
	 * Drops the per-level references so System.gc can reclaim them. loadLevel must run again
	 * before update or paintFrame, which index these arrays.
	 */
	public final void unloadLevel()
	{
		clearEffects();
		sparkX = null;
		sparkY = null;
		sparkLife = null;
		dynamiteSprite = null;
		maxStoneImage = null;
		flaxySprite = null;
		levelSprites = null;
		levelObjectSprites = null;
		enemies = null;
		levelObjects = null;
		beatsLowScore = false;
		releaseData();
		SheriffCanvas.releaseSplash();
		System.gc();
	}

	/**
	 * When levelIndex is 12 or more, the first call builds the final result panel and the next
	 * call leaves the game. Otherwise the canvas moves to the next level.
	 */
	private void finishLevel()
	{
		if(SheriffCanvas.levelIndex >= 12)
			if(!resultStarted)
			{
				prepareResult();
				resultStarted = true;
			} else
			{
				SheriffCanvas.releaseSplash();
				SheriffCanvas.leaveGame(beatsLowScore);
			}
		else
			SheriffCanvas.nextLevel();
	}

	/**
	 * Keys 2048 and 8192 open the play menu only during running play. Key 1024 submits a non-empty
	 * name. Any other key skips the result wait once name entry is done.
	 */
	public final void onKeyPressed(int key)
	{
		if(((key == 2048) || (key == 8192)) && !resultShown && loaded)
		{
			SheriffCanvas.mode = 0;
			SheriffCanvas.openScreen(SheriffCanvas.playMenu, null, 0);
		} else
		if((key == 1024) && nameEntry)
		{
			if(SheriffCanvas.instance.textInput.getText().length() > 0)
				submitName();
		} else
		if(resultShown && !nameEntry)
			if(lives > 0)
				finishLevel();
			else
				SheriffCanvas.leaveGame(beatsLowScore);
	}

	public final void tryStartLevel()
	{
		if((loadProgress >= 1024) && !loaded)
		{
			loaded = true;
			startLevel();
		}
	}

	public static void startLevel()
	{
		SheriffCanvas.playMusic(0, true);
	}

	/**
	 * vibrateTime counts down in update. A new vibration starts only if it is longer than the time
	 * still left, so a 200 ms request during a 300 ms buzz is dropped.
	 */
	public static void vibrate(int duration)
	{
		if(duration > vibrateTime)
		{
			SheriffCanvas.vibrate(duration);
			vibrateTime = duration;
		}
	}

	/**
	 * Index 0 holds the top score and the last index the lowest. A score must be strictly higher
	 * to count, so ties earn no name entry.
	 */
	private void checkHighScore()
	{
		beatsLowScore = SheriffCanvas.highScoreValues[SheriffCanvas.highScoreValues.length - 1] < score;
		beatsTopScore = SheriffCanvas.highScoreValues[0] < score;
		nameEntry = beatsLowScore;
	}

	private void insertScore(String name, int value)
	{
		int rank;
		// Finds the first rank whose stored value is lower, so equal scores go after existing
		// ones. For example, with {500, 300, 100}, a value of 300 gets rank 2.
		for(rank = 0; rank < SheriffCanvas.highScoreNames.length && value <= SheriffCanvas.highScoreValues[rank]; rank++);

		// Shifts the entries below the rank down one place, dropping the last entry.
		for(int i = SheriffCanvas.highScoreNames.length - 1; i > rank; i--)
		{
			SheriffCanvas.highScoreNames[i] = SheriffCanvas.highScoreNames[i - 1];
			SheriffCanvas.highScoreValues[i] = SheriffCanvas.highScoreValues[i - 1];
			SheriffCanvas.highScoreTexts[i] = SheriffCanvas.highScoreTexts[i - 1];
		}

		SheriffCanvas.highScoreNames[rank] = name;
		SheriffCanvas.highScoreValues[rank] = value;
		SheriffCanvas.highScoreIsNew[rank] = true;
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(value);
		SheriffCanvas.highScoreTexts[rank] = textBuffer.toString();
		// While the player still has lives, levelIndex is raised only around saveState, so the
		// stored record points at the next level and the running index is unchanged.
		if(lives > 0)
			SheriffCanvas.levelIndex++;
		saveState();
		if(lives > 0)
			SheriffCanvas.levelIndex--;
	}

	private void submitName()
	{
		String name = SheriffCanvas.instance.textInput.getText();
		insertScore(name, score);
		SheriffCanvas.nameMode = false;
		nameEntry = false;
	}

	private static void saveState()
	{
		SheriffCanvas.savedLives = lives;
		SheriffCanvas.savedBombs = bombs;
		SheriffCanvas.savedCoins = coins;
		SheriffCanvas.savedScore = score;
		SheriffCanvas.savedKey = hasKey ? 1 : 0;
		SheriffCanvas.saveRecords();
	}

	/**
	 * Any savedKey other than 1 restores the key as not held.
	 */
	public static void restoreState(int savedLives, int savedBombs, int savedCoins, int savedScore, int savedKey)
	{
		lives = savedLives;
		bombs = savedBombs;
		coins = savedCoins;
		score = savedScore;
		hasKey = savedKey == 1;
	}

	/**
	 * Picks the headline by whether the top score was beaten. When name entry is due, nameMode
	 * switches the canvas to text input and drawResult shows nameLines instead.
	 */
	private void prepareResult()
	{
		checkHighScore();
		resultShown = true;
		resultTimer = 5000;
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(score);
		if(beatsTopScore)
		{
			resultLines[0] = Atlas.getString(7);
			resultLines[1] = "";
			resultLines[2] = Atlas.getString(3);
			resultLines[3] = textBuffer.toString();
		} else
		{
			resultLines[0] = Atlas.getString(4);
			resultLines[1] = "";
			resultLines[2] = Atlas.getString(3);
			resultLines[3] = textBuffer.toString();
		}
		if(nameEntry)
		{
			nameLines[0] = "";
			nameLines[1] = Atlas.getString(8);
			nameLines[2] = "";
			nameLines[3] = "";
			SheriffCanvas.nameMode = true;
		}
	}

	/**
	 * Advances the player by dt ms. Position changes by vel * dt / 1024, so 10240 moves ten tiles
	 * per 1024 ms. The steps run in order: timers, death fall, out-of-map check, idle bubble, jump
	 * boost, gravity, upward ray, horizontal speed and ray, push out of walls, downward ray. The
	 * new animation state is committed last.
	 */
	private void updatePlayer(int dt)
	{
		prevPlayerX = playerX;
		prevPlayerY = playerY;
		bubbleTime -= dt;
		if(bubbleTime < 0)
			bubbleTime = 0;
		// 225000 ms is 300 HUD seconds at 750 ms each, so the player dies when the displayed timer
		// reaches zero.
		if(!dead && elapsedTime > 225000)
			killPlayer();
		int state = playerState;
		stateTime += dt;
		if(dead)
		{
			// A dead player falls with gravity and no collision tests until the out-of-map check
			// below catches it.
			playerVelY -= 72 * dt;
			if(-playerVelY > 10240)
				playerVelY = -10240;
			playerX += (playerVelX * dt) / 1024;
			playerY += (playerVelY * dt) / 1024;
		}
		// Falling a full body height below y = 0 costs a life. The level restarts with 4 bombs if
		// any lives remain, otherwise the result panel opens. Either way the run is saved.
		if(playerY < -playerHeight)
		{
			if(!dead)
				vibrate(300);
			lives--;
			if(lives > 0)
			{
				bombs = 4;
				SheriffCanvas.restartLevel();
			} else
			{
				prepareResult();
			}
			saveState();
			return;
		} else
		if(dead)
			return;
		// After 5 s without input the idle bubble appears and is kept visible for at least 1000 ms
		// more.
		if(idleTime > 5000)
		{
			bubbleMode = 1;
			if(bubbleTime == 0)
				bubbleTime = 2000;
			else
			if(bubbleTime < 1000)
				bubbleTime = 1000;
		}
		// Jump must be released between jumps, because a new boost needs jumpReady.
		if(!pressingJump)
			jumpReady = true;
		// During a boost, upward speed is held at 10240 or more until boostLength ms pass or jump
		// is released.
		if(boosting)
		{
			boostElapsed += dt;
			if(playerVelY < 10240)
				playerVelY = 10240;
			if((boostElapsed >= boostLength) || !pressingJump)
			{
				boosting = false;
				jumpReady = false;
			}
		} else
		if(pressingJump && onGround && jumpReady)
		{
			boosting = true;
			boostStartX = playerX;
			if(playerVelY < 10240)
				playerVelY = 10240;
			// Running jumps last longer, e.g. velX 0 gives 270 ms, 5120 gives 315 ms and 10240
			// gives 360 ms.
			boostLength = 270 + (90 * Math.abs(playerVelX)) / 10240;
			boostElapsed = 0;
		}
		// Gravity removes 72 per ms, so an upward 10240 stops after about 142 ms, and falling
		// speed is capped at 10240. With edgeLocked set and playerX at or below 0, gravity is
		// suspended.
		if(!boosting && (!edgeLocked || (playerX > 0)))
		{
			playerVelY -= 72 * dt;
			if(-playerVelY > 10240)
				playerVelY = -10240;
		}
		int riseY = playerY + (playerVelY * dt) / 1024;
		int riseCenterX = playerX + playerWidth / 2;
		if(riseY != playerY && playerVelY > 0)
		{
			onGround = false;
			state = 4;
			int riseTop = riseY + playerHeight - 1;
			// Casts up the body's centre column from just above the head to the new top. On a hit
			// the jump ends, the struck object is told, and the head is placed flush under the hit
			// tile, e.g. hitY 5300 gives (5 << 10) - playerHeight.
			if(TileMap.raycast(riseCenterX, playerY + playerHeight - 1 + 1, riseCenterX, riseTop, 0))
			{
				boosting = false;
				jumpReady = false;
				playerVelY = 0;
				hitObjects(0);
				riseY = ((hitY / 1024) << 10) - playerHeight;
			}
			playerY = riseY;
		}
		// Top speed is maxSpeed tiles per 1024 ms. At 15 per ms, reaching 10240 from rest takes
		// about 683 ms.
		int maxSpeed = 10;
		if(slowedDown)
			maxSpeed = 5;
		if(pressingRight && !pressingLeft && playerVelX >= 0)
		{
			if(playerVelX < (maxSpeed << 10))
			{
				playerVelX += 15 * dt;
				if(playerVelX > (maxSpeed << 10))
					playerVelX = maxSpeed << 10;
			}
			if(onGround)
			{
				// Above 0x1400 (5120) the run animation, state 2, replaces the walk animation,
				// state 1.
				state = playerVelX > 0x1400 ? 2 : 1;
				facingRight = 1;
			}
		} else
		if(!pressingRight && pressingLeft && playerVelX <= 0)
		{
			if(-playerVelX < (maxSpeed << 10))
			{
				playerVelX -= 15 * dt;
				if(-playerVelX > (maxSpeed << 10))
					playerVelX = -maxSpeed << 10;
			}
			if(onGround)
			{
				state = playerVelX < -5120 ? 2 : 1;
				facingRight = 0;
			}
		} else
		if(playerVelX > 0)
		{
			// Friction removes 25 per ms. Holding the opposite direction shows state 3 while the
			// speed is still positive.
			playerVelX -= 25 * dt;
			if(onGround)
			{
				state = !pressingRight && pressingLeft ? 3 : playerVelX <= 5120 ? 1 : 2;
				facingRight = 1;
			}
			// Once speed crosses zero, holding the opposite way keeps the small negative speed and
			// turns the player; otherwise speed clamps to 0.
			if(playerVelX <= 0)
				if(!pressingRight && pressingLeft)
				{
					if(onGround)
					{
						state = 1;
						facingRight = 0;
					}
				} else
				{
					playerVelX = 0;
					if(onGround)
						state = 0;
				}
		} else
		if(playerVelX < 0)
		{
			playerVelX += 25 * dt;
			if(onGround)
			{
				state = pressingRight && !pressingLeft ? 3 : playerVelX >= -5120 ? 1 : 2;
				facingRight = 0;
			}
			if(playerVelX >= 0)
				if(pressingRight && !pressingLeft)
				{
					if(onGround)
					{
						state = 1;
						facingRight = 1;
					}
				} else
				{
					playerVelX = 0;
					if(onGround)
						state = 0;
				}
		}
		if(playerVelX != 0)
		{
			int newX;
			if((newX = playerX + (playerVelX * dt) / 1024) != playerX)
			{
				int newRight = (newX + playerWidth) - 1;
				// Unless edgeLocked, the player stays at least one tile inside the left edge and
				// one tile inside the right edge. For example, with 64 columns the right limit is
				// (63 << 10) - playerWidth.
				if(newX < 1024 && !edgeLocked)
				{
					playerX = 1024;
					playerVelX = 0;
					state = 0;
				} else
				if(newX + playerWidth >= (blocksWide * blockCols - 1) << 10 && !edgeLocked)
				{
					playerX = ((blocksWide * blockCols - 1) << 10) - playerWidth;
					playerVelX = 0;
					state = 0;
				} else
				{
					boolean hitRight;
					// Casts along the bottom row from the right edge to the new right edge. On a
					// hit the player stops, the struck object is told, and the player backs off 3
					// units per ms, never past flush with the hit tile's left edge.
					if((hitRight = TileMap.raycast(playerX + playerWidth - 1, playerY, newRight, playerY, 2)) && (playerVelX > 0))
					{
						playerVelX = 0;
						state = 0;
						hitObjects(2);
						int limitX = ((hitX / 1024) << 10) - playerWidth;
						playerX -= 3 * dt;
						if(playerX < limitX)
							playerX = limitX;
					} else
					{
						boolean hitLeft;
						if((hitLeft = TileMap.raycast(playerX, playerY, newX, playerY, 1)) && (playerVelX < 0))
						{
							playerVelX = 0;
							state = 0;
							hitObjects(1);
							// Mirrors the right-side case: limitX is the right edge of the hit
							// tile.
							int limitX = (hitX / 1024 + 1) << 10;
							playerX += 3 * dt;
							if(playerX > limitX)
								playerX = limitX;
						} else
						{
							playerX = newX;
						}
					}
				}
			} else
			{
				state = 0;
			}
		}
		if(playerVelX == 0)
		{
			// push the player out of walls when standing still
			boolean wallRight = TileMap.isSolid(playerX + playerWidth - 1, playerY, 2);
			boolean wallLeft = TileMap.isSolid(playerX, playerY, 1);
			if(wallRight & !wallLeft)
			{
				int limitX = ((playerX / 1024 + 1) << 10) - playerWidth;
				int pushedX;
				if((pushedX = playerX - 3 * dt) < limitX)
					pushedX = limitX;
				// If the push would land inside a wall on the left, the player snaps to that
				// tile's right edge instead.
				playerX = TileMap.isSolid(pushedX, playerY, 1) ? (pushedX / 1024 + 1) << 10 : pushedX;
			}
			if(!wallRight & wallLeft)
			{
				int limitX = (playerX / 1024 + 1) << 10;
				int pushedX;
				if((pushedX = playerX + 3 * dt) > limitX)
					pushedX = limitX;
				// Mirrors the above: a wall met on the right places the right edge flush against
				// it.
				playerX = TileMap.isSolid(pushedX + playerWidth - 1, playerY, 2) ? ((pushedX + playerWidth - 1) / 1024 << 10) - playerWidth : pushedX;
			}
		}
		int fallY = playerY + (playerVelY * dt) / 1024;
		int fallCenterX = playerX + playerWidth / 2;
		if(fallY != playerY && playerVelY < 0)
		{
			// The ray starts at the bottom of the tile row the feet are in, or at the feet if that
			// point is already past the target.
			int fromY = playerY / 1024 << 10;
			if(fromY < fallY)
				fromY = playerY;
			boolean landed;
			// Only a tile in a lower row than the feet counts as landing, so a tile the feet are
			// already inside does not catch them.
			if((landed = TileMap.raycast(fallCenterX, fromY - 1, fallCenterX, fallY, 3)) && (playerY / 1024 > hitY / 1024))
			{
				onGround = true;
				playerVelY = 0;
				airTime = 0;
				// Landing clears only the rise and fall states. Walk, run and skid states set
				// earlier in this call are kept.
				if(playerState == 4 || playerState == 5)
					state = 0;
				hitObjects(3);
				// Puts the feet on top of the hit tile, e.g. hitY 3500 is in tile 3, giving
				// playerY 4096.
				playerY = (hitY / 1024 + 1) << 10;
			} else
			{
				playerY = fallY;
				airTime += dt;
				state = 5;
				onGround = false;
			}
		}
		// idleTime is cleared while airborne.
		if(!onGround)
			idleTime = 0;
		if(hitCooldown > 0)
		{
			hitCooldown -= dt;
			if(hitCooldown < 0)
				hitCooldown = 0;
		}
		// stateTime restarts on a state change so the new animation begins at its first frame.
		if(state != playerState)
		{
			stateTime = 0;
			playerState = state;
		}
	}

	/**
	 * The target keeps the player's centre 51 pixels from the left edge when facing right (52224 /
	 * tileWidth) and 76 pixels when facing left, leaving more view ahead. The feet sit 64 pixels
	 * above the bottom. The camera eases 10 units per ms, or snaps when snap is true. It is then
	 * clamped so the player stays in the 128-pixel view and one tile inside the map edges.
	 */
	private void updateCamera(int dt, boolean snap)
	{
		if(dead)
			return;
		int centerX;
		int lead;
		if(facingRight == 1)
		{
			centerX = playerX + playerWidth / 2;
			lead = 52224;
		} else
		{
			centerX = playerX + playerWidth / 2;
			lead = 77824;
		}
		// Dividing a pixel count times 1024 by tileWidth gives fixed-point tiles, e.g. 52224 / 16
		// = 3264, about 3.2 tiles on 16-pixel tiles.
		int targetX = centerX - lead / tileWidth;
		int targetY = playerY - 65536 / tileHeight;
		if(!snap)
		{
			if(cameraX < targetX)
			{
				cameraX += 10 * dt;
				if(cameraX > targetX)
					cameraX = targetX;
			}
			if(cameraX > targetX)
			{
				cameraX -= 10 * dt;
				if(cameraX < targetX)
					cameraX = targetX;
			}
			if(cameraY < targetY)
			{
				cameraY += 10 * dt;
				if(cameraY > targetY)
					cameraY = targetY;
			}
			if(cameraY > targetY)
			{
				cameraY -= 10 * dt;
				if(cameraY < targetY)
					cameraY = targetY;
			}
		} else
		{
			cameraX = targetX;
			cameraY = targetY;
		}
		if(playerX < cameraX)
			cameraX = playerX;
		if(playerY < cameraY)
			cameraY = playerY;
		if(playerX + playerWidth > cameraX + 0x20000 / tileWidth)
			cameraX = (playerX + playerWidth) - 0x20000 / tileWidth;
		if(playerY + playerHeight > cameraY + 0x20000 / tileHeight)
			cameraY = (playerY + playerHeight) - 0x20000 / tileHeight;
		if(cameraX < 1024)
			cameraX = 1024;
		int maxCameraX = (blocksWide * blockCols << 10) - 0x20000 / tileWidth;
		if(cameraX > maxCameraX - 1024)
			cameraX = maxCameraX - 1024;
		if(cameraY < 1024)
			cameraY = 1024;
		// scrollX and scrollY are pixel offsets used by every draw call. Shake offsets are added
		// on top of them, leaving cameraX and cameraY unchanged.
		scrollX = cameraX * tileWidth >> 10;
		scrollY = cameraY * tileHeight >> 10;
		if(shakeX > 0)
		{
			shakeX -= dt;
			if(shakeX < 0)
				shakeX = 0;
			// shakeX is a time in ms that is also fed to sine as degrees, so one wobble lasts 360
			// ms. The peak offset is 2 * tileWidth / 3 pixels, fading linearly over the final 500
			// ms.
			int dx = sine(shakeX) * tileWidth * 2 / 0xc00;
			int dy = cosine(shakeX * 2) * tileHeight * 2 / 0xc00;
			if(shakeX < 500)
			{
				dx = dx * shakeX / 500;
				dy = dy * shakeX / 500;
			}
			scrollX += dx;
			scrollY += dy;
		}
		if(shakeY > 0)
		{
			shakeY -= dt;
			if(shakeY < 0)
				shakeY = 0;
			// The vertical shake peaks at tileHeight / 3 pixels and does not fade.
			int dy = cosine(shakeY) * tileHeight / 0xc00;
			scrollY += dy;
		}
	}

	/**
	 * Returns the first live object in the exact tile, or null.
	 */
	public static Entity findObjectAt(int col, int row)
	{
		for(int i = 0; i < levelObjects.length; i++)
			if(levelObjects[i].alive && col == levelObjects[i].col && row == levelObjects[i].row)
			{
				return levelObjects[i];
			}

		return null;
	}

	/**
	 * Copies each live object within one tile of (col, row) into the shared nearbyBuffer, starting
	 * at index 0, and returns that buffer. The match count is not returned.
	 */
	public static Entity[] findObjectsNear(int col, int row)
	{
		int minCol = col - 1;
		int minRow = row - 1;
		int maxCol = col + 1;
		int maxRow = row + 1;
		int count = 0;
		for(int i = 0; i < levelObjects.length; i++)
			if(levelObjects[i].alive && levelObjects[i].col >= minCol && levelObjects[i].row >= minRow && levelObjects[i].col <= maxCol && levelObjects[i].row <= maxRow)
			{
				nearbyBuffer[count] = levelObjects[i];
				count++;
			}

		return nearbyBuffer;
	}

	/**
	 * Uses hitX and hitY from the last raycast. Each live solid object containing that point is
	 * told the side struck: 0 from a head bump, 1 and 2 from left and right walls, 3 from landing.
	 * Before objects exist it does nothing.
	 */
	private static void hitObjects(int side)
	{
		if(levelObjects == null)
			return;
		for(int i = 0; i < levelObjects.length; i++)
			if(levelObjects[i].alive && levelObjects[i].isSolid())
			{
				int left = levelObjects[i].x;
				int bottom = levelObjects[i].y;
				int right = (left + levelObjects[i].scaledWidth) - 1;
				int top = (bottom + levelObjects[i].scaledHeight) - 1;
				if(TileMap.isInsideRect(hitX, hitY, left, bottom, right, top))
					levelObjects[i].steer(side);
			}

	}

	/**
	 * Tests only things overlapping the view, computed from the scroll set on the previous frame.
	 * A thing counts as touched when a corner of the player's swept box lies inside it, or one of
	 * its corners lies inside the box, so fast movement within one frame is still caught.
	 */
	private void checkCollisions()
	{
		if(dead)
			return;
		int playerRight = playerX + playerWidth - 1;
		int playerTop = playerY + playerHeight - 1;
		int viewLeft = (scrollX << 10) / tileWidth;
		int viewBottom = (scrollY << 10) / tileHeight;
		int viewRight = viewLeft + 0x20000 / tileWidth;
		int viewTop = viewBottom + 0x20000 / tileHeight;
		int prevRight = (prevPlayerX + playerWidth) - 1;
		int prevTop = (prevPlayerY + playerHeight) - 1;
		// box swept from the previous to the current position
		int sweepLeft = Math.min(playerX, prevPlayerX);
		int sweepBottom = Math.min(playerY, prevPlayerY);
		int sweepRight = Math.max(playerRight, prevRight);
		int sweepTop = Math.max(playerTop, prevTop);
		for(int i = 0; i < levelObjects.length; i++)
		{
			// Objects that are neither passable nor busy are skipped. A busy object kills the
			// player on contact; any other touched object is activated.
			if(!levelObjects[i].alive || !levelObjects[i].isPassable() && !levelObjects[i].isBusy())
				continue;
			int left = levelObjects[i].x;
			int bottom = levelObjects[i].y;
			int right = (left + levelObjects[i].scaledWidth) - 1;
			int top = (bottom + levelObjects[i].scaledHeight) - 1;
			if(right < viewLeft || left >= viewRight || top < viewBottom || bottom >= viewTop || !TileMap.isInsideRect(sweepLeft, sweepBottom, left, bottom, right, top) && !TileMap.isInsideRect(sweepRight, sweepBottom, left, bottom, right, top) && !TileMap.isInsideRect(sweepRight, sweepTop, left, bottom, right, top) && !TileMap.isInsideRect(sweepLeft, sweepTop, left, bottom, right, top) && !TileMap.isInsideRect(left, bottom, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(right, bottom, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(right, top, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(left, top, sweepLeft, sweepBottom, sweepRight, sweepTop) || !levelObjects[i].isSupported(playerX, playerY, playerRight, playerTop))
				continue;
			if(levelObjects[i].isBusy())
			{
				if(levelObjects[i].collidesWith(playerX, playerY, playerRight, playerTop))
					killPlayer();
				continue;
			}
			levelObjects[i].activate(true);
		}

		for(int i = 0; i < enemies.length; i++)
		{
			if(!enemies[i].isActive())
				continue;
			int left = enemies[i].x;
			int bottom = enemies[i].y;
			int right = (left + enemies[i].width) - 1;
			int top = (bottom + enemies[i].height) - 1;
			if(right < viewLeft || left >= viewRight || top < viewBottom || bottom >= viewTop || !TileMap.isInsideRect(sweepLeft, sweepBottom, left, bottom, right, top) && !TileMap.isInsideRect(sweepRight, sweepBottom, left, bottom, right, top) && !TileMap.isInsideRect(sweepRight, sweepTop, left, bottom, right, top) && !TileMap.isInsideRect(sweepLeft, sweepTop, left, bottom, right, top) && !TileMap.isInsideRect(left, bottom, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(right, bottom, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(right, top, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(left, top, sweepLeft, sweepBottom, sweepRight, sweepTop) || !enemies[i].touchesPlayer(playerX, playerY, playerRight, playerTop))
				continue;
			// After more than 80 ms airborne a touch may be a stomp. On the ground, or if the
			// stomp test fails, contact costs a bomb and reverses horizontal speed once any
			// invulnerability has ended.
			if(airTime > 80)
			{
				if(enemies[i].canBeStomped(playerX, playerY, playerRight, playerTop))
				{
					enemies[i].kill();
					// The stomp bounce raises upward speed to at least 0x6000, 24 tiles per 1024
					// ms.
					if(playerVelY < 0x6000)
						playerVelY = 0x6000;
					airTime = 0;
					// Kind 9 is the enemy from map id 11. The key object, type 8, is centred above
					// it at y 20480 and set firing.
					if(enemies[i].kind == 9 && !enemies[i].isActive())
					{
						// the defeated boss drops the key
						for(int j = 0; j < levelObjects.length; j++)
							if(levelObjects[j].type == 8)
							{
								int keyX = enemies[i].x + (enemies[i].width - levelObjects[j].scaledWidth) / 2;
								levelObjects[j].setPosition(keyX, 20480);
								levelObjects[j].firing = true;
							}

					}
				}
			} else
			if(hitCooldown == 0)
			{
				useBomb();
				playerVelX = -playerVelX;
			}
		}

		// Active effects that report canStand hurt like enemies, but only while not invulnerable.
		if(hitCooldown == 0)
		{
			for(int i = 0; i < effects.length; i++)
			{
				if(effects[i] == null || effects[i].life <= 0 || !effects[i].canStand())
					continue;
				int left = effects[i].posX;
				int bottom = effects[i].posY;
				int right = (left + effects[i].width) - 1;
				int top = (bottom + effects[i].height) - 1;
				if(right < viewLeft || left >= viewRight || top < viewBottom || bottom >= viewTop || !TileMap.isInsideRect(sweepLeft, sweepBottom, left, bottom, right, top) && !TileMap.isInsideRect(sweepRight, sweepBottom, left, bottom, right, top) && !TileMap.isInsideRect(sweepRight, sweepTop, left, bottom, right, top) && !TileMap.isInsideRect(sweepLeft, sweepTop, left, bottom, right, top) && !TileMap.isInsideRect(left, bottom, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(right, bottom, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(right, top, sweepLeft, sweepBottom, sweepRight, sweepTop) && !TileMap.isInsideRect(left, top, sweepLeft, sweepBottom, sweepRight, sweepTop))
					continue;
				useBomb();
				playerVelX = -playerVelX;
			}

		}
		int exitLeft = exitTileX << 10;
		int exitBottom = exitTileY << 10;
		// The exit is a 2 by 2 tile box, or 2 by 3 when it is final.
		int exitRight = exitLeft + 2048;
		int exitTop = exitBottom + 2048;
		if(exitIsFinal)
			exitTop += 1024;
		if(TileMap.isInsideRect(playerX, playerY, exitLeft, exitBottom, exitRight, exitTop) || TileMap.isInsideRect(playerRight, playerY, exitLeft, exitBottom, exitRight, exitTop) || TileMap.isInsideRect(playerRight, playerTop, exitLeft, exitBottom, exitRight, exitTop) || TileMap.isInsideRect(playerX, playerTop, exitLeft, exitBottom, exitRight, exitTop))
			if(!needsKey || hasKey)
			{
				resultShown = true;
				resultTimer = 5000;
				// For example, 90 s elapsed gives 300 - 120 = 180, 3 combos add 30 and 2 lives add
				// 1000, totalling 1210, plus 30000 when the boss was present.
				int bonus = 300 - elapsedTime / 750;
				bonus += comboCount * 10;
				bonus += lives * 500;
				if(bossActive)
					bonus += 30000;
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(bonus);
				resultLines[0] = Atlas.getString(5);
				resultLines[1] = "";
				resultLines[2] = Atlas.getString(2);
				resultLines[3] = textBuffer.toString();
				score += bonus;
				// levelIndex is raised only around saveState, so the save points at the next
				// level.
				SheriffCanvas.levelIndex++;
				saveState();
				SheriffCanvas.levelIndex--;
			} else
			{
				// Without the required key, the exit shows bubble mode 3 for at least 1000 ms.
				bubbleMode = 3;
				if(bubbleTime == 0)
					bubbleTime = 2000;
				else
				if(bubbleTime < 1000)
					bubbleTime = 1000;
			}
	}

	/**
	 * x is chosen from the view width plus 10 tiles of margin on each side. A life of 2048 makes
	 * each spark two tiles long.
	 */
	private void initSpark(int index, boolean anywhere)
	{
		int viewTop = cameraY + 0x20000 / tileHeight;
		if(anywhere)
			sparkY[index] = SheriffCanvas.randomInt(cameraY, viewTop);
		else
			sparkY[index] = viewTop;
		int minX = cameraX - 10240;
		int maxX = minX + 0x20000 / tileWidth + 20480;
		sparkX[index] = SheriffCanvas.randomInt(minX, maxX);
		sparkLife[index] = 2048;
	}

	private void updateSparks(int dt)
	{
		for(int i = 0; i < sparkX.length; i++)
		{
			int newY;
			// Sparks fall 24 units per ms and are recycled once their whole length is below the
			// view.
			if((newY = sparkY[i] - 24 * dt) < cameraY - sparkLife[i])
			{
				initSpark(i, false);
				continue;
			}
			// The ray is cast only when the spark crosses a tile row. A spark that has not hit yet
			// stops on ground only when the random draw is 0.
			if(sparkY[i] / 1024 != newY / 1024 && TileMap.raycast(sparkX[i], sparkY[i], sparkX[i], newY, 3) && ((sparkLife[i] != 2048) || (SheriffCanvas.randomInt(0, 2) == 0)))
			{
				sparkY[i] = (hitY / 1024 + 1) << 10;
				// Life is cut by the distance the spark would have passed beyond the surface,
				// shortening its trail until it is used up and respawned.
				sparkLife[i] -= sparkY[i] - newY;
				if(sparkLife[i] <= 0)
					initSpark(i, false);
			} else
			{
				sparkY[i] = newY;
			}
		}

	}

	private static void updatePopups(int dt)
	{
		for(int i = 0; i < popupText.length; i++)
			if((popupText[i] != null) && (popupTimer[i] > 0))
			{
				popupTimer[i] -= dt;
				if(popupTimer[i] < 0)
					popupTimer[i] = 0;
				// Popups rise 4 units per ms, about four tiles over their 1000 ms life.
				popupY[i] += 4 * dt;
			}

	}

	/**
	 * Bombs act as hit points. Each hit costs one, kicks the player up to at least 0x3000 and
	 * gives 1500 ms of invulnerability; losing the last one kills instead.
	 */
	public static void useBomb()
	{
		if(bombs > 0 && hitCooldown <= 0)
		{
			vibrate(200);
			idleTime = 0;
			airTime = 0;
			bombs--;
			if(playerVelY < 0x3000)
				playerVelY = 0x3000;
			if(bombs <= 0)
			{
				killPlayer();
				return;
			}
			hitCooldown = 1500;
		}
	}

	/**
	 * A dead player loses all bombs, is thrown up at 10240 with a random sideways push, and then
	 * falls through the map in updatePlayer.
	 */
	private static void killPlayer()
	{
		vibrate(300);
		idleTime = 0;
		bombs = 0;
		playerState = 0;
		playerVelY = 10240;
		playerVelX += SheriffCanvas.randomInt(-2, 2) << 10;
		dead = true;
	}

	public static void addCoin()
	{
		coins++;
		// Every 100 coins become one life.
		if(coins >= 100)
		{
			coins = 0;
			lives++;
		}
	}

	public static void showScorePopup(int points, int x, int y, int width, int height)
	{
		score += points;
		String text = null;
		if(points == 100)
			text = "";
		if(points == 200)
			text = "";
		if(points == 2000)
			text = "";
		// Converts the text's pixel width to fixed-point tiles and centres the popup inside the
		// given box.
		x += (width - (Atlas.textWidth(text, 0, fontSpacing) << 10) / tileWidth) / 2;
		y += (height - (Atlas.lineHeight(0) << 10) / tileHeight) / 2;
		addPopup(text, x, y);
	}

	public static void pickUpKey(int x, int y, int width, int height)
	{
		hasKey = true;
		String text = Atlas.getString(0);
		x += (width - (Atlas.textWidth(text, 0, fontSpacing) << 10) / tileWidth) / 2;
		y += (height - (Atlas.lineHeight(0) << 10) / tileHeight) / 2;
		addPopup(text, x, y);
	}

	/**
	 * Keeps the longer of the running and requested shake times.
	 */
	public static void addShakeX(int duration)
	{
		if(shakeX < duration)
			shakeX = duration;
	}

	public static void addShakeY(int duration)
	{
		if(shakeY < duration)
			shakeY = duration;
	}

	/**
	 * Slot 0 is used if it is empty or expired. Otherwise the first later slot that is empty or
	 * expired is taken, or failing that the slot with the least life left. For example, lives
	 * {300, 50, 700} pick slot 1. Sprite objects are reused across spawns.
	 */
	public static void spawnEffect(int kind, int frame, int life, int x, int y, int speed, int velocityY)
	{
		int slot = 0;
		if(effects[0] != null)
		{
			int shortestLife;
			if((shortestLife = effects[0].life) > 0)
			{
				for(int i = 1; i < effects.length; i++)
				{
					int slotLife = 0;
					if(effects[i] != null)
						slotLife = effects[i].life;
					if(slotLife <= 0)
					{
						slot = i;
						break;
					}
					if(slotLife < shortestLife)
					{
						shortestLife = slotLife;
						slot = i;
					}
				}

			}
		}
		if(effects[slot] == null)
			effects[slot] = new Sprite();
		effects[slot].setup(kind, frame, life, x, y, speed, velocityY);
	}

	/**
	 * Chooses a slot the same way as spawnEffect, using popup timers. Each popup lasts 1000 ms.
	 */
	private static void addPopup(String text, int x, int y)
	{
		int slot = 0;
		if(popupText[0] != null)
		{
			int shortestTimer;
			if((shortestTimer = popupTimer[0]) > 0)
			{
				for(int i = 1; i < popupText.length; i++)
				{
					int timer = 0;
					if(popupText[i] != null)
						timer = popupTimer[i];
					if(timer <= 0)
					{
						slot = i;
						break;
					}
					if(timer < shortestTimer)
					{
						shortestTimer = timer;
						slot = i;
					}
				}

			}
		}
		popupText[slot] = text;
		popupX[slot] = x;
		popupY[slot] = y;
		popupTimer[slot] = 1000;
	}

	/**
	 * Among live type 6 objects, picks the smallest column, breaking ties by the highest row. It
	 * activates that object with false and returns whether one was found.
	 */
	public static boolean detonateNearest()
	{
		int bestCol = blocksWide * blockCols;
		int bestRow = -1;
		Entity nearest = null;
		for(int i = 0; i < levelObjects.length; i++)
		{
			if((!levelObjects[i].alive) || (levelObjects[i].type != 6))
				continue;
			int col = levelObjects[i].col;
			int row = levelObjects[i].row;
			if(col < bestCol || col == bestCol && row > bestRow)
			{
				bestCol = col;
				bestRow = row;
				nearest = levelObjects[i];
			}
		}

		if(nearest == null)
		{
			return false;
		} else
		{
			nearest.activate(false);
			return true;
		}
	}

	private void updateAll(int dt)
	{
		// dt is capped at 100 ms, so a long pause cannot move things far enough to skip past
		// tiles.
		if(dt > 100)
			dt = 100;
		System.currentTimeMillis();
		// The player moves first, so checkCollisions sees this frame's position and the prevPlayer
		// values saved inside updatePlayer.
		updatePlayer(dt);
		for(int i = 0; i < levelObjects.length; i++)
		{
			if(levelObjects[i] != null)
				levelObjects[i].update(dt);
		}

		for(int i = 0; i < enemies.length; i++)
			enemies[i].update(dt);

		for(int i = 0; i < effects.length; i++)
		{
			if(effects[i] != null)
				effects[i].update(dt);
		}

		updatePopups(dt);
		checkCollisions();
		if(hasSparks)
			updateSparks(dt);
		updateCamera(dt, false);
	}

	/**
	 * Only when levelIndex is 10, stoneMoving is set while any live type 10 object moves or has
	 * just moved.
	 */
	private static void updateStoneFlag()
	{
		boolean moving = false;
		if(SheriffCanvas.levelIndex == 10)
		{
			for(int i = 0; i < levelObjects.length; i++)
				if(levelObjects[i].alive && levelObjects[i].type == 10 && (levelObjects[i].isMoving() || levelObjects[i].wasMoving()))
				{
					moving = true;
					break;
				}

		}
		stoneMoving = moving;
	}

	public final void update(int dt)
	{
		if(!nameEntry)
		{
			// Keys 16 and 32 count as both a direction and jump. Key 256 jumps toward the facing
			// side. Held-key flags are frozen during name entry.
			pressingLeft = SheriffCanvas.isKeyHeld(4) || SheriffCanvas.isKeyHeld(16);
			pressingRight = SheriffCanvas.isKeyHeld(8) || SheriffCanvas.isKeyHeld(32);
			pressingJump = SheriffCanvas.isKeyHeld(1) || SheriffCanvas.isKeyHeld(16) || SheriffCanvas.isKeyHeld(32);
			if(SheriffCanvas.isKeyHeld(256))
			{
				pressingJump = true;
				if(facingRight == 1)
					pressingRight = true;
				else
					pressingLeft = true;
			}
		}
		updateStoneFlag();
		// The clock, idle time and vibration countdown advance only during running play. idleTime
		// grows only while no bubble is shown.
		if(!resultShown && loaded)
		{
			elapsedTime += dt;
			if(bubbleTime == 0)
				idleTime += dt;
			vibrateTime -= dt;
			if(vibrateTime < 0)
				vibrateTime = 0;
			if(pressingLeft || pressingRight || pressingJump)
				idleTime = 0;
			updateAll((dt * 100) / 100);
			return;
		}
		// After the 5000 ms result timer runs out, the game moves on exactly as a key press would
		// in onKeyPressed.
		if(resultShown && !nameEntry)
		{
			resultTimer -= dt;
			if(resultTimer < 0)
			{
				resultTimer = 0;
				resultShown = false;
				if(lives > 0)
					finishLevel();
				else
					SheriffCanvas.leaveGame(beatsLowScore);
			}
		}
	}

	private static void drawPlayer(Graphics g)
	{
		int blink;
		// blink while invulnerable
		if(((blink = hitCooldown / 100) & 1) > 0)
			return;
		// The idle state plays once at 1000 ms per frame; other states loop at 100 ms per frame.
		int once = 0;
		int frameTime = 100;
		if(playerState == 0)
		{
			once = 1;
			frameTime = 1000;
		}
		// Each state has two animations, facing left then facing right.
		int anim = playerState * 2 + facingRight;
		int x = (playerX * tileWidth / 1024) - scrollX;
		// Flips y upward to screen coordinates and offsets by the sprite height to get the
		// top-left pixel.
		int y = 128 - ((playerY * tileHeight / 1024) - scrollY) - playerSpriteHeight + 1;
		playerSprite.drawFrame(anim, playerSprite.frameFor(anim, stateTime / frameTime, once), x, y, false, g);
		if(bubbleTime > 0)
			drawBubble(playerX + playerWidth / 2, playerY + playerHeight, bubbleMode, bubbleTime, g);
	}

	public final void drawContent(Graphics g)
	{
		for(int i = 0; i < levelObjects.length; i++)
			if(levelObjects[i].type != 11)
				levelObjects[i].draw(g);

		// Type 11 objects are drawn after enemies so they appear in front of them.
		for(int j = 0; j < enemies.length; j++)
			enemies[j].draw(g);

		for(int j = 0; j < levelObjects.length; j++)
			if(levelObjects[j].type == 11)
				levelObjects[j].draw(g);

		for(int k = 0; k < effects.length; k++)
			if(effects[k] != null)
				effects[k].paint(g);

		drawPlayer(g);
		drawPopups(g);
	}

	/**
	 * bubbleTime counts down from 2000. From 2000 to 1500 animation 0 plays from its start, from
	 * 1500 to 500 the requested mode shows, and below 500 animation 0 plays again. For example,
	 * time 1800 becomes 200, which is frame step 2.
	 */
	public static void drawBubble(int x, int y, int anim, int time, Graphics g)
	{
		if(time < 500)
			anim = 0;
		if(time > 1500)
		{
			anim = 0;
			time = 500 - (time - 1500);
			if(time < 0)
				time = 0;
		}
		int screenX = x * tileWidth / 1024 - scrollX;
		int screenY = 128 - (y * tileHeight / 1024 - scrollY) - bubbleHeight + 1;
		bubbleSprite.drawFrame(anim, bubbleSprite.frameFor(anim, time / 100, 1), screenX, screenY, false, g);
	}

	private void drawWater(int layer, int x, int y, Graphics g)
	{
		if(layer == 1)
			SheriffCanvas.drawImageAligned(waterBack1, x, y, Graphics.TOP | Graphics.LEFT, g, mirrorDraw);
		if(layer == 2)
			SheriffCanvas.drawImageAligned(waterBack2, x, y, Graphics.TOP | Graphics.LEFT, g, mirrorDraw);
	}

	/**
	 * Tiles the water strip across the view, shifting one image width per second and bobbing up
	 * and down by half an image height. Only rows starting above the screen bottom are drawn.
	 */
	private void drawWaterBack(Graphics g)
	{
		int width = waterBack1.getWidth();
		int height = waterBack1.getHeight();
		int first = scrollX / width - 1;
		int last = first + 1 + 127 / width + 1;
		int moveX = elapsedTime * width / 1000 % width;
		int waveY = height + (sine(elapsedTime / 6) * height) / 2048;

		for(int i = first; i <= last; i++)
		{
			int baseY = (128 + scrollY) - height*4;
			if(waveY+baseY<128)
			{
				drawWater(1, (moveX + i * width) - scrollX, waveY+baseY, g);
				if(waveY+baseY+height<128)
					drawWater(2, (moveX + i * width) - scrollX, waveY+baseY+height, g);
			}
		}

	}

	/**
	 * The front strip sits one image height higher than the back one, with its upper row offset by
	 * half a width. Up to three rows are stacked below it.
	 */
	private void drawWaterFront(Graphics g)
	{
		int width = waterBack1.getWidth();
		int height = waterBack1.getHeight();
		int first = scrollX / width - 1;
		int last = first + 1 + 127 / width + 1;
		int moveX = elapsedTime * width / 1000 % width;
		int waveY = height + (sine(elapsedTime / 6) * height) / 2048;

		for(int i = first; i <= last; i++)
		{
			int baseY = (128 + scrollY) - height*3;
			if(waveY+baseY<128)
			{
				drawWater(1, (moveX + width/2 + i * width) - scrollX, waveY+baseY, g);
				if(waveY+baseY+height<128)
				{
					drawWater(2, (moveX + width/2 + i * width) - scrollX, waveY+baseY+height, g);
					drawWater(1, (moveX + i * width) - scrollX, waveY+baseY+height, g);
					if(waveY+baseY+height*2<128)
						drawWater(2,(moveX + i * width) - scrollX, waveY+baseY+height*2, g);
				}
			}
		}
	}

	private void drawSparks(Graphics g)
	{
		for(int i = 0; i < sparkX.length; i++)
		{
			// The trail length in pixels is the remaining life, so a spark shortens after it hits.
			int length = (sparkLife[i] * tileHeight) / 1024;
			int x = (sparkX[i] * tileWidth) / 1024 - scrollX;
			int y = 128 - ((sparkY[i] * tileHeight) / 1024 - scrollY) - 1;
			g.setColor(0xdddddd);
			g.drawLine(x, y - length, x, y);
			g.setColor(0xffffff);
			g.drawLine(x, y, x, y);
			if(sparkLife[i] < 2048)
			{
				// splash when the drop hit the ground
				for(int angle = 0; angle < 360; angle += 60)
				{
					int sin = sine(angle);
					int cos = cosine(angle);
					int innerX = sin / 4;
					int innerY = cos / 4;
					int outerX = (sin * 3) / 8;
					int outerY = (cos * 3) / 8;
					innerX = (innerX * tileWidth) / 1024;
					innerY = (innerY * tileHeight) / 1024;
					outerX = (outerX * tileWidth) / 1024;
					outerY = (outerY * tileHeight) / 1024;
					g.setColor(0xdddddd);
					g.drawLine(x + innerX, y + innerY, x + outerX, y + outerY);
				}

			}
		}
	}

	private static void drawPopups(Graphics g)
	{
		for(int i = 0; i < popupText.length; i++)
			if((popupText[i] != null) && (popupTimer[i] > 0))
			{
				int x = (popupX[i] * tileWidth / 1024) - scrollX;
				int y = 128 - ((popupY[i] * tileHeight / 1024) - scrollY) - 1;
				Atlas.drawString(popupText[i], x, y, 0, fontSpacing, g, Graphics.TOP | Graphics.LEFT);
				// Restores the full-screen clip after drawString.
				g.setClip(0, 0, 128, 128);
			}

	}

	/**
	 * divisor sets the digit count and keeps leading zeros, e.g. value 57 with divisor 100 draws
	 * 0, 5, 7. Each digit sits centred in a fixed advance taken from the width of '0'.
	 */
	private static void drawNumber(int value, int divisor, int x, int y, Graphics g)
	{
		int digitWidth = Atlas.charWidth('0', 0) - 1 + fontSpacing;
		while(divisor > 0)
		{
			char digit = (char)((value / divisor) % 10 + 48);
			Atlas.drawChar(digit, x + (digitWidth - Atlas.charWidth(digit, 0)) / 2, y, 0, g);
			divisor /= 10;
			x += digitWidth;
		}
	}

	private void drawLevelText(Graphics g)
	{
		if(elapsedTime < 1000)
		{
			int spacing = Atlas.spacing(6);
			Atlas.drawString(levelTitle, 64, (128 - Atlas.lineHeight(0)) / 2, 0, spacing, g, Graphics.TOP | Graphics.HCENTER);
		}
		if(!resultShown)
		{
			// Uses the same 750 ms HUD second as the timer. The warning shows once 50 or fewer
			// remain.
			int countdown = (300 - elapsedTime / 750);
			if(countdown <= 50)
				Atlas.drawText(1, 0, 64, (128 - Atlas.textHeight(1)) / 2, g, Graphics.HCENTER);
		}
		g.setClip(0, 0, 128, 128);
	}

	private static final int guiWidth(int image)
	{
		return guiImages[image].getWidth();
	}

	private static final int guiHeight(int image)
	{
		return guiImages[image].getHeight();
	}

	private static final void drawGui(int image, int x, int y, Graphics g)
	{
		SheriffCanvas.drawImageAligned(guiImages[image], x, y, Graphics.TOP | Graphics.LEFT, g, mirrorDraw);
	}

	private void drawHud(Graphics g)
	{
		int time = 300 - elapsedTime / 750;
		if(time < 0)
			time = 0;
		int numberWidth = Atlas.textWidth("", 0, fontSpacing);
		int livesEnd = 0 + guiWidth(0);
		int coinsEnd = livesEnd + numberWidth + guiWidth(1);
		int timeEnd = coinsEnd + numberWidth * 2 + guiWidth(2);
		int hudWidth = timeEnd + numberWidth * 3;
		int iconHeight = guiHeight(0);
		int gap = (128 - hudWidth) / 2;
		int textY = (iconHeight - Atlas.lineHeight(0) + 1) / 2;
		drawGui(0, 0, 1, g);
		int livesX = 0 + guiWidth(0);
		drawNumber(lives, 1, livesX, textY + 1, g);
		g.setClip(0, 0, 128, 128);
		int coinIconX = livesX + (gap + numberWidth);
		drawGui(1, coinIconX, 1, g);
		int coinsX = coinIconX + guiWidth(1);
		drawNumber(coins, 10, coinsX, textY + 1, g);
		g.setClip(0, 0, 128, 128);
		// A divisor of 0x186a0 (100000) prints the score as six digits on the second icon row.
		drawNumber(score, 0x186a0, 1, (textY + 1) + iconHeight, g);
		g.setClip(0, 0, 128, 128);
		int timeX = 128 - numberWidth * 3 - fontSpacing * 3;
		drawGui(2, timeX - guiWidth(2) - fontSpacing, 1, g);
		drawNumber(time, 100, timeX, textY + 1, g);
		g.setClip(0, 0, 128, 128);
		int bombY = (iconHeight - guiHeight(3) + 1) / 2;
		// There are always four icon slots: image 4 marks bombs held and image 3 marks bombs
		// spent.
		for(int i = 0; i < 4; i++)
		{
			int icon = i >= bombs ? 3 : 4;
			drawGui(icon, i * (guiWidth(icon) + 1) + 1, iconHeight * 2 + bombY + 1, g);
		}

		if(!resultShown)
			SheriffCanvas.drawMenuButtons(g, -100, 5);
	}

	private void drawResult(Graphics g)
	{
		SheriffCanvas.drawPanel(nameEntry ? nameLines : resultLines, 0, fontSpacing, false, g);
	}

	private void drawLoading(Graphics g)
	{
		SheriffCanvas.clearBackground(g);
		animFrame++;
		int x = (128 - playerSpriteWidth) / 2;
		int y = (128 - playerSpriteHeight) / 2;
		int gap = Atlas.textHeight(0xe) / 2;
		playerSprite.drawFrame(5, playerSprite.frameFor(5, animFrame, 0), x, y, false, g);
		Atlas.drawText(0xe, 0, 64, y + playerSpriteHeight + gap, g, Graphics.HCENTER);
		g.setClip(0, 0, 128, 128);
		// The bar fills in proportion to loadProgress out of 0x400.
		SheriffCanvas.drawBar(g, y + playerSpriteHeight + Atlas.textHeight(0xe) + lineGap + gap, loadProgress, 0x400, 0, 0xffffff, 0x34669c);
	}

	/**
	 * Progress up to 1024 shows the loading screen. After loading, a waiting text shows until
	 * tryStartLevel sets loaded. Layers draw back to front: background, back water, map, front
	 * water, sparks, level text, HUD, result panel.
	 */
	public final void paintFrame(Graphics g)
	{
		System.currentTimeMillis();
		g.setClip(0, 0, 128, 128);
		if(loadProgress <= 1024)
		{
			drawLoading(g);
			return;
		}
		if(!loaded)
		{
			SheriffCanvas.clearBackground(g);
			Atlas.drawText(9, 0, 64, (128 - Atlas.textHeight(9)) / 2, g, Graphics.HCENTER);
			return;
		}
		paintBackground(11327228, g);
		if(SheriffCanvas.mode == 1)
		{
			if(hasWater)
				drawWaterBack(g);
			paintMap(g);
			if(hasWater)
				drawWaterFront(g);
			if(hasSparks)
				drawSparks(g);
			drawLevelText(g);
			drawHud(g);
			if(resultShown)
				drawResult(g);
		}
	}

	// angle in degrees, result scaled by 1024
	private static int sine(int degrees)
	{
		// Folds the angle into 0 to 180 and reads the table at half the angle. For example, 0
		// gives 1024, 90 gives 0, 120 gives -table[30] = -512, and 180 gives -1024.
		if(degrees < 0)
			degrees = -degrees;
		if(degrees >= 360)
			degrees %= 360;
		if(degrees > 180)
			degrees = 360 - degrees;
		if(degrees > 90)
			return -sineTable[180 - degrees >> 1];
		if(degrees < 90)
			return sineTable[degrees >> 1];
		else
			return 0;
	}

	/**
	 * Shifts by 90 degrees, e.g. cosine(0) is sine(-90), which folds to sine(90) = 0.
	 */
	private static int cosine(int degrees)
	{
		return sine(degrees - 90);
	}

	// integer square root of value, searched between low and high
	public static final int isqrt(int value, int low, int high)
	{
		int mid;
		int square;
		// Binary search with recursion. For example, isqrt(10, 0, 10) narrows to (3, 5), gets mid
		// 4 with 16 > 10, and returns 3 because |9 - 10| is less than |16 - 10|.
		if((square = (mid = low + high >> 1) * mid) > value)
		{
			if(low < mid - 1)
				return isqrt(value, low, mid);
			if(Math.abs(low * low - value) < Math.abs(square - value))
				return low;
			else
				return mid;
		}
		if(square < value)
		{
			if(mid < high - 1)
				return isqrt(value, mid, high);
			if(Math.abs(high * high - value) < Math.abs(square - value))
				return high;
			else
				return mid;
		} else
		{
			return mid;
		}
	}

	public static boolean stoneMoving;
	public static boolean mirrorDraw;
	public static AnimationLayer playerSprite;
	public static int prevPlayerX;
	public static int prevPlayerY;
	/**
	 * Position of the player's bottom-left corner in tile units times 1024, with y growing upward.
	 */
	public static int playerX;
	public static int playerY;
	public static int playerVelX;
	public static int playerVelY;
	/**
	 * 1 when facing right, 0 when facing left; also used as the animation offset.
	 */
	public static int facingRight;
	public static boolean onGround;
	public static boolean boosting;
	public static boolean jumpReady;
	public static int boostLength;
	public static int boostElapsed;
	public static int airTime;
	public static int stateTime;
	public static int playerWidth;
	public static int playerHeight;
	public static int playerSpriteWidth;
	public static int playerSpriteHeight;
	/**
	 * Animation state: 0 still, 1 walking, 2 fast, 3 pushing against motion, 4 rising, 5 falling.
	 */
	public static int playerState;
	/**
	 * Invulnerability time left in ms after a bomb is used.
	 */
	public static int hitCooldown;
	public static boolean dead;
	public static boolean edgeLocked;
	public static int boostStartX;
	public static int idleTime;
	private static AnimationLayer levelSprites[];
	private static ActorSprite enemies[];
	private static AnimationLayer levelObjectSprites[];
	private static Entity levelObjects[];
	/**
	 * Fixed pool of 16 effect slots recycled by spawnEffect.
	 */
	private static Sprite effects[] = new Sprite[16];
	public static AnimationLayer dynamiteSprite;
	public static AnimationLayer flaxySprite;
	public static Image maxStoneImage;
	public static Image blockExplImages[];
	public static Image explosionImages[];
	public static AnimationLayer bubbleSprite;
	public static int bubbleHeight;
	public static int bubbleMode;
	public static int bubbleTime;
	private int cameraX;
	private int cameraY;
	private Image waterBack1;
	private Image waterBack2;
	private boolean hasWater;
	private int levelNumber;
	private static int shakeX;
	private static int shakeY;
	private int exitTileX;
	private int exitTileY;
	private boolean exitIsFinal;
	private boolean needsKey;
	public static boolean bossActive;
	private int levelObjectCount;
	private int levelEnemyCount;
	private int levelEntityCount;
	private int sparkX[];
	private int sparkY[];
	private int sparkLife[];
	private boolean hasSparks;
	/**
	 * Holds up to nine results of findObjectsNear, one per tile of a 3 by 3 area.
	 */
	private static Entity nearbyBuffer[] = new Entity[9];
	/**
	 * Eight popup slots in parallel arrays, recycled by addPopup.
	 */
	private static int popupX[] = new int[8];
	private static int popupY[] = new int[8];
	private static int popupTimer[] = new int[8];
	private static String popupText[] = new String[8];
	public boolean resultShown;
	public boolean resultStarted;
	private String resultLines[] = new String[4];
	private String nameLines[] = new String[4];
	private static int comboCount;
	public int resultTimer;
	private String levelTitle;
	private static int vibrateTime;
	public boolean nameEntry;
	public boolean beatsLowScore;
	public boolean beatsTopScore;
	public static int lineGap;
	public static int fontSpacing;
	private static Image guiImages[];
	private static StringBuffer textBuffer = new StringBuffer();
	private static int lives;
	private static int coins;
	public static int score;
	private static boolean hasKey;
	private static int bombs;
	/**
	 * Loading progress out of 1024; 1025 marks loading done.
	 */
	public int loadProgress;
	public boolean loaded;
	private int animFrame = 2;
	/**
	 * Play time in ms, which drives the countdown, time bonus and water animation.
	 */
	private int elapsedTime;
	public boolean pressingLeft;
	public boolean pressingRight;
	public boolean pressingJump;
	public boolean slowedDown;
	public static boolean staticInitDone;
	// cos(2k degrees) * 1024 for k = 0..44
	private static final short sineTable[] = {1024, 1023, 1022, 1018, 1014, 1008, 1002, 994, 984, 974, 962, 949, 935, 920, 904, 887, 868, 849, 828, 807, 784, 761, 737, 711, 685, 658, 630, 602, 573, 543, 512, 481, 449, 416, 384, 350, 316, 282, 248, 213, 178, 143, 107, 71, 36};
}
