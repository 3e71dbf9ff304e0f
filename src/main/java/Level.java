import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends TileMap
{

	public Level()
	{
		if(!staticInitDone)
		{
			int i = Atlas.lineHeight(0);
			layoutX = (i + 4) / 8;
			fontSpacing = (i + 4) / 8;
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
		bombs = 4;
		lives = 5;
		coins = 0;
		score = 0;

		SheriffCanvas.instance.textInput = new NameField(64, 64 + (Atlas.lineHeight(0) / 2 + layoutX), 102, 0, 0, fontSpacing, 17, false);
	}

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

	private AnimationLayer createSprite(int type)
	{
		if((type != 2) && (type != 3))
			if((type != 12) && (type != 13) && (type != 14) && (type != 15) && (type != 29))
				return spriteForType(type);
			else
			{
				// all spring variants share one sprite
				AnimationLayer c1 = spriteForType(12);
				levelObjectSprites[0] = c1;
				levelObjectSprites[1] = c1;
				levelObjectSprites[2] = c1;
				levelObjectSprites[3] = c1;
				levelObjectSprites[15] = c1;
				return c1;
			}
			AnimationLayer c2 = spriteForType(2);
			levelSprites[0] = c2;
			levelSprites[1] = c2;
			return c2;
	}

	public final void loadLevel(int i)
	{
		levelNumber = i;
		pauseAndRepaint(0);
		loadMap(SheriffCanvas.midlet, "/level" + levelNumber + "");
		pauseAndRepaint(200);
		loadLayers(SheriffCanvas.midlet);
		pauseAndRepaint(450);
		levelTitle = Atlas.getString(6) + " " + levelNumber;
		int j;
		if((levelNumber >= 1) && (levelNumber <= 5) || (levelNumber >= 9) && (levelNumber <= 11))
			j = 1;
		else
		if((levelNumber == 6) || (levelNumber == 7))
			j = 2;
		else
			j = 3;
		int k = 0;
		if((levelNumber == 1) || (levelNumber == 2) || (levelNumber == 4))
			k = 1;
		else
		if((levelNumber == 3) || (levelNumber == 6) || (levelNumber == 7) || (levelNumber == 9))
			k = 2;
		else
		if((levelNumber == 8) || (levelNumber == 12))
			k = 3;
		hasWater = levelNumber == 9;
		hasSparks = (levelNumber == 8) || (levelNumber == 12);
		if(hasWater)
		{
			waterBack1 = SheriffCanvas.loadImage("/water1.png");
			waterBack2 = SheriffCanvas.loadImage("/water2.png");
		}
		skyImage = SheriffCanvas.loadImage("/gradient" + j + ".png");
		if(skyImage == null)
			skyImage = SheriffCanvas.loadImage("/gradient1.png");
		if(k > 0)
		{
			hillImage = SheriffCanvas.loadImage("/landscape" + k + ".png");
			if(k == 1)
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
			sparkX = new int[32];
			sparkY = new int[32];
			sparkLife = new int[32];
			for(int i1 = 0; i1 < sparkX.length; i1++)
				initSpark(i1, true);

		}
		pauseAndRepaint(650);
		loadSprites();
		pauseAndRepaint(900);
		playerWidth = (playerSpriteWidth << 10) / tileWidth;
		playerHeight = (playerSpriteHeight << 10) / tileHeight;
		resultShown = false;
		loaded = false;
		resetLevel();
		pauseAndRepaint(1024);
		loadProgress = 1025;
	}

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
				if(objectIds[i][j] - 2 == 9)
					levelEntityCount++;
			}

		}

		levelSprites = new AnimationLayer[10];
		levelObjectSprites = new AnimationLayer[16];
		enemies = new ActorSprite[levelEnemyCount];
		levelObjects = new Entity[levelEntityCount];
		needsKey = false;
		for(int k = 0; k < objectIds.length; k++)
		{
			for(int l1 = 0; l1 < objectIds[k].length; l1++)
			{
				byte byte0;
				if((byte0 = objectIds[k][l1]) >= 2 && byte0 <= 11)
				{
					if(levelSprites[byte0 - 2] == null)
						levelSprites[byte0 - 2] = createSprite(byte0);
					if(byte0 - 2 == 9 && levelObjectSprites[8] == null)
						levelObjectSprites[8] = createSprite(20);
					continue;
				}
				if(byte0 >= 12 && byte0 <= 26 || byte0 == 29)
				{
					int j2 = byte0 - 12;
					if(byte0 == 29)
						j2 = 15;
					if(levelObjectSprites[j2] == null)
						levelObjectSprites[j2] = createSprite(byte0);
				}
			}

		}
	}

	private void spawnObjects()
	{
		int j = 0;
		int k = 0;
		needsKey = false;
		bossActive = false;
		for(int l = 0; l < objectIds.length; l++)
		{
			for(int i1 = 0; i1 < objectIds[l].length; i1++)
			{
				byte byte0 = objectIds[l][i1];
				int j1 = objectFlags[l][i1] + blockX[l] * blockCols;
				int k1 = objectY[l][i1] + blockY[l] * blockRows;
				if(byte0 == 1)
				{
					playerX = j1 << 10;
					playerY = k1 << 10;
					prevPlayerX = playerX;
					prevPlayerY = playerY;
				} else
				if(byte0 >= 2 && byte0 <= 11)
				{
					enemies[j] = new ActorSprite(byte0 - 2, j1 << 10, k1 << 10, levelSprites[byte0 - 2]);
					j++;
					if(byte0 - 2 == 9)
					{
						// the boss carries the key
						bossActive = true;
						levelObjects[k] = new Entity(8, -1, -1, -1024, -1024, levelObjectSprites[8]);
						k++;
						needsKey = true;
					}
				} else
				if(byte0 >= 12 && byte0 <= 26 || byte0 == 29)
				{
					int l1 = byte0 - 12;
					if(byte0 == 29)
						l1 = 15;
					levelObjects[k] = new Entity(l1, j1, k1, j1 << 10, k1 << 10, levelObjectSprites[l1]);
					k++;
					if(byte0 - 12 == 8)
						needsKey = true;
				} else
				if(byte0 >= 27 && byte0 <= 28)
				{
					exitTileX = j1;
					exitTileY = k1;
					exitIsFinal = byte0 == 28;
				}
			}

		}

	}

	private void pauseAndRepaint(int i)
	{
		loadProgress = i;
		for(int j = 0; j < 3; j++)
		{
			((Canvas)SheriffCanvas.instance).repaint();
			((Canvas)SheriffCanvas.instance).serviceRepaints();
			try
			{
				Thread.sleep(50L);
			}
			catch(Exception _ex) { }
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
		timeLeft = 2000;
		hudMode = 2;
		dead = false;
		onGround = true;
		playerState = 0;
	}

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

	public final void onKeyPressed(int i)
	{
		if(((i == 2048) || (i == 8192)) && !resultShown && loaded)
		{
			SheriffCanvas.mode = 0;
			SheriffCanvas.openScreen(SheriffCanvas.playMenu, null, 0);
		} else
		if((i == 1024) && nameEntry)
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

	public static void vibrate(int i)
	{
		if(i > vibrateTime)
		{
			SheriffCanvas.vibrate(i);
			vibrateTime = i;
		}
	}

	private void checkHighScore()
	{
		beatsLowScore = SheriffCanvas.highScoreValues[SheriffCanvas.highScoreValues.length - 1] < score;
		beatsTopScore = SheriffCanvas.highScoreValues[0] < score;
		nameEntry = beatsLowScore;
	}

	private void insertScore(String s, int i)
	{
		int j;
		for(j = 0; j < SheriffCanvas.highScoreNames.length && i <= SheriffCanvas.highScoreValues[j]; j++);

		for(int k = SheriffCanvas.highScoreNames.length - 1; k > j; k--)
		{
			SheriffCanvas.highScoreNames[k] = SheriffCanvas.highScoreNames[k - 1];
			SheriffCanvas.highScoreValues[k] = SheriffCanvas.highScoreValues[k - 1];
			SheriffCanvas.highScoreTexts[k] = SheriffCanvas.highScoreTexts[k - 1];
		}

		SheriffCanvas.highScoreNames[j] = s;
		SheriffCanvas.highScoreValues[j] = i;
		SheriffCanvas.highScoreIsNew[j] = true;
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(i);
		SheriffCanvas.highScoreTexts[j] = textBuffer.toString();
		if(lives > 0)
			SheriffCanvas.levelIndex++;
		syncHud();
		if(lives > 0)
			SheriffCanvas.levelIndex--;
	}

	private void submitName()
	{
		String s = SheriffCanvas.instance.textInput.getText();
		insertScore(s, score);
		SheriffCanvas.nameMode = false;
		nameEntry = false;
	}

	private static void syncHud()
	{
		SheriffCanvas.savedLives = lives;
		SheriffCanvas.savedBombs = bombs;
		SheriffCanvas.savedCoins = coins;
		SheriffCanvas.savedScore = score;
		SheriffCanvas.savedKey = hasKey ? 1 : 0;
		SheriffCanvas.saveRecords();
	}

	public static void restoreState(int i, int j, int k, int l, int i1)
	{
		lives = i;
		bombs = j;
		coins = k;
		score = l;
		hasKey = i1 == 1;
	}

	private void prepareResult()
	{
		checkHighScore();
		resultShown = true;
		resultTimer = 5000;
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(score);
		if(beatsTopScore)
		{
			hudLines[0] = Atlas.getString(7);
			hudLines[1] = "";
			hudLines[2] = Atlas.getString(3);
			hudLines[3] = textBuffer.toString();
		} else
		{
			hudLines[0] = Atlas.getString(4);
			hudLines[1] = "";
			hudLines[2] = Atlas.getString(3);
			hudLines[3] = textBuffer.toString();
		}
		if(nameEntry)
		{
			hudLinesAlt[0] = "";
			hudLinesAlt[1] = Atlas.getString(8);
			hudLinesAlt[2] = "";
			hudLinesAlt[3] = "";
			SheriffCanvas.nameMode = true;
		}
	}

	private void updatePlayer(int i)
	{
		prevPlayerX = playerX;
		prevPlayerY = playerY;
		timeLeft -= i;
		if(timeLeft < 0)
			timeLeft = 0;
		if(!dead && elapsedTime > 225000)
			killPlayer();
		int state = playerState;
		stateTime += i;
		if(dead)
		{
			playerVelY -= 72 * i;
			if(-playerVelY > 10240)
				playerVelY = -10240;
			playerX += (playerVelX * i) / 1024;
			playerY += (playerVelY * i) / 1024;
		}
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
			syncHud();
			return;
		} else
		if(dead)
			return;
		if(idleTime > 5000)
		{
			hudMode = 1;
			if(timeLeft == 0)
				timeLeft = 2000;
			else
			if(timeLeft < 1000)
				timeLeft = 1000;
		}
		if(!pressingJump)
			jumpReady = true;
		if(boosting)
		{
			boostElapsed += i;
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
			boostLength = 270 + (90 * Math.abs(playerVelX)) / 10240;
			boostElapsed = 0;
		}
		if(!boosting && (!edgeLocked || (playerX > 0)))
		{
			playerVelY -= 72 * i;
			if(-playerVelY > 10240)
				playerVelY = -10240;
		}
		int j = playerY + (playerVelY * i) / 1024;
		int k = playerX + playerWidth / 2;
		if(j != playerY && playerVelY > 0)
		{
			onGround = false;
			state = 4;
			int l1 = j + playerHeight - 1;
			if(TileMap.raycast(k, playerY + playerHeight - 1 + 1, k, l1, 0))
			{
				boosting = false;
				jumpReady = false;
				playerVelY = 0;
				hitObjects(0);
				j = ((hitY / 1024) << 10) - playerHeight;
			}
			playerY = j;
		}
		int maxSpeed = 10;
		if(slowedDown)
			maxSpeed = 5;
		if(pressingRight && !pressingLeft && playerVelX >= 0)
		{
			if(playerVelX < (maxSpeed << 10))
			{
				playerVelX += 15 * i;
				if(playerVelX > (maxSpeed << 10))
					playerVelX = maxSpeed << 10;
			}
			if(onGround)
			{
				state = playerVelX > 0x1400 ? 2 : 1;
				facingRight = 1;
			}
		} else
		if(!pressingRight && pressingLeft && playerVelX <= 0)
		{
			if(-playerVelX < (maxSpeed << 10))
			{
				playerVelX -= 15 * i;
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
			playerVelX -= 25 * i;
			if(onGround)
			{
				state = !pressingRight && pressingLeft ? 3 : playerVelX <= 5120 ? 1 : 2;
				facingRight = 1;
			}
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
			playerVelX += 25 * i;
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
			int i1;
			if((i1 = playerX + (playerVelX * i) / 1024) != playerX)
			{
				int i2 = (i1 + playerWidth) - 1;
				if(i1 < 1024 && !edgeLocked)
				{
					playerX = 1024;
					playerVelX = 0;
					state = 0;
				} else
				if(i1 + playerWidth >= (blocksWide * blockCols - 1) << 10 && !edgeLocked)
				{
					playerX = ((blocksWide * blockCols - 1) << 10) - playerWidth;
					playerVelX = 0;
					state = 0;
				} else
				{
					boolean flag;
					if((flag = TileMap.raycast(playerX + playerWidth - 1, playerY, i2, playerY, 2)) && (playerVelX > 0))
					{
						playerVelX = 0;
						state = 0;
						hitObjects(2);
						int l2 = ((hitX / 1024) << 10) - playerWidth;
						playerX -= 3 * i;
						if(playerX < l2)
							playerX = l2;
					} else
					{
						boolean flag1;
						if((flag1 = TileMap.raycast(playerX, playerY, i1, playerY, 1)) && (playerVelX < 0))
						{
							playerVelX = 0;
							state = 0;
							hitObjects(1);
							int i3 = (hitX / 1024 + 1) << 10;
							playerX += 3 * i;
							if(playerX > i3)
								playerX = i3;
						} else
						{
							playerX = i1;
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
			boolean flag2 = TileMap.isSolid(playerX + playerWidth - 1, playerY, 2);
			boolean flag3 = TileMap.isSolid(playerX, playerY, 1);
			if(flag2 & !flag3)
			{
				int j3 = ((playerX / 1024 + 1) << 10) - playerWidth;
				int j1;
				if((j1 = playerX - 3 * i) < j3)
					j1 = j3;
				playerX = TileMap.isSolid(j1, playerY, 1) ? (j1 / 1024 + 1) << 10 : j1;
			}
			if(!flag2 & flag3)
			{
				int k3 = (playerX / 1024 + 1) << 10;
				int k1;
				if((k1 = playerX + 3 * i) > k3)
					k1 = k3;
				playerX = TileMap.isSolid(k1 + playerWidth - 1, playerY, 2) ? ((k1 + playerWidth - 1) / 1024 << 10) - playerWidth : k1;
			}
		}
		int l = playerY + (playerVelY * i) / 1024;
		int l3 = playerX + playerWidth / 2;
		if(l != playerY && playerVelY < 0)
		{
			int l1 = playerY / 1024 << 10;
			if(l1 < l)
				l1 = playerY;
			boolean flag4;
			if((flag4 = TileMap.raycast(l3, l1 - 1, l3, l, 3)) && (playerY / 1024 > hitY / 1024))
			{
				onGround = true;
				playerVelY = 0;
				airTime = 0;
				if(playerState == 4 || playerState == 5)
					state = 0;
				hitObjects(3);
				playerY = (hitY / 1024 + 1) << 10;
			} else
			{
				playerY = l;
				airTime += i;
				state = 5;
				onGround = false;
			}
		}
		if(!onGround)
			idleTime = 0;
		if(hitCooldown > 0)
		{
			hitCooldown -= i;
			if(hitCooldown < 0)
				hitCooldown = 0;
		}
		if(state != playerState)
		{
			stateTime = 0;
			playerState = state;
		}
	}

	private void updateCamera(int i, boolean flag)
	{
		if(dead)
			return;
		int j;
		int k;
		if(facingRight == 1)
		{
			j = playerX + playerWidth / 2;
			k = 52224;
		} else
		{
			j = playerX + playerWidth / 2;
			k = 77824;
		}
		int l = j - k / tileWidth;
		int i1 = playerY - 65536 / tileHeight;
		if(!flag)
		{
			if(cameraX < l)
			{
				cameraX += 10 * i;
				if(cameraX > l)
					cameraX = l;
			}
			if(cameraX > l)
			{
				cameraX -= 10 * i;
				if(cameraX < l)
					cameraX = l;
			}
			if(cameraY < i1)
			{
				cameraY += 10 * i;
				if(cameraY > i1)
					cameraY = i1;
			}
			if(cameraY > i1)
			{
				cameraY -= 10 * i;
				if(cameraY < i1)
					cameraY = i1;
			}
		} else
		{
			cameraX = l;
			cameraY = i1;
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
		int j1 = (blocksWide * blockCols << 10) - 0x20000 / tileWidth;
		if(cameraX > j1 - 1024)
			cameraX = j1 - 1024;
		if(cameraY < 1024)
			cameraY = 1024;
		scrollX = cameraX * tileWidth >> 10;
		scrollY = cameraY * tileHeight >> 10;
		if(shakeX > 0)
		{
			shakeX -= i;
			if(shakeX < 0)
				shakeX = 0;
			int k1 = sine(shakeX) * tileWidth * 2 / 0xc00;
			int i2 = cosine(shakeX * 2) * tileHeight * 2 / 0xc00;
			if(shakeX < 500)
			{
				k1 = k1 * shakeX / 500;
				i2 = i2 * shakeX / 500;
			}
			scrollX += k1;
			scrollY += i2;
		}
		if(shakeY > 0)
		{
			shakeY -= i;
			if(shakeY < 0)
				shakeY = 0;
			int l1 = cosine(shakeY) * tileHeight / 0xc00;
			scrollY += l1;
		}
	}

	public static Entity findObjectAt(int i, int j)
	{
		for(int k = 0; k < levelObjects.length; k++)
			if(levelObjects[k].alive && i == levelObjects[k].col && j == levelObjects[k].row)
			{
				return levelObjects[k];
			}

		return null;
	}

	public static Entity[] findObjectsNear(int i, int j)
	{
		int k = i - 1;
		int l = j - 1;
		int i1 = i + 1;
		int j1 = j + 1;
		int k1 = 0;
		for(int i2 = 0; i2 < levelObjects.length; i2++)
			if(levelObjects[i2].alive && levelObjects[i2].col >= k && levelObjects[i2].row >= l && levelObjects[i2].col <= i1 && levelObjects[i2].row <= j1)
			{
				nearbyBuffer[k1] = levelObjects[i2];
				k1++;
			}

		return nearbyBuffer;
	}

	private static void hitObjects(int i)
	{
		if(levelObjects == null)
			return;
		for(int j = 0; j < levelObjects.length; j++)
			if(levelObjects[j].alive && levelObjects[j].isSolid())
			{
				int k = levelObjects[j].x;
				int l = levelObjects[j].y;
				int i1 = (k + levelObjects[j].scaledWidth) - 1;
				int j1 = (l + levelObjects[j].scaledHeight) - 1;
				if(TileMap.isInsideRect(hitX, hitY, k, l, i1, j1))
					levelObjects[j].steer(i);
			}

	}

	private void checkCollisions()
	{
		if(dead)
			return;
		int i = playerX + playerWidth - 1;
		int j = playerY + playerHeight - 1;
		int k = (scrollX << 10) / tileWidth;
		int l = (scrollY << 10) / tileHeight;
		int i1 = k + 0x20000 / tileWidth;
		int j1 = l + 0x20000 / tileHeight;
		int k1 = (prevPlayerX + playerWidth) - 1;
		int l1 = (prevPlayerY + playerHeight) - 1;
		// box swept from the previous to the current position
		int i2 = Math.min(playerX, prevPlayerX);
		int j2 = Math.min(playerY, prevPlayerY);
		int k2 = Math.max(i, k1);
		int l2 = Math.max(j, l1);
		for(int i3 = 0; i3 < levelObjects.length; i3++)
		{
			if(!levelObjects[i3].alive || !levelObjects[i3].isPassable() && !levelObjects[i3].isBusy())
				continue;
			int j3 = levelObjects[i3].x;
			int l3 = levelObjects[i3].y;
			int k4 = (j3 + levelObjects[i3].scaledWidth) - 1;
			int j5 = (l3 + levelObjects[i3].scaledHeight) - 1;
			if(k4 < k || j3 >= i1 || j5 < l || l3 >= j1 || !TileMap.isInsideRect(i2, j2, j3, l3, k4, j5) && !TileMap.isInsideRect(k2, j2, j3, l3, k4, j5) && !TileMap.isInsideRect(k2, l2, j3, l3, k4, j5) && !TileMap.isInsideRect(i2, l2, j3, l3, k4, j5) && !TileMap.isInsideRect(j3, l3, i2, j2, k2, l2) && !TileMap.isInsideRect(k4, l3, i2, j2, k2, l2) && !TileMap.isInsideRect(k4, j5, i2, j2, k2, l2) && !TileMap.isInsideRect(j3, j5, i2, j2, k2, l2) || !levelObjects[i3].isSupported(playerX, playerY, i, j))
				continue;
			if(levelObjects[i3].isBusy())
			{
				if(levelObjects[i3].collidesWith(playerX, playerY, i, j))
					killPlayer();
				continue;
			}
			levelObjects[i3].activate(true);
		}

		for(int j3 = 0; j3 < enemies.length; j3++)
		{
			if(!enemies[j3].isActive())
				continue;
			int k3 = enemies[j3].x;
			int i4 = enemies[j3].y;
			int l4 = (k3 + enemies[j3].width) - 1;
			int k5 = (i4 + enemies[j3].height) - 1;
			if(l4 < k || k3 >= i1 || k5 < l || i4 >= j1 || !TileMap.isInsideRect(i2, j2, k3, i4, l4, k5) && !TileMap.isInsideRect(k2, j2, k3, i4, l4, k5) && !TileMap.isInsideRect(k2, l2, k3, i4, l4, k5) && !TileMap.isInsideRect(i2, l2, k3, i4, l4, k5) && !TileMap.isInsideRect(k3, i4, i2, j2, k2, l2) && !TileMap.isInsideRect(l4, i4, i2, j2, k2, l2) && !TileMap.isInsideRect(l4, k5, i2, j2, k2, l2) && !TileMap.isInsideRect(k3, k5, i2, j2, k2, l2) || !enemies[j3].hitsTerrain(playerX, playerY, i, j))
				continue;
			if(airTime > 80)
			{
				if(enemies[j3].canPass(playerX, playerY, i, j))
				{
					enemies[j3].kill();
					if(playerVelY < 0x6000)
						playerVelY = 0x6000;
					airTime = 0;
					if(enemies[j3].kind == 9 && !enemies[j3].isActive())
					{
						// the defeated boss drops the key
						for(int l5 = 0; l5 < levelObjects.length; l5++)
							if(levelObjects[l5].type == 8)
							{
								int i6 = enemies[j3].x + (enemies[j3].width - levelObjects[l5].scaledWidth) / 2;
								levelObjects[l5].setPosition(i6, 20480);
								levelObjects[l5].firing = true;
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

		if(hitCooldown == 0)
		{
			for(int k3 = 0; k3 < effects.length; k3++)
			{
				if(effects[k3] == null || effects[k3].life <= 0 || !effects[k3].canStand())
					continue;
				int j4 = effects[k3].posX;
				int l3 = effects[k3].posY;
				int i5 = (j4 + effects[k3].width) - 1;
				int l5 = (l3 + effects[k3].height) - 1;
				if(i5 < k || j4 >= i1 || l5 < l || l3 >= j1 || !TileMap.isInsideRect(i2, j2, j4, l3, i5, l5) && !TileMap.isInsideRect(k2, j2, j4, l3, i5, l5) && !TileMap.isInsideRect(k2, l2, j4, l3, i5, l5) && !TileMap.isInsideRect(i2, l2, j4, l3, i5, l5) && !TileMap.isInsideRect(j4, l3, i2, j2, k2, l2) && !TileMap.isInsideRect(i5, l3, i2, j2, k2, l2) && !TileMap.isInsideRect(i5, l5, i2, j2, k2, l2) && !TileMap.isInsideRect(j4, l5, i2, j2, k2, l2))
					continue;
				useBomb();
				playerVelX = -playerVelX;
			}

		}
		int l3 = exitTileX << 10;
		int k4 = exitTileY << 10;
		int j5 = l3 + 2048;
		int l5 = k4 + 2048;
		if(exitIsFinal)
			l5 += 1024;
		if(TileMap.isInsideRect(playerX, playerY, l3, k4, j5, l5) || TileMap.isInsideRect(i, playerY, l3, k4, j5, l5) || TileMap.isInsideRect(i, j, l3, k4, j5, l5) || TileMap.isInsideRect(playerX, j, l3, k4, j5, l5))
			if(!needsKey || hasKey)
			{
				resultShown = true;
				resultTimer = 5000;
				int i6 = 300 - elapsedTime / 750;
				i6 += comboCount * 10;
				i6 += lives * 500;
				if(bossActive)
					i6 += 30000;
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(i6);
				hudLines[0] = Atlas.getString(5);
				hudLines[1] = "";
				hudLines[2] = Atlas.getString(2);
				hudLines[3] = textBuffer.toString();
				score += i6;
				SheriffCanvas.levelIndex++;
				syncHud();
				SheriffCanvas.levelIndex--;
			} else
			{
				hudMode = 3;
				if(timeLeft == 0)
					timeLeft = 2000;
				else
				if(timeLeft < 1000)
					timeLeft = 1000;
			}
	}

	private void initSpark(int i, boolean flag)
	{
		int j = cameraY + 0x20000 / tileHeight;
		if(flag)
			sparkY[i] = SheriffCanvas.randomInt(cameraY, j);
		else
			sparkY[i] = j;
		int k = cameraX - 10240;
		int l = k + 0x20000 / tileWidth + 20480;
		sparkX[i] = SheriffCanvas.randomInt(k, l);
		sparkLife[i] = 2048;
	}

	private void updateSparks(int i)
	{
		for(int j = 0; j < sparkX.length; j++)
		{
			int k;
			if((k = sparkY[j] - 24 * i) < cameraY - sparkLife[j])
			{
				initSpark(j, false);
				continue;
			}
			if(sparkY[j] / 1024 != k / 1024 && TileMap.raycast(sparkX[j], sparkY[j], sparkX[j], k, 3) && ((sparkLife[j] != 2048) || (SheriffCanvas.randomInt(0, 2) == 0)))
			{
				sparkY[j] = (hitY / 1024 + 1) << 10;
				sparkLife[j] -= sparkY[j] - k;
				if(sparkLife[j] <= 0)
					initSpark(j, false);
			} else
			{
				sparkY[j] = k;
			}
		}

	}

	private static void updatePopups(int i)
	{
		for(int j = 0; j < popupText.length; j++)
			if((popupText[j] != null) && (popupTimer[j] > 0))
			{
				popupTimer[j] -= i;
				if(popupTimer[j] < 0)
					popupTimer[j] = 0;
				popupY[j] += 4 * i;
			}

	}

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
		if(coins >= 100)
		{
			coins = 0;
			lives++;
		}
	}

	public static void showScorePopup(int i, int j, int k, int l, int i1)
	{
		score += i;
		String s = null;
		if(i == 100)
			s = "";
		if(i == 200)
			s = "";
		if(i == 2000)
			s = "";
		j += (l - (Atlas.textWidth(s, 0, fontSpacing) << 10) / tileWidth) / 2;
		k += (i1 - (Atlas.lineHeight(0) << 10) / tileHeight) / 2;
		addPopup(s, j, k);
	}

	public static void pickUpKey(int i, int j, int k, int l)
	{
		hasKey = true;
		String s = Atlas.getString(0);
		i += (k - (Atlas.textWidth(s, 0, fontSpacing) << 10) / tileWidth) / 2;
		j += (l - (Atlas.lineHeight(0) << 10) / tileHeight) / 2;
		addPopup(s, i, j);
	}

	public static void addShakeX(int i)
	{
		if(shakeX < i)
			shakeX = i;
	}

	public static void addShakeY(int i)
	{
		if(shakeY < i)
			shakeY = i;
	}

	public static void spawnEffect(int i, int j, int k, int l, int i1, int j1, int k1)
	{
		int l1 = 0;
		if(effects[0] != null)
		{
			int i2;
			if((i2 = effects[0].life) > 0)
			{
				for(int k2 = 1; k2 < effects.length; k2++)
				{
					int j3 = 0;
					if(effects[k2] != null)
						j3 = effects[k2].life;
					if(j3 <= 0)
					{
						l1 = k2;
						break;
					}
					if(j3 < i2)
					{
						i2 = j3;
						l1 = k2;
					}
				}

			}
		}
		if(effects[l1] == null)
			effects[l1] = new Sprite();
		effects[l1].setup(i, j, k, l, i1, j1, k1);
	}

	private static void addPopup(String s, int i, int j)
	{
		int k = 0;
		if(popupText[0] != null)
		{
			int l;
			if((l = popupTimer[0]) > 0)
			{
				for(int j1 = 1; j1 < popupText.length; j1++)
				{
					int k1 = 0;
					if(popupText[j1] != null)
						k1 = popupTimer[j1];
					if(k1 <= 0)
					{
						k = j1;
						break;
					}
					if(k1 < l)
					{
						l = k1;
						k = j1;
					}
				}

			}
		}
		popupText[k] = s;
		popupX[k] = i;
		popupY[k] = j;
		popupTimer[k] = 1000;
	}

	public static boolean detonateNearest()
	{
		int i = blocksWide * blockCols;
		int j = -1;
		Entity gameobject = null;
		for(int k = 0; k < levelObjects.length; k++)
		{
			if((!levelObjects[k].alive) || (levelObjects[k].type != 6))
				continue;
			int l = levelObjects[k].col;
			int i1 = levelObjects[k].row;
			if(l < i || l == i && i1 > j)
			{
				i = l;
				j = i1;
				gameobject = levelObjects[k];
			}
		}

		if(gameobject == null)
		{
			return false;
		} else
		{
			gameobject.activate(false);
			return true;
		}
	}

	private void updateAll(int i)
	{
		if(i > 100)
			i = 100;
		System.currentTimeMillis();
		updatePlayer(i);
		for(int j = 0; j < levelObjects.length; j++)
		{
			if(levelObjects[j] != null)
				levelObjects[j].update(i);
		}

		for(int k = 0; k < enemies.length; k++)
			enemies[k].update(i);

		for(int l = 0; l < effects.length; l++)
		{
			if(effects[l] != null)
				effects[l].update(i);
		}

		updatePopups(i);
		checkCollisions();
		if(hasSparks)
			updateSparks(i);
		updateCamera(i, false);
	}

	private static void updateStoneFlag()
	{
		boolean flag = false;
		if(SheriffCanvas.levelIndex == 10)
		{
			for(int i = 0; i < levelObjects.length; i++)
				if(levelObjects[i].alive && levelObjects[i].type == 10 && (levelObjects[i].isMoving() || levelObjects[i].wasMoving()))
				{
					flag = true;
					break;
				}

		}
		stoneMoving = flag;
	}

	public final void update(int i)
	{
		if(!nameEntry)
		{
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
		if(!resultShown && loaded)
		{
			elapsedTime += i;
			if(timeLeft == 0)
				idleTime += i;
			vibrateTime -= i;
			if(vibrateTime < 0)
				vibrateTime = 0;
			if(pressingLeft || pressingRight || pressingJump)
				idleTime = 0;
			updateAll((i * 100) / 100);
			return;
		}
		if(resultShown && !nameEntry)
		{
			resultTimer -= i;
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
		int i;
		// blink while invulnerable
		if(((i = hitCooldown / 100) & 1) > 0)
			return;
		int j = 0;
		int k = 100;
		if(playerState == 0)
		{
			j = 1;
			k = 1000;
		}
		int l = playerState * 2 + facingRight;
		int i1 = (playerX * tileWidth / 1024) - scrollX;
		int j1 = 128 - ((playerY * tileHeight / 1024) - scrollY) - playerSpriteHeight + 1;
		playerSprite.drawFrame(l, playerSprite.frameFor(l, stateTime / k, j), i1, j1, false, g);
		if(timeLeft > 0)
			drawBubble(playerX + playerWidth / 2, playerY + playerHeight, hudMode, timeLeft, g);
	}

	public final void drawContent(Graphics g)
	{
		for(int i = 0; i < levelObjects.length; i++)
			if(levelObjects[i].type != 11)
				levelObjects[i].draw(g);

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

	public static void drawBubble(int i, int j, int k, int l, Graphics g)
	{
		if(l < 500)
			k = 0;
		if(l > 1500)
		{
			k = 0;
			l = 500 - (l - 1500);
			if(l < 0)
				l = 0;
		}
		int i1 = i * tileWidth / 1024 - scrollX;
		int j1 = 128 - (j * tileHeight / 1024 - scrollY) - bubbleHeight + 1;
		bubbleSprite.drawFrame(k, bubbleSprite.frameFor(k, l / 100, 1), i1, j1, false, g);
	}

	private void drawWater(int i, int j, int k, Graphics g)
	{
		if(i == 1)
			SheriffCanvas.drawImageAligned(waterBack1, j, k, 20, g, mirrorDraw);
		if(i == 2)
			SheriffCanvas.drawImageAligned(waterBack2, j, k, 20, g, mirrorDraw);
	}

	private void drawWaterBack(Graphics g)
	{
		int width = waterBack1.getWidth();
		int height = waterBack1.getHeight();
		int i1 = scrollX / width - 1;
		int j1 = i1 + 1 + 127 / width + 1;
		int moveX = elapsedTime * width / 1000 % width;
		int waveY = height + (sine(elapsedTime / 6) * height) / 2048;

		for(int k1 = i1; k1 <= j1; k1++)
		{
			int baseY = (128 + scrollY) - height*4;
			if(waveY+baseY<128)
			{
				drawWater(1, (moveX + k1 * width) - scrollX, waveY+baseY, g);
				if(waveY+baseY+height<128)
					drawWater(2, (moveX + k1 * width) - scrollX, waveY+baseY+height, g);
			}
		}

	}

	private void drawWaterFront(Graphics g)
	{
		int width = waterBack1.getWidth();
		int height = waterBack1.getHeight();
		int i1 = scrollX / width - 1;
		int j1 = i1 + 1 + 127 / width + 1;
		int moveX = elapsedTime * width / 1000 % width;
		int waveY = height + (sine(elapsedTime / 6) * height) / 2048;

		for(int k1 = i1; k1 <= j1; k1++)
		{
			int baseY = (128 + scrollY) - height*3;
			if(waveY+baseY<128)
			{
				drawWater(1, (moveX + width/2 + k1 * width) - scrollX, waveY+baseY, g);
				if(waveY+baseY+height<128)
				{
					drawWater(2, (moveX + width/2 + k1 * width) - scrollX, waveY+baseY+height, g);
					drawWater(1, (moveX + k1 * width) - scrollX, waveY+baseY+height, g);
					if(waveY+baseY+height*2<128)
						drawWater(2,(moveX + k1 * width) - scrollX, waveY+baseY+height*2, g);
				}
			}
		}
	}

	private void drawSparks(Graphics g)
	{
		for(int i = 0; i < sparkX.length; i++)
		{
			int j = (sparkLife[i] * tileHeight) / 1024;
			int k = (sparkX[i] * tileWidth) / 1024 - scrollX;
			int l = 128 - ((sparkY[i] * tileHeight) / 1024 - scrollY) - 1;
			g.setColor(0xdddddd);
			g.drawLine(k, l - j, k, l);
			g.setColor(0xffffff);
			g.drawLine(k, l, k, l);
			if(sparkLife[i] < 2048)
			{
				// splash when the drop hit the ground
				for(int i1 = 0; i1 < 360; i1 += 60)
				{
					int j1 = sine(i1);
					int k1 = cosine(i1);
					int l1 = j1 / 4;
					int i2 = k1 / 4;
					int j2 = (j1 * 3) / 8;
					int k2 = (k1 * 3) / 8;
					l1 = (l1 * tileWidth) / 1024;
					i2 = (i2 * tileHeight) / 1024;
					j2 = (j2 * tileWidth) / 1024;
					k2 = (k2 * tileHeight) / 1024;
					g.setColor(0xdddddd);
					g.drawLine(k + l1, l + i2, k + j2, l + k2);
				}

			}
		}
	}

	private static void drawPopups(Graphics g)
	{
		for(int i = 0; i < popupText.length; i++)
			if((popupText[i] != null) && (popupTimer[i] > 0))
			{
				int j = (popupX[i] * tileWidth / 1024) - scrollX;
				int k = 128 - ((popupY[i] * tileHeight / 1024) - scrollY) - 1;
				Atlas.drawString(popupText[i], j, k, 0, fontSpacing, g, 0x14);
				g.setClip(0, 0, 128, 128);
			}

	}

	private static void drawNumber(int i, int j, int k, int l, Graphics g)
	{
		int i1 = Atlas.charWidth('0', 0) - 1 + fontSpacing;
		while(j > 0)
		{
			char c1 = (char)((i / j) % 10 + 48);
			Atlas.drawChar(c1, k + (i1 - Atlas.charWidth(c1, 0)) / 2, l, 0, g);
			j /= 10;
			k += i1;
		}
	}

	private void drawLevelText(Graphics g)
	{
		if(elapsedTime < 1000)
		{
			int i;
			i = Atlas.spacing(6);
			Atlas.drawString(levelTitle, 64, (128 - Atlas.lineHeight(0)) / 2, 0, i, g, 0x11);
		}
		if(!resultShown)
		{
			int countdown = (300 - elapsedTime / 750);
			if(countdown <= 50)
				Atlas.drawText(1, 0, 64, (128 - Atlas.textHeight(1)) / 2, g, 1);
		}
		g.setClip(0, 0, 128, 128);
	}

	private static final int guiWidth(int i)
	{
		return guiImages[i].getWidth();
	}

	private static final int guiHeight(int i)
	{
		return guiImages[i].getHeight();
	}

	private static final void drawGui(int i, int j, int k, Graphics g)
	{
		SheriffCanvas.drawImageAligned(guiImages[i], j, k, 20, g, mirrorDraw);
	}

	private void drawHud(Graphics g)
	{
		int i = 300 - elapsedTime / 750;
		if(i < 0)
			i = 0;
		int j = 0;
		int k = Atlas.textWidth("", 0, fontSpacing);
		int l = 0 + guiWidth(0);
		int i1 = l + k + guiWidth(1);
		int j1 = i1 + k * 2 + guiWidth(2);
		int k1 = j1 + k * 3;
		int l1 = guiHeight(0);
		int i2 = (128 - k1) / 2;
		int j2 = (l1 - Atlas.lineHeight(0) + 1) / 2;
		drawGui(0, 0, 1, g);
		int k2 = 0 + guiWidth(0);
		drawNumber(lives, 1, k2, j2 + 1, g);
		g.setClip(0, 0, 128, 128);
		int l2 = k2 + (i2 + k);
		drawGui(1, l2, 1, g);
		int i3 = l2 + guiWidth(1);
		drawNumber(coins, 10, i3, j2 + 1, g);
		g.setClip(0, 0, 128, 128);
		drawNumber(score, 0x186a0, 1, (j2 + 1) + l1, g);
		g.setClip(0, 0, 128, 128);
		int j3 = 128 - k * 3 - fontSpacing * 3;
		drawGui(2, j3 - guiWidth(2) - fontSpacing, 1, g);
		drawNumber(i, 100, j3, j2 + 1, g);
		g.setClip(0, 0, 128, 128);
		int k3 = (l1 - guiHeight(3) + 1) / 2;
		for(int l3 = 0; l3 < 4; l3++)
		{
			int i4 = l3 >= bombs ? 3 : 4;
			drawGui(i4, l3 * (guiWidth(i4) + 1) + 1, l1 * 2 + k3 + 1, g);
		}

		if(!resultShown)
			SheriffCanvas.drawMenuButtons(g, -100, 5);
	}

	private void drawHudLines(Graphics g)
	{
		SheriffCanvas.drawPanel(nameEntry ? hudLinesAlt : hudLines, 0, fontSpacing, false, g);
	}

	private void drawLoading(Graphics g)
	{
		SheriffCanvas.clearBackground(g);
		animFrame++;
		int i = (128 - playerSpriteWidth) / 2;
		int j = (128 - playerSpriteHeight) / 2;
		int k = Atlas.textHeight(0xe) / 2;
		playerSprite.drawFrame(5, playerSprite.frameFor(5, animFrame, 0), i, j, false, g);
		Atlas.drawText(0xe, 0, 64, j + playerSpriteHeight + k, g, 1);
		g.setClip(0, 0, 128, 128);
		SheriffCanvas.drawBar(g, j + playerSpriteHeight + Atlas.textHeight(0xe) + layoutX + k, loadProgress, 0x400, 0, 0xffffff, 0x34669c);
	}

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
			Atlas.drawText(9, 0, 64, (128 - Atlas.textHeight(9)) / 2, g, 1);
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
				drawHudLines(g);
		}
	}

	// angle in degrees, result scaled by 1024
	private static int sine(int i)
	{
		if(i < 0)
			i = -i;
		if(i >= 360)
			i %= 360;
		if(i > 180)
			i = 360 - i;
		if(i > 90)
			return -sineTable[180 - i >> 1];
		if(i < 90)
			return sineTable[i >> 1];
		else
			return 0;
	}

	private static int cosine(int i)
	{
		return sine(i - 90);
	}

	// integer square root of i, searched between j and k
	public static final int isqrt(int i, int j, int k)
	{
		int l;
		int i1;
		if((i1 = (l = j + k >> 1) * l) > i)
		{
			if(j < l - 1)
				return isqrt(i, j, l);
			if(Math.abs(j * j - i) < Math.abs(i1 - i))
				return j;
			else
				return l;
		}
		if(i1 < i)
		{
			if(l < k - 1)
				return isqrt(i, l, k);
			if(Math.abs(k * k - i) < Math.abs(i1 - i))
				return k;
			else
				return l;
		} else
		{
			return l;
		}
	}

	public static boolean stoneMoving;
	public static boolean mirrorDraw;
	public static AnimationLayer playerSprite;
	public static int prevPlayerX;
	public static int prevPlayerY;
	public static int playerX;
	public static int playerY;
	public static int playerVelX;
	public static int playerVelY;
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
	public static int playerState;
	public static int hitCooldown;
	public static boolean dead;
	public static boolean edgeLocked;
	public static int boostStartX;
	public static int idleTime;
	private static AnimationLayer levelSprites[];
	private static ActorSprite enemies[];
	private static AnimationLayer levelObjectSprites[];
	private static Entity levelObjects[];
	private static Sprite effects[] = new Sprite[16];
	public static AnimationLayer dynamiteSprite;
	public static AnimationLayer flaxySprite;
	public static Image maxStoneImage;
	public static Image blockExplImages[];
	public static Image explosionImages[];
	public static AnimationLayer bubbleSprite;
	public static int bubbleHeight;
	public static int hudMode;
	public static int timeLeft;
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
	private static Entity nearbyBuffer[] = new Entity[9];
	private static int popupX[] = new int[8];
	private static int popupY[] = new int[8];
	private static int popupTimer[] = new int[8];
	private static String popupText[] = new String[8];
	public boolean resultShown;
	public boolean resultStarted;
	private String hudLines[] = new String[4];
	private String hudLinesAlt[] = new String[4];
	private static int comboCount;
	public int resultTimer;
	private String levelTitle;
	private static int vibrateTime;
	public boolean nameEntry;
	public boolean beatsLowScore;
	public boolean beatsTopScore;
	public static int layoutX;
	public static int fontSpacing;
	private static Image guiImages[];
	private static StringBuffer textBuffer = new StringBuffer();
	private static int lives;
	private static int coins;
	public static int score;
	private static boolean hasKey;
	private static int bombs;
	public int loadProgress;
	public boolean loaded;
	private int animFrame = 2;
	private int elapsedTime;
	public boolean pressingLeft;
	public boolean pressingRight;
	public boolean pressingJump;
	public boolean slowedDown;
	public static boolean staticInitDone;
	// cos(2k degrees) * 1024 for k = 0..44
	private static final short sineTable[] = {1024, 1023, 1022, 1018, 1014, 1008, 1002, 994, 984, 974, 962, 949, 935, 920, 904, 887, 868, 849, 828, 807, 784, 761, 737, 711, 685, 658, 630, 602, 573, 543, 512, 481, 449, 416, 384, 350, 316, 282, 248, 213, 178, 143, 107, 71, 36};
}
