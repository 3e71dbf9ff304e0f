/*
 * Simulates and draws one actor on a tile map. Position and size are fixed-point tile units (1024
 * per tile), with y growing upward so (x, y) is the lower-left corner. The constructor converts
 * the sprite's pixel size into these units. Each frame, update runs gravity, tile collisions and
 * AI chosen by the numbered kind, and commits the chosen next state at the end; draw then maps the
 * actor onto a 128-pixel view and picks an animation from state, kind and facing. touchesPlayer,
 * canBeStomped and kill handle contact with the player's box, and most of the logic reads shared
 * static fields of Level, TileMap and SheriffCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class ActorSprite
{
	/**
	 * Lower-left corner in fixed point: 1024 is one tile, and y is the bottom edge because y grows
	 * upward.
	 */
	public int x;
	public int y;
	/**
	 * Size in the same fixed units, derived once from the sprite's pixel size.
	 */
	public int width;
	public int height;
	/**
	 * Selects the behaviour; the code tests the values 0 to 9.
	 */
	public int kind;
	/**
	 * Velocities are scaled so that vel * dt / 1024 is the move for one update; a positive velY
	 * moves up.
	 */
	private int velX;
	private int velY;
	/**
	 * The values used are 1, 2, 3, 4, 6 and 7. kill sets 7, which makes the actor inactive unless
	 * its kind is 9.
	 */
	private int state = 1;			// 当前状态索引
	private int timer; 				// 帧计时器，用于动画和 AI 延迟
	/**
	 * Set to 5000 after a kind 4 or 5 shot and reduced by dt each update; while it is above zero,
	 * kinds 4 and 5 cannot enter state 4.
	 */
	private int cooldown; 			// 特殊攻击冷却计时
	/**
	 * Either 0 or 1; a value of 1 walks toward +x and 0 walks toward -x.
	 */
	private int facing; 	
	/**
	 * Starts at 5 and drops by one on each kill; kind 9 stays active while it is above zero, and
	 * at zero any kind falls out of the map.
	 */
	private int hitsLeft;
	
	private AnimationLayer sprite;
	/**
	 * Cached sprite size in pixels, used for culling and for the screen-space flip in draw.
	 */
	private int pixelWidth;
	private int pixelHeight;
	/**
	 * Spawn point; kinds 7 and 8 are put back here each time they relaunch.
	 */
	private int startX;
	private int startY;
	
	/**
	 * Written only by updateVisibility; update does nothing at all while it is false.
	 */
	private boolean visible;	
	/**
	 * Once this is false, update and draw both return at once, and nothing in this class sets it
	 * back.
	 */
	public boolean alive = true;
	/**
	 * Set for kinds 2 and 9 when the player first comes within 12 tiles horizontally, and never
	 * cleared.
	 */
	private boolean awake;
		
	public ActorSprite(int type, int px, int py, AnimationLayer sprite)
	{
		this.kind = type;
		x = px;
		y = py;
		startX = px;
		startY = py;
		
		if (kind == 0)
		{
			// A kind 0 actor faces by the parity of its tile column: px = 3 * 1024 + 500 gives
			// column 3, which is odd, so facing becomes 0.
			int col = px / 1024;
			facing = (col & 1) > 0 ? 0 : 1;	
		}		
		else
		{
			facing = SheriffCanvas.randomInt(0, 1);
		}
		this.sprite = sprite;
		pixelWidth = this.sprite.getWidth();
		pixelHeight = this.sprite.getHeight();
		// Pixel-to-tile conversion, for example a 16-pixel sprite on 8-pixel tiles gives (16 <<
		// 10) / 8 = 2048, which is two tiles.
		width = (pixelWidth << 10) / TileMap.tileWidth;
		height = (pixelHeight << 10) / TileMap.tileHeight;
		
		// Kinds 7 and 8 start in state 2, so they wait in place before their first launch from the
		// start point.
		if (type == 7 || type == 8)
		{
			state = 2;
		}
		hitsLeft = 5;
	}

	/**
	 * Kind 9 stays active through state 7 until its hits run out; every other kind is inactive
	 * only in state 7.
	 */
	public final boolean isActive() 
	{
		if (kind != 9)
		{
			return ((state != 7) ? true : false);
		}
		return ((hitsLeft > 0) ? true : false);
	}
	
	/**
	 * Tests four points, pairing the arguments as (left,bottom), (right,bottom), (right,top) and
	 * (left,top), against part of the actor's box that depends on kind. Unlisted kinds always
	 * report a hit, and kind 9 in state 7 never does.
	 */
	public final boolean touchesPlayer(int left, int bottom, int right, int top)
	{
		int testX;
		int testY;
		int testRight;
		boolean res;
		
		// For kind 3, first test the bottom third of the box across its full width.
		if (kind == 3)
		{
			res = TileMap.isInsideRect(left, bottom, x, y,
							x + width - 1,
							y + height / 3)
				|| TileMap.isInsideRect(right, bottom, x, y,
							x + width - 1,
							y + height / 3)
				|| TileMap.isInsideRect(right, top, x, y,
							x + width - 1,
							y + height / 3)
				|| TileMap.isInsideRect(left, top, x, y,
							x + width - 1,
							y + height / 3);
			if (res)
			{
				return res;
			}
			// Then test the third of the width on the facing side over the full height; for a
			// width of 3072 facing right, that is x + 2048 to x + 3071.
			if (facing == 1)
			{
				testX = x + (width << 1) / 3;
				testY = y;
				testRight = x + width - 1;
			}
			else
			{
				testX = x;
				testY = y;
				testRight = x + width / 3;
			}
			res = TileMap.isInsideRect(left, bottom, testX, testY,
							testRight, y + height - 1)
				|| TileMap.isInsideRect(right, bottom, testX, testY,
							testRight, y + height - 1)
				|| TileMap.isInsideRect(right, top, testX, testY,
							testRight, y + height - 1)
				|| TileMap.isInsideRect(left, top, testX, testY,
							testRight, y + height - 1);
		}
		else if (kind == 9)
		{
			if (state == 7)
			{
				res = false;
			}
			else
			{
				// For kind 9, test the middle half of the width over the lower half of the height.
				res = TileMap.isInsideRect(left, bottom, x + width / 4, y,
								x + (width * 3) / 4, y + height / 2)
					|| TileMap.isInsideRect(right, bottom, x + width / 4, y,
									x + (width * 3) / 4, y + height / 2)
					|| TileMap.isInsideRect(right, top, x + width / 4, y,
									x + (width * 3) / 4, y + height / 2)
					|| TileMap.isInsideRect(left, top, x + width / 4, y,
									x + (width * 3) / 4, y + height / 2);				
				if (res)
				{
					return res;
				}
				// Then test the patch from half to three quarters of the width and height, the
				// same patch canBeStomped uses.
				res = TileMap.isInsideRect(left, bottom, x + width / 2, y + height / 2,
								x + (width * 3) / 4, y + (height * 3) / 4)
					|| TileMap.isInsideRect(right, bottom, x + width / 2, y + height / 2,
									x + (width * 3) / 4, y + (height * 3) / 4)
					|| TileMap.isInsideRect(right, top, x + width / 2, y + height / 2,
									x + (width * 3) / 4, y + (height * 3) / 4)
					|| TileMap.isInsideRect(left, top, x + width / 2, y + height / 2,
									x + (width * 3) / 4, y + (height * 3) / 4);
			}
		}
		else if (kind == 6)
		{
			// For kind 6, test the middle third of the width over the full height.
			res = TileMap.isInsideRect(left, bottom, x + width / 3, y,
							x + (width * 2) / 3, y + height - 1)
				|| TileMap.isInsideRect(right, bottom, x + width / 3, y,
								x + (width * 2) / 3, y + height - 1)
				|| TileMap.isInsideRect(right, top, x + width / 3, y,
								x + (width * 2) / 3, y + height - 1)
				|| TileMap.isInsideRect(left, top, x + width / 3, y,
								x + (width * 2) / 3, y + height - 1);
		}
		else
		{
			res = true;
		}
		return res;
	}

	/**
	 * Uses the same four corner pairing as touchesPlayer; kinds other than 6 and 9 can always be
	 * stomped.
	 */
	public final boolean canBeStomped(int left, int bottom, int right, int top)
	{
		if (kind == 9)
		{
			if (state == 7)
			{
				return false;
			}
			// A kind 9 actor can be stomped only through the upper-middle patch it shares with
			// touchesPlayer.
			if (TileMap.isInsideRect(left, bottom, x + width / 2, y + height / 2,
							x + (width * 3) / 4, y + (height * 3) / 4)
				|| TileMap.isInsideRect(right, bottom, x + width / 2, y + height / 2,
								x + (width * 3) / 4, y + (height * 3) / 4)
				|| TileMap.isInsideRect(right, top, x + width / 2, y + height / 2,
								x + (width * 3) / 4, y + (height * 3) / 4)
				|| TileMap.isInsideRect(left, top, x + width / 2, y + height / 2,
								x + (width * 3) / 4, y + (height * 3) / 4))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (kind == 6)
		{
			// While the player is on the ground, kind 6 is always stompable.
			if (Level.onGround)
			{
				return true;
			}
			int actorCenterX = x + width / 2;
			// In the air, the player's side is measured from Level.boostStartX, and a difference
			// of zero counts as the left side (0). The actor is stompable only when its facing
			// differs from that side.
			int playerCenterX = Level.boostStartX + Level.playerWidth / 2;
			int diff = (playerCenterX - actorCenterX);
			int newFacing = (diff > 0 ? 1 : 0);
			if (newFacing != facing)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	public final void kill()
	{
		int score;
		
		// Repeated kills in state 7 are ignored, so the hit count and score are applied only once
		// per knockout.
		if (state == 7)
		{
			return;
		}
		// The state is set directly rather than through update's nextState, so the timer is not
		// reset.
		state = 7;
		--hitsLeft;
		if (kind == 9 
			&& hitsLeft > 0)
		{
			// A kind 9 actor that still has hits only gets a small upward speed and no sideways
			// drift.
			velX = 0;
			velY = 2048;
		}
		else
		{
			// Every other knocked-out actor pops upward at 5120 with a sideways speed of -2 to 2
			// tiles, shifted into fixed point.
			velY = 5120;
			velX = SheriffCanvas.randomInt(-2, 2) << 10;
		}		
		// Kinds 0, 1, 4 and 5 score 100 and kinds 2, 3 and 6 score 200; any other kind returns
		// before a popup is shown.
		switch (kind)
		{
		case 0:
		case 1:
		case 4:
		case 5:
			score = 100;
			break;
		case 2:
		case 3:
		case 6:
			score = 200;
			break;
		default:
			return;
		}
		Level.showScorePopup(score, x, y, width, height);
	}
	
	/**
	 * The boxes overlap when the centres are closer than half the combined widths and dy lies
	 * between -playerHeight and height. After that, the same facing rule as canBeStomped applies,
	 * but inverted: an airborne player counts only on the side the actor faces.
	 */
	private boolean playerNearby()
	{
		int dx = Level.playerX + Level.playerWidth / 2 - (x + width / 2);
		int dy = Level.playerY - y;
		int rangeX = (width + Level.playerWidth) / 2;
		if (dy <= -Level.playerHeight 
			|| dy >= height 
			|| dx <= -rangeX 
			|| dx >= rangeX)
		{
			return false;
		}		
		if (Level.onGround)
		{
			return true;
		}
		int actorCenterX = x + width / 2;
		int playerCenterX = Level.boostStartX + Level.playerWidth / 2;
		int diff = (playerCenterX - actorCenterX);
		int newFacing = (diff > 0 ? 1 : 0);
		if (newFacing == facing)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void updateVisibility()
	{
		int left = x;
		int right = x + width;
		int bottom = y;
		int top = y + height;
		
		// Fixed units become pixels via * tileWidth / 1024; for example x = 5120 with 8-pixel
		// tiles gives 40 pixels, which is compared with a 128-pixel window at the scroll position.
		int screenLeft = (left * TileMap.tileWidth) / 1024;
		int screenBottom = (bottom * TileMap.tileHeight) / 1024;
		int screenRight = (right * TileMap.tileWidth) / 1024;
		int screenTop = (top * TileMap.tileHeight) / 1024;
		
		if (TileMap.isInsideRect(screenLeft, screenBottom, TileMap.scrollX, TileMap.scrollY,
					   TileMap.scrollX + 128,
					   TileMap.scrollY + 128)
			|| TileMap.isInsideRect(screenRight, screenBottom, TileMap.scrollX, TileMap.scrollY,
					   TileMap.scrollX + 128,
					   TileMap.scrollY + 128)
			|| TileMap.isInsideRect(screenRight, screenTop, TileMap.scrollX, TileMap.scrollY,
					   TileMap.scrollX + 128,
					   TileMap.scrollY + 128)
			|| TileMap.isInsideRect(screenLeft, screenTop, TileMap.scrollX, TileMap.scrollY,
					   TileMap.scrollX + 128,
					   TileMap.scrollY + 128))
		{
			visible = true;
		}
		else if (SheriffCanvas.lineGap > 4
			|| state == 7)
		{		
		}
		else
		{
			// This is reached only for a live actor outside the view while lineGap is 4 or less.
			// In the other cases the flag keeps its old value, so those actors keep updating
			// off-screen.
			visible = false;
		}
	}
	
	public final void update(int dt)
	{
		if (!alive)
		{
			return;
		}
		// An actor that is not visible freezes completely, including its timer, until it counts as
		// visible again.
		updateVisibility();
		if (!visible)
		{
			return;
		}
		
		timer += dt;
		int nextState = state;
		
		// The knockout fall applies gravity and velocity with no tile collision, so the actor
		// drops through floors. velY is clamped so it never goes below -10240.
		if ((state == 7 
				&& kind != 9)
			|| hitsLeft == 0)
		{
			velY -= 48 * dt;
	        if (-velY > 10240)
	        {
	            velY = -10240;
	        }
	        x += (velX * dt) / 1024;
	        y += (velY * dt) / 1024;
	        // Once the whole box is below the bottom of the map, kinds 7 and 8 respawn in state 2
	        // and every other kind is removed.
	        if (y < -height)
	        {
	            if (kind == 7 
	            		|| kind == 8)
	            {
	                x = startX;
	                y = startY;
	                nextState = 2;
	            }
	            else
	            {
	                alive = false;
	            }
	        }
	        // Only kinds 7 and 8 continue into the rest of update in the same frame.
	        if (!(kind == 7 
	        		|| kind == 8))
	        {
	            return;
	        }
		}
		
		if (state == 7 
			&& kind == 9)
		{
			// A kind 9 actor in state 7 recovers to state 1 once its timer passes 2000.
			if (timer > 2000)
			{
				nextState = 1;
			}
		}
	    // A kind 9 actor in state 7 gets no gravity, so the upward speed from kill keeps carrying
	    // it until the ceiling test below stops it.
	    if (kind != 9 
	    	|| state != 7)
	    {
	    	velY -= 48 * dt;
	    	if (-velY > 10240)
	        {
	        	velY = -10240;
	        }
	    }
	    
	    if (velY > 0)
	    {
	    	int newY = y + (velY * dt) / 1024;
	    	if (kind == 2 
	    		|| kind == 9)
	    	{
	    		// Kinds 2 and 9 cast a ray upward from the centre of the top edge. On a hit, the
	    		// top edge is snapped to the underside of that tile row; for example hitY = 6500
	    		// gives 6144 - height.
	    		int centerX = x + width / 2;
	    		int newTopEdge = newY + height;
	    		int newTop = newTopEdge - 1;
	    		boolean hit = TileMap.raycast(
	    				centerX,
					    y + height - 1 + 1,
					    centerX,
					    newTop,
					    0);
	    		if (hit)
	    		{
	    			y = (TileMap.hitY / 1024 << 10) - height;
	                velX = 0;
	                velY = 0;
	    		}
	    		else
	    		{
	    			y = newY;
	    			if (kind != 9 
	    				&& state != 7)
	    			{
	    				nextState = 3;
	    			}
	    		}
	        }
	        else
	        {
	        	y = newY;	
	        	nextState = 3;
	        }
    	}
	    
	    // Sideways motion with collision applies only to kinds 2 and 9. The map width is
	    // blocksWide * blockCols tiles; for example 4 blocks of 16 columns gives 65536.
	    if ((kind == 2 
	    		|| kind == 9)
	    	&& velX != 0)
	    {
	    	int newX = x + (velX * dt) / 1024;
	    	int newRight = newX + width - 1;
	    	boolean hit = newX < 0;
	    	if (hit)
	    	{
	            x = 0;
	            velX = 0;
	        }
	        else if (newX + width >= TileMap.blocksWide 
	        					* TileMap.blockCols
	                        << 10)
	        {
	            x = (TileMap.blocksWide * TileMap.blockCols
	                 << 10) - width;
	            velX = 0;
	        }
	        else
	        {
	        	// The left edge is tested first, with side 1, and snaps just right of the hit
	        	// tile. Then the right edge is tested, with side 2, and snaps just left of it.
	        	if (hit = TileMap.raycast(x, y, newX, y, 1))
	            {
	        		x = (TileMap.hitX / 1024 + 1) << 10;
	                velX = 0;
	            }
	        	else if (hit = TileMap.raycast(x + width - 1, y, newRight, y, 2))
	            {
	        		x = ((TileMap.hitX / 1024) << 10) - width;
	                velX = 0;
	            }
	        	else
	            {
	            	x = newX;
	            }
	        }
    	}

	    // Kinds 7 and 8 drift sideways with no collision at all.
	    if (kind == 7 
	    	|| kind == 8)
	    {    	
	    	x += (velX * dt) / 1024;
	    }
	    
	    // Walking moves 2 units per dt toward the facing side. A ray at half the height, or a
	    // quarter for kinds 3 and 6, checks for a wall ahead of the leading edge.
	    if (state == 1 
    		&& kind != 2 
    		&& kind != 9)
	    {
	        int dir = (facing == 0 ? -1 : 1);
	        int newX = x + dir * 2 * dt;
	        int probeBottom;
	        int probeHeight = height;
	        int heightDivisor;
	        if (kind != 3 
	        	&& kind != 6)
	        {
	        	probeBottom = y;
	        	heightDivisor = 2;
	        }
	        else
	        {
	        	probeBottom = y;
	        	heightDivisor = 4;
	        }
	        
	        int probeY = probeBottom + probeHeight / heightDivisor;
	        int side = 1;
	        int edgeOffset = 0;
	        if (facing == 1)
	        {
	            side = 2;
	            edgeOffset = width - 1;
	        }
	        boolean hit = TileMap.raycast(
	        		x + edgeOffset,
	                probeY,
	                newX + edgeOffset,
	                probeY,
	                side);
	        
	        Entity barrier = null;
	        if (hit)
        	{
	        	// A wall hit on an object whose type is 10 does not block the walk.
	        	barrier = Level.findObjectAt(TileMap.hitX / 1024, 
        			TileMap.hitY / 1024);
        	}
	        
	        // Any kind except 0 also treats leaving the map as a wall. Kinds 4, 5 and 6 stop in
	        // state 2 instead of turning; kind 3 turns and pauses in state 6.
	        if ((hit 
	        		&& (barrier == null || barrier.type != 10))
	        	|| (kind != 0 && TileMap.isOutsideMap(newX + edgeOffset)))
	        {
	        	if (kind != 6 
	                    && kind != 4 
	                    && kind != 5)
	            {
	                facing = facing == 0 ? 1 : 0;
	            }
	            if (kind == 3)
	            {
	                nextState = 6;
	            }
	            if (kind == 6 
	            	|| kind == 4 
	            	|| kind == 5)
	            {
	                nextState = 2;
	            }
	        }
	        else if (kind == 0)
	        {
	            // Kind 0 never checks for a floor and is removed once both of its edges are
	            // outside the map.
	            x = newX;
	            if (TileMap.isOutsideMap(x) 
	            	&& TileMap.isOutsideMap(x + width))
	            {
	            	alive = false;
	            }
	        }
	        else
	        {
	        	// look for ground just below the next step
	        	probeY = y - 1;
	        	hit = TileMap.raycast(
	            		x + edgeOffset,
	                    probeY,
	                    newX + edgeOffset,
	                    probeY,
	                    3);
	        	// A missing floor under the next step gets the same response as hitting a wall.
	        	if (!hit)
	        	{
	        		if (kind != 6 
		                    && kind != 4 
		                    && kind != 5)
		            {
		                facing = facing == 0 ? 1 : 0;
		            }
	                if (kind == 3)
	                {
	                    nextState = 6;
	                }
	                if (kind == 6 
                		|| kind == 4 
                    	|| kind == 5)
	                {
	                    nextState = 2;
	                }
	        	}
	        	else
	        	{
	        		x = newX;
	        	}
	        }
	    }
	    if (kind == 9 
	    	&& state == 2)
	    {
	    	if (timer > 200)
	        {
	            nextState = 1;
	        }
	    }
	    // Kinds 2 and 9 wake when |dx / 1024| is below 12, meaning |dx| < 12288. Once awake, each
	    // time the timer passes 100 (kind 9) or 200 (kind 2), they leap toward the player.
	    if (state == 1
       		&& (kind == 2 
       			|| kind == 9))
	    {
			int dx = Level.playerX + (Level.playerWidth / 2) - (x + (width / 2));
			if (!awake 
				&& Math.abs(dx / 1024) < 12)
	        {
	        	awake = true;
	        }
	       
	        int waitTime = (kind == 9 ? 100 : 200);
	        if (awake)
	        {
	            if (timer > waitTime)
	            {
	                int minSpeed = 2, maxSpeed = 8;
	                if (kind == 9)
	                {
	                    minSpeed = 4;
	                    maxSpeed = 10;
	                }
	                // The result is clamped to [minSpeed, maxSpeed] tiles, and the upward speed is
	                // three times the sideways speed; for kind 2 that puts velY between 6144 and
	                // 24576.
	                int launchSpeed = Level.isqrt(
	                		Math.abs(dx) * 48 / 6, 
	                		0, 
	                		maxSpeed << 10)
	                        * 32;
	                		
	                if (launchSpeed > maxSpeed << 10)
	                {
	                    launchSpeed = maxSpeed << 10;
	                }
	                if (launchSpeed < minSpeed << 10)
	                {
	                    launchSpeed = minSpeed << 10;
	                }
	                velY = launchSpeed * 3;
	                velX = launchSpeed;
	                if (dx < 0)
	                {
	                    velX = -velX;
	                }
	                nextState = 3;
	            }
	        }
       }     				
       
		 if ((state == 1 
			 || state == 2)
			 && kind == 6)
		 {
			 int dx = Level.playerX + Level.playerWidth / 2 - (x + width / 2);
			 // When the player is nearby, kind 6 enters state 4, and it turns toward the player
			 // only while the player is on the ground.
			 if (playerNearby())
			 {
				 nextState = 4;
				 if (Level.onGround)
				 {
					 facing = (dx >= 0) ? 1 : 0;
				 }
			 }
		 }
		 // After 1000 in state 2, kinds 4, 5 and 6 turn around and walk again.
		 if (state == 2 
			 && (kind == 6 
				 || kind == 4 
				 || kind == 5)
			 && timer > 1000)
		 {
			 nextState = 1;
			 facing = facing == 0 ? 1 : 0;
		 }		     

       
       if (state == 4 
    	   && kind == 6)
       {
           if (playerNearby())
           {
               if (Level.onGround)
               {
                   // The timer stays in state 4, so timer / 100 % 4 repeats every 400. A grounded
                   // player triggers Level.useBomb on every update in 300 to 399 of each cycle,
                   // and an airborne player in 100 to 299.
                   if ((timer / 100) % 4 == 3)
                   {
                       Level.useBomb();
                   }
               }
               else if ((timer / 100) % 4 == 1 
            		   || (timer / 100) % 4 == 2)
               {
                   Level.useBomb();
               }
          }
          else
          {
              nextState = 1;
          }
      }
       
       if ((state == 1
  	   		|| state == 2)
  	   		&& (kind == 4
  	    		|| kind == 5))
       {
           int dx = Level.playerX - x;
           // dx runs from the actor's left edge to the player's left edge, not between the centres
           // as elsewhere.
           if (Math.abs(dx / 1024) < 12 
               && cooldown <= 0)
           {
       		nextState = 4;
           }
       }
       
       if (state == 4 
    		   && (kind == 4
    	                   || kind == 5))
       {
           int dx = Level.playerX - x;
           facing = dx >= 0 ? 1 : 0;
           
           if (timer > 600)
           {
        	   // The aim leads the player by half of Level.playerVelX, unless that flips the sign
        	   // of dx, in which case dx is used.
        	   int aimDx = dx + Level.playerVelX / 2;
               if (aimDx < 0 && dx > 0 
            		   || aimDx > 0 && dx < 0)
               {
                   aimDx = dx;
               }
               
               int speedTiles = 0, vx = 0, vy = 0;
               int sprWidth = 0, sprHeight = 0;
               if (kind == 4)
               {
                   vx = 10240;
                   if (dx < 0)
                   {
                       vx = -vx;
                   }
                   // Kind 4 uses a fixed sideways speed and derives the upward speed. For example,
                   // aimDx = 2048 gives 98304 / 20480 = 4 and vy = 4096, while aimDx = 20480 gives
                   // 48 and vy is capped at 20480.
                   speedTiles = aimDx * 48 / (2 * vx);
                   vy = speedTiles << 10;
                   if (vy > 20480)
                   {
                       vy = 20480;
                   }
                   sprWidth = Sprite.scaledWidth(0, 0);
                   sprHeight = Sprite.scaledHeight(0, 0);
               }
               else
               {
                   vy = 13312;
                   // Kind 5 fixes vy, and 26624 is twice vy, mirroring the 2 * vx of kind 4. For
                   // example, aimDx = 1024 gives 1 and vx = 1024, while larger values clamp to
                   // ±4096.
                   speedTiles = aimDx * 48 / 26624;
                   vx = speedTiles << 10;
                   if (vx > 4096)
                   {
                       vx = 4096;
                   }
                   if (-vx > 4096)
                   {
                       vx = -4096;
                   }
                   sprWidth = Sprite.scaledWidth(1, 0);
                   sprHeight = Sprite.scaledHeight(1, 0);
               }
               int effectKind = kind == 4 ? 0 : 1;
               int frame = 0;
               int life = 4000;
               // The effect is centred on the actor, and the shot starts the cooldown and returns
               // the actor to state 1.
               int px = x + (width - sprWidth) / 2;
               int py = y + (height - sprHeight) / 2;
               Level.spawnEffect(effectKind, frame, life, px, py, vx, vy);
               cooldown = 5000;
               nextState = 1;
           }
       }
       
       if (state == 3 
    	  && (kind == 7 
    		  || kind == 8) 
          && y < -height)
       {
           nextState = 2;
       }
       if (state == 2 
    	   && (kind == 7
                   || kind == 8))
       {
           // After 1000 in state 2, kinds 7 and 8 relaunch from their start point at 30720 upward,
           // and kind 8 also drifts toward -x.
           if (timer > 1000)
           {
               x = startX;
               y = startY;
               velY = 30720;
               velX = kind == 8 ? -5120 : 0;
               nextState = 3;
           }
       }
       
       // State 6, which only kind 3 enters here, lasts 200.
       if (state == 6 
    		   && timer > 200)
       {
    	   nextState = 1;
       }
       
       if (velY < 0)
       {
    	   int newY = y + (velY * dt) / 1024;
           boolean hit;
           if (kind == 7 
                   || kind == 8)
           {
               y = newY;
           }
           else
           {
               int centerX = x + width / 2;
               if (newY != y)
               {        	   
                   // The ray starts just below the current tile line when the move crosses it. For
                   // example, y = 5500 and newY = 5000 cast from 5119; y = 5500 and newY = 5300
                   // cast from 5499.
                   int testY = (y / 1024) << 10;
                   if (testY < newY)
                   {
                	   testY = y;
                   }
                   hit = TileMap.raycast(
                		   centerX,
                           testY - 1,
                           centerX,
                           newY,
                           3);
                   
                   if (hit 
                  		 || TileMap.isOutsideMap(centerX))
                   {
                	   // Landing puts the bottom edge on top of the hit tile row. Leaving the map
                	   // sideways also counts as ground.
                	   y = (TileMap.hitY / 1024 + 1) << 10;
                       velX = 0;
                       velY = 0;
                       if (state == 3)
                       {
                           if (kind == 0)
                           {
                               // A landing kind 0 actor faces away from an adjacent object whose
                               // type is 10, checking the left side first, and otherwise picks a
                               // random facing.
                               Entity objectA = Level.findObjectAt(
                            	   (x - 1) / 1024,
                                   y / 1024);
                           
                               Entity objectB = Level.findObjectAt(
                            	   (x + width) / 1024,
                                   y / 1024);
                               if (objectA != null 
                            	   && objectA.type == 10)
                               {
                                   facing = 1;
                               }
                               else if (objectB != null && objectB.type == 10)
                               {
                                   facing = 0;
                               }
                               else
                               {
                            	   facing = SheriffCanvas.randomInt(0, 1);
                               }
                           }
                           if (kind == 9)
                           {
                               // A kind 9 landing shakes the screen and vibrates for 200 ms.
                               nextState = 2;
                               Level.addShakeY(200);
                               Level.vibrate(200);
                           }
                           else
                           {
                               nextState = 1;
                           }
                       }
                   }
                   else
                   {
                	   // A speed too small to change y this frame skips this branch and leaves
                	   // both y and state as they were.
                	   y = newY;
                       nextState = 3;
                       if (y < -height)
                       {
                           alive = false;
                       }
                   }
               }
           }
       }

	    // Every branch above writes its choice of the next state to nextState and the
	    // last write wins, while all the tests read the state from the start of the frame. Only a
	    // change made through nextState resets the timer; kill sets state directly and leaves the
	    // timer running.
	    if (nextState != state)
	    {
	        timer = 0;
	        state = nextState;
	    }
	    if (cooldown > 0)
	    {
	        cooldown -= dt;
	        if (cooldown < 0)
	        {
	            cooldown = 0;
	        }
	    }
	}
	
	public final void draw(Graphics g)
	{
		if (!alive)
		{
	        return;
	    }
		int screenX;
		int screenY;
	    // The vertical axis is flipped for the screen, and pixelHeight + 1 is subtracted so
	    // screenY is the sprite's top row. For example, y = 2048 on 8-pixel tiles with scrollY 0
	    // and a 16-pixel sprite gives 97.
	    screenX = (x * TileMap.tileWidth) / 1024 - TileMap.scrollX;
	    screenY = 128 - (y * TileMap.tileHeight 
	    		/ 1024 - TileMap.scrollY) 
	    		- pixelHeight + 1;
	    if (screenX + pixelWidth <= 0 
	    	|| screenY + pixelHeight <= 0 
	        || screenX >= 128 
	        || screenY >= 128)
	    {
	        return;
	    }
	    // frameTime is milliseconds per animation frame.
	    int frameTime = 100;
	    // Passed to frameFor as a flag; it is set to 1 for state 3 and for the state 4 shot of
	    // kinds 4 and 5.
	    int once = 0;
	    int anim;
	    if (state == 1 || state == 6)
	    {
	    	if (kind == 0 || kind == 1
	    				|| kind == 2)
	        {
	            anim = 0;
	        }
	        else if (kind == 3)
	        {
	            frameTime = 200;
	            anim = state == 6 ? 4 : facing;
	        }
	        else
	        {
	            anim = kind == 9 ? 3 : facing;
	        }
	    }
	    else if (state == 3)
	    {
	    	once = 1;
	        if (kind == 2)
	        {
	            anim = 2;
	        }
	        else if (kind != 7 
	        		&& kind != 8)
	        {
	            anim = kind == 9 ? (velY > 0 ? 1 : 2) : 0;
	        }
	        else if (velY > 0)
	        {
	            // Kinds 7 and 8 in the air pick a frame by the slope of their velocity. For
	            // example, velY 30720 with velX -5120 is more than twice the sideways speed, so
	            // anim 2 is used.
	            if (velY > 2 * Math.abs(velX))
	            {
	                anim = 2;
	            }
	            else if (velY > Math.abs(velX))
	            {
	                anim = 3;
	            }
	            else
	            {
	                anim = 0;
	            }
	        }
	        else
	        {
	            if (-velY > 2 * Math.abs(velX))
	            {
	                anim = 1;
	            }
	            else if (-velY > Math.abs(velX))
	            {
	                anim = 4;
	            }
	            else
	            {
	                anim = 0;
	            }
	        }
	    }
	    else if (state == 7)
	    {
	        if (kind == 0 
	        		|| kind == 1 
	        		|| kind == 2)
	        {
	        	anim = 1;
	        }
	        else if (kind == 7 
	        		|| kind == 8)
	        {
	            anim = 5;
	        }
	        else
	        {
	            anim = kind == 9 ? 4 : 2 + facing;
	        }
	    }
	    else if (state == 2)
	    {
	    	if (kind != 9)
	        {
	        	anim = 4 + facing;
	        }
	        else
	        {
	            anim = 0;
	        }
	    }
	    else if (state == 4)
	    {
	        if (kind == 4 
	        		|| kind == 5)
	        {
	        	frameTime = 150;
	        	once = 1;
	        }
	        anim = 6 + facing;
	    }
	    else
	    {
	        anim = 0;
	    }
	    // The frame index counts from the timer, so an animation restarts whenever update commits
	    // a new state.
	    int frame = sprite.frameFor(anim, timer / frameTime, once);
	    sprite.drawFrame(anim, frame, screenX, screenY, false, g);
	}
}
