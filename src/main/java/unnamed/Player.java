package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player character controller.
 * Handles movement, animation, health, and card management.
 */
public final class Player extends TileMap
{
	/** Sprite sheet for the player body model. */
	public Image bodyImage = null;

	/** Sprite sheet for damage/death effects. */
	public Image effectImage = null;

	/** Current animation frame within the directional move cycle (0-2). */
	public int frameIndex = 0;

	/** Timer counting toward the next animation frame advance. */
	public int frameTimer = 0;

	/** Base offset into bodyImage selecting the direction row. */
	public int pose = 0;

	/** Absolute pixel X position of the player. */
	public int posX = 24;

	/** Absolute pixel Y position of the player. */
	public int posY = 30;

	/** Pixels moved per step; higher values move the player faster. */
	public byte speed = 2;

	/** Last movement direction: 0=none, 1=left, 2=right, 3=up, 4=down. */
	public byte moveDir = 0;

	/** Remaining invulnerability frames after taking a hit or respawning. */
	public int hitCooldown = 0;

	/** Card inventory slots: [slotIndex][cardType, cardSubType]. */
	public byte[][] slots;

	/** Mutable counter wrapper for the number of active card slots. */
	public byte[] slotCount;

	/** Reference to the enemy array for collision detection. */
	public int[][] enemies;

	/** Mutable counter wrapper for the number of active enemies. */
	public int[] enemyCount;

	/** Pixel offset from tile origin for center-of-tile alignment. */
	public int centerOffset = 6;

	/** Damage/death animation counter; 0 means inactive. */
	public short hurtTimer = 0;

	/** Lives left; 2 at the start. */
	public byte lives;

	/** Current health points; reduced by damage. */
	public int health = 80;

	/** How many bombs may lie on the field at once. */
	public byte bombLimit = 1;

	/** How many cells a bomb's flames reach each way. */
	public byte bombRange = 1;

	/** Timer for the wobble effect; input is ignored while it runs. */
	public byte turnTimer = 0;

	/** Horizontal pixel offset of the wobble effect. */
	public byte bobOffset = 0;

	/** Maximum pixel amplitude of the wobble. */
	public byte bobAmplitude = 0;

	/** Whether updates are paused; blocks movement input. */
	private boolean paused = true;

	/** Grid cursor tracking the player tile position. */
	public Cursor tilePos = new Cursor();

	/** Listener notified when the player moves into a bush. */
	public MoveListener listener = null;

	/** Result of the last neighbour tile passability check. */
	public boolean canMove = false;

	/** Whether the player has been killed. */
	public boolean dead = false;

	public Player()
	{
		lives = 2;
	}

	/**
	 * Respawn the player at the specified tile position.
	 *
	 * @param x         the tile X position
	 * @param y         the tile Y position
	 * @param resetData whether to reset stats to their defaults
	 */
	public final void respawn(int x, int y, boolean resetData)
	{
		// Tiles are 12 pixels, and the player stands 6 pixels into the tile on both axes. Example:
		// tile (2,3) gives (30,42).
		posX = x * 12 + 6;
		posY = y * 12 + 10 - 4;
		centerOffset = 6;
		hurtTimer = 0;
		frameIndex = 0;
		frameTimer = 0;
		pose = 0;
		if (resetData)
		{
			// slotCount must already be assigned, here and in the card methods.
			slotCount[0] = 0;
			speed = 2;
			bombRange = 1;
			bombLimit = 1;
			health = 80;
			// A full reset grants 60 updates of spawn invulnerability; a plain respawn grants
			// none.
			hitCooldown = 60;
		}
		else
		{
			hitCooldown = 0;
		}
		turnTimer = 0;
	}

	/**
	 * Render the player sprite with directional animation, health bar, and wobble effect.
	 * Draws special effects for damage and death animations.
	 *
	 * @param g      the graphics context
	 * @param offset the horizontal scroll offset
	 */
	public final void render(Graphics g, int offset)
	{
		if (hurtTimer > 0)
		{
			// The death effect shows frame 1 while hurtTimer is below 75 and frame 2 after that.
			// Its top edge works out to posY - 25.
			if (hurtTimer < 60)
			{
				GameScreen.drawTile(g, effectImage, posX - 8 - offset, posY + 4 - 25 - 8 + 4, 15, 22, 1);
				return;
			}
			else if (hurtTimer < 75)
			{
				GameScreen.drawTile(g, effectImage, posX - 8 - offset, posY + 4 - 25 - 8 + 4, 15, 22, 1);
				return;
			}
			else
			{
				GameScreen.drawTile(g, effectImage, posX - 8 - offset, posY + 4 - 25 - 8 + 4, 15, 22, 2);
				return;
			}
		}
		if (turnTimer > 0)
		{
			// Amplitude shrinks with the remaining time: 90 >> 4 = 5, 40 >> 4 = 2, and below 16 it
			// is 0. The sign follows the parity of turnTimer, which changes every update.
			bobAmplitude = (byte)(turnTimer >> 4);
			if (bobAmplitude > 5)
			{
				bobAmplitude = 5;
			}
			bobOffset = ((turnTimer & 1) == 0 ? (byte)(-bobAmplitude) : bobAmplitude);
		}
		else if (hitCooldown > 0 && (hitCooldown & 1) == 1)
		{
			return;
		}
		else
		{
			bobOffset = 0;
		}
		if (isInBush())
		{
			return;
		}
		// Poses 9 to 11 come from a strip drawn with drawMirrored at x 95 + 16 per frame instead
		// of the 16x25 tile grid.
		if (pose >= 9)
		{
			GameScreen.drawMirrored(g, bodyImage, posX - 8 - offset + bobOffset, posY + 4 - 25 - 8, 0, 119 - 24 + frameIndex * 16, 16);
		}
		else
		{
			// The 16x25 sprite is drawn at posX - 8 and posY - 29. It is centred on posX, with its
			// bottom edge 4 pixels above posY.
			GameScreen.drawTile(g, bodyImage, posX - 8 - offset + bobOffset, posY + 4 - 25 - 8, 16, 25, frameIndex + pose);
		}
		g.setColor(255, 0, 0);
		// The bar is health / 5 pixels wide, so 80 health fills 16 pixels. The frame drawn below
		// spans posX - 9 to posX + 8, which is 18 pixels.
		g.fillRect(posX - 8 - offset, posY - 32, health / 5, 2);
		g.setColor(0, 0, 0);
		g.drawLine(posX - 9 - offset, posY - 33, posX - 9 + 18 - 1 - offset, posY - 33);
		g.drawLine(posX - 9 - offset, posY - 33, posX - 9 - offset, posY - 33 + 3);
		g.drawLine(posX - 9 - offset, posY - 33 + 3, posX - 9 + 18 - 1 - offset, posY - 33 + 3);
		g.drawLine(posX - 9 + 18 - 1 - offset, posY - 33, posX - 9 + 18 - 1 - offset, posY - 33 + 3);
	}

	/** Whether the player is currently hidden in a bush (object kind 4). */
	public final boolean isInBush()
	{
		if (objectLayer[posX / 12][posY / 12] == 4)
		{
			return true;
		}
		return false;
	}

	/** Whether the tile at the position lies outside the 13-28 tile range. */
	private boolean isBlocked(int x, int y)
	{
		// This overwrites the inherited tileId, as the canMove checks do. Tiles 13 to 28 return
		// false here. update then centres the player on the cross axis before turning on such
		// tiles. On other tiles a turn may start off-centre when the neighbour continues in that
		// direction.
		tileId = openLayer[x][y];
		if (tileId >= 13 && tileId <= 28)
		{
			return false;
		}
		return true;
	}

	/**
	 * Add a card of the given type to the inventory.
	 *
	 * @param cardType the card type to add
	 * @return true if the card was added
	 */
	public final boolean addCard(int cardType)
	{
		// Only types 1 to 6 are accepted. Nothing is added when 10 cards are held or the type is
		// already present. slots needs at least 10 rows.
		if (cardType > 0 && cardType <= 6)
		{
			if (slotCount[0] >= 10)
			{
				return false;
			}
			if (findCard(cardType) > -1)
			{
				return false;
			}
			switch (cardType)
			{
			// Type 3 also stores 3 in its second byte; other types write only the type byte.
			case 3:
				slots[slotCount[0]][0] = (byte)cardType;
				slots[slotCount[0]][1] = 3;
				break;
			default:
				slots[slotCount[0]][0] = (byte)cardType;
				break;
			}
			slotCount[0]++;
			return true;
		}
		return false;
	}

	/**
	 * Remove the specified card from the player's inventory.
	 *
	 * @param slotIndex the card slot index to remove
	 */
	public final void removeCard(int slotIndex)
	{
		if (slotIndex >= slotCount[0])
		{
			return;
		}
		// Later slots shift down one place so the used slots stay contiguous from 0. Removing the
		// last slot needs only the count change.
		if (slotIndex != slotCount[0] - 1)
		{
			for (int i = slotIndex; i < slotCount[0] - 1; i++)
			{
				for (int j = 0; j < 2; j++)
				{
					slots[i][j] = slots[i + 1][j];
				}
			}
		}
		slotCount[0]--;
	}

	/**
	 * Find a card of the specified type in the player's inventory.
	 *
	 * @param cardType the card type to find
	 * @return the slot index of the card, or -1 if not found
	 */
	public final int findCard(int cardType)
	{
		for (int i = 0; i < slotCount[0]; i++)
		{
			// cardType is cut to a byte before comparing, matching how addCard stores it.
			if (slots[i][0] == (byte)cardType)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether an enemy occupies the given tile.
	 *
	 * @param x the tile X position
	 * @param y the tile Y position
	 * @return true if an enemy is present at the tile
	 */
	private boolean hasEnemyAt(int x, int y)
	{
		for (int i = 0; i < enemyCount[0]; i++)
		{
			// Enemy entries hold pixel coordinates at 0 and 1, converted to tiles by the same
			// 12-pixel division. Entries whose element 22 is 8 never block.
			if (x == enemies[i][0] / 12
			    && y == enemies[i][1] / 12
			    && enemies[i][22] != 8)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the player can move left out of the given tile.
	 *
	 * @param x      the tile X position
	 * @param y      the tile Y position
	 * @param strict true to check only the current tile, not its neighbour
	 * @return true if the move is allowed
	 */
	public final boolean canMoveLeft(int x, int y, boolean strict)
	{
		// This list holds current-tile ids whose left side is closed, and strict checks only this.
		// Otherwise the left neighbour is read, so x must be at least 1.
		tileId = openLayer[x][y];
		if (tileId == 16 || tileId == 17 || tileId == 18 || tileId == 19
		      || tileId == 21 || tileId == 24 || tileId == 27
		      || tileId == 36 || tileId == 37 || tileId == 38 || tileId == 39
		      || tileId == 41 || tileId == 44 || tileId == 47)
		{
			return false;
		}
		if (strict)
		{
			return true;
		}
		tileId = openLayer[x - 1][y];
		occupantId = occupantLayer[x - 1][y];
		// A neighbour with a nonzero occupant value is enterable only if its id is in this list. The
		// ids in the next list are enterable whatever occupantLayer holds, and any other id blocks.
		if (occupantId != 0)
		{
			if (tileId == 1 || tileId == 13 || tileId == 14 || tileId == 16
				  || tileId == 20 || tileId == 21 || tileId == 24 || tileId == 26
				  || tileId == 27 || tileId == 28)
			{
				return true;
			}
		}
		if (tileId == 34 || tileId == 36 || tileId == 40 || tileId == 41
			  || tileId == 44 || tileId == 46 || tileId == 47 || tileId == 48)
		{
			return true;
		}
		return false;
	}

	/**
	 * Whether the player can move right out of the given tile.
	 *
	 * @param x      the tile X position
	 * @param y      the tile Y position
	 * @param strict true to check only the current tile, not its neighbour
	 * @return true if the move is allowed
	 */
	public final boolean canMoveRight(int x, int y, boolean strict)
	{
		// Same scheme as canMoveLeft, for the right side; x + 1 must be inside the map when strict
		// is false.
		tileId = openLayer[x][y];
		if (tileId == 15 || tileId == 17 || tileId == 18 || tileId == 19
		      || tileId == 22 || tileId == 23 || tileId == 25
		      || tileId == 35 || tileId == 37 || tileId == 38 || tileId == 39
		      || tileId == 42 || tileId == 43 || tileId == 45)
		{
			return false;
		}
		if (strict)
		{
			return true;
		}
		tileId = openLayer[x + 1][y];
		occupantId = occupantLayer[x + 1][y];
		if (occupantId != 0)
		{
			if (tileId == 1 || tileId == 13 || tileId == 14 || tileId == 15
				  || tileId == 20 || tileId == 22 || tileId == 23 || tileId == 25
				  || tileId == 26 || tileId == 28)
			{
				return true;
			}
		}
		if (tileId == 34 || tileId == 35 || tileId == 40 || tileId == 42
			  || tileId == 43 || tileId == 45 || tileId == 46 || tileId == 48)
		{
			return true;
		}
		return false;
	}

	/**
	 * Whether the player can move up out of the given tile.
	 *
	 * @param x      the tile X position
	 * @param y      the tile Y position
	 * @param strict true to check only the current tile, not its neighbour
	 * @return true if the move is allowed
	 */
	public final boolean canMoveUp(int x, int y, boolean strict)
	{
		// Same scheme as canMoveLeft, for the top side; y must be at least 1 when strict is false.
		tileId = openLayer[x][y];
		if (tileId == 14 || tileId == 15 || tileId == 16 || tileId == 19
		      || tileId == 21 || tileId == 22 || tileId == 28
		      || tileId == 34 || tileId == 35 || tileId == 36 || tileId == 39
		      || tileId == 41 || tileId == 42 || tileId == 48)
		{
			return false;
		}
		if (strict)
		{
			return true;
		}
		tileId = openLayer[x][y - 1];
		occupantId = occupantLayer[x][y - 1];
		if (occupantId != 0)
		{
			if (tileId == 1 || tileId == 13 || tileId == 17 || tileId == 19
				  || tileId == 20 || tileId == 21 || tileId == 22 || tileId == 25
				  || tileId == 27 || tileId == 28)
			{
				return true;
			}
		}
		if (tileId == 37 || tileId == 39 || tileId == 40 || tileId == 41
			  || tileId == 42 || tileId == 45 || tileId == 47 || tileId == 48)
		{
			return true;
		}
		return false;
	}

	/**
	 * Whether the player can move down out of the given tile.
	 *
	 * @param x      the tile X position
	 * @param y      the tile Y position
	 * @param strict true to check only the current tile, not its neighbour
	 * @return true if the move is allowed
	 */
	public final boolean canMoveDown(int x, int y, boolean strict)
	{
		// Same scheme as canMoveLeft, for the bottom side; y + 1 must be inside the map when
		// strict is false.
		tileId = openLayer[x][y];
		if (tileId == 14 || tileId == 15 || tileId == 16 || tileId == 18
		      || tileId == 23 || tileId == 24 || tileId == 26
		      || tileId == 34 || tileId == 35 || tileId == 36 || tileId == 38
		      || tileId == 43 || tileId == 44 || tileId == 46)
		{
			return false;
		}
		if (strict)
		{
			return true;
		}
		tileId = openLayer[x][y + 1];
		occupantId = occupantLayer[x][y + 1];
		if (occupantId != 0)
		{
			if (tileId == 1 || tileId == 13 || tileId == 17 || tileId == 18
				  || tileId == 20 || tileId == 23 || tileId == 24 || tileId == 25
				  || tileId == 26 || tileId == 27)
			{
				return true;
			}
		}
		if (tileId == 37 || tileId == 38 || tileId == 40 || tileId == 43
			  || tileId == 44 || tileId == 45 || tileId == 46 || tileId == 47)
		{
			return true;
		}
		return false;
	}

	/** Whether the player can enter the tile to the left. */
	private final boolean canGoLeft(int x, int y)
	{
		// Enemies block only while hitCooldown is 0, so an invulnerable player can pass through
		// them.
		if (hitCooldown == 0)
		{
			if (hasEnemyAt(x - 1, y))
			{
				return false;
			}
			if (objectLayer[x - 1][y] == 4 && hasEnemyAt(x - 1, y))
			{
				return false;
			}
		}
		// A neighbour with a bush (object kind 4) is always enterable and skips the tile rules.
		// canMove is left unchanged in that case.
		if (objectLayer[x - 1][y] == 4)
		{
			return true;
		}
		canMove = canMoveLeft(x, y, false);
		return canMove;
	}

	/** Whether the player can enter the tile to the right. */
	private final boolean canGoRight(int x, int y)
	{
		if (hitCooldown == 0)
		{
			if (hasEnemyAt(x + 1, y))
			{
				return false;
			}
			if (objectLayer[x + 1][y] == 4 && hasEnemyAt(x + 1, y))
			{
				return false;
			}
		}
		if (objectLayer[x + 1][y] == 4)
		{
			return true;
		}
		canMove = canMoveRight(x, y, false);
		return canMove;
	}

	/** Whether the player can enter the tile above. */
	private final boolean canGoUp(int x, int y)
	{
		if (hitCooldown == 0)
		{
			if (hasEnemyAt(x, y - 1))
			{
				return false;
			}
			if (objectLayer[x][y - 1] == 4 && hasEnemyAt(x, y - 1))
			{
				return false;
			}
		}
		if (objectLayer[x][y - 1] == 4)
		{
			return true;
		}
		canMove = canMoveUp(x, y, false);
		return canMove;
	}

	/** Whether the player can enter the tile below. */
	private final boolean canGoDown(int x, int y)
	{
		if (hitCooldown == 0)
		{
			if (hasEnemyAt(x, y + 1))
			{
				return false;
			}
			if (objectLayer[x][y + 1] == 4 && hasEnemyAt(x, y + 1))
			{
				return false;
			}
		}
		if (objectLayer[x][y + 1] == 4)
		{
			return true;
		}
		canMove = canMoveDown(x, y, false);
		return canMove;
	}

	/**
	 * Update the tile position from pixel coordinates.
	 *
	 * @param px   the pixel X position
	 * @param py   the pixel Y position
	 * @param pitchX the horizontal tile pitch in pixels (e.g. 12)
	 * @param pitchY the vertical tile pitch in pixels (e.g. 12)
	 */
	private void updateTile(int px, int py, int pitchX, int pitchY)
	{
		// This is integer division: px 35 with pitch 12 gives tile 2.
		tilePos.tileX = px / pitchX;
		tilePos.tileY = py / pitchY;
	}

	/** Update the player state based on input and collision detection. */
	public final void update(boolean left, boolean up, boolean right, boolean down)
	{
		// Death is detected before the paused check, so a player with no health starts the death
		// effect even while paused. After that, hurtTimer counts up once per update and the early
		// return blocks all movement.
		if (health <= 0)
		{
			if (hurtTimer == 0)
			{
				hurtTimer = 1;
				dead = true;
			}
			else
			{
				hurtTimer++;
			}
		}
		if (hurtTimer > 0)
		{
			return;
		}
		if (paused)
		{
			return;
		}
		if (hitCooldown > 0)
		{
			hitCooldown--;
		}
		if (turnTimer > 0)
		{
			turnTimer--;
			return;
		}
		// takeDamage sets hitCooldown to 60, and it has already been decremented above. Input is
		// therefore ignored for the 14 updates in which it reads 59 down to 46.
		if (hitCooldown > 45)
		{
			return;
		}
		updateTile(posX, posY, 12, 12);
		boolean moveLeft = false;
		boolean moveRight = false;
		boolean moveUp = false;
		boolean moveDown = false;
		if (left)
		{
			// Still right of the tile centre: keep walking left within the tile.
			if (posX > tilePos.tileX * 12 + centerOffset)
			{
				moveLeft = true;
			}
			else if (canGoLeft(tilePos.tileX, tilePos.tileY))
			{
				if (posY < tilePos.tileY * 12 + centerOffset)
				{
					if (!isBlocked(tilePos.tileX, tilePos.tileY))
					{
						moveDown = true;
					}
					else if (!canGoUp(tilePos.tileX - 1, tilePos.tileY))
					{
						moveDown = true;
					}
					else
					{
						moveLeft = true;
					}
				}
				if (posY > tilePos.tileY * 12 + centerOffset)
				{
					if (!isBlocked(tilePos.tileX, tilePos.tileY))
					{
						moveUp = true;
					}
					else if (!canGoDown(tilePos.tileX - 1, tilePos.tileY))
					{
						moveUp = true;
					}
					else
					{
						moveLeft = true;
					}
				}
				if (posY == tilePos.tileY * 12 + centerOffset)
				{
					moveLeft = true;
				}
			}
			else
			{
				if (posY < tilePos.tileY * 12 + centerOffset)
				{
					if (canGoUp(tilePos.tileX, tilePos.tileY)
					           && canGoLeft(tilePos.tileX, tilePos.tileY - 1))
					{
						moveUp = true;
					}
					else
					{
						moveLeft = true;
						if (posX <= tilePos.tileX * 12 + centerOffset)
						{
							// Here the path left is blocked and the player is at or left of the
							// tile centre. x is pushed forward by speed and the moveLeft step
							// below takes it back, so the player turns and animates but stays in
							// place.
							posX += speed;
						}
					}
				}
				if (posY > tilePos.tileY * 12 + centerOffset)
				{
					if (canGoDown(tilePos.tileX, tilePos.tileY)
					           && canGoLeft(tilePos.tileX, tilePos.tileY + 1))
					{
						moveDown = true;
					}
					else
					{
						moveLeft = true;
						if (posX <= tilePos.tileX * 12 + centerOffset)
						{
							posX += speed;
						}
					}
				}
				if (posY == tilePos.tileY * 12 + centerOffset)
				{
					moveLeft = true;
					if (posX <= tilePos.tileX * 12 + centerOffset)
					{
						posX += speed;
					}
				}
			}
		}
		else if (right)
		{
			if (posX < tilePos.tileX * 12 + 6)
			{
				moveRight = true;
			}
			else if (canGoRight(tilePos.tileX, tilePos.tileY))
			{
				if (posY < tilePos.tileY * 12 + centerOffset)
				{
					if (!isBlocked(tilePos.tileX, tilePos.tileY))
					{
						moveDown = true;
					}
					else if (!canGoUp(tilePos.tileX + 1, tilePos.tileY))
					{
						moveDown = true;
					}
					else
					{
						moveRight = true;
					}
				}
				if (posY > tilePos.tileY * 12 + centerOffset)
				{
					if (!isBlocked(tilePos.tileX, tilePos.tileY))
					{
						moveUp = true;
					}
					else if (!canGoDown(tilePos.tileX + 1, tilePos.tileY))
					{
						moveUp = true;
					}
					else
					{
						moveRight = true;
					}
				}
				if (posY == tilePos.tileY * 12 + centerOffset)
				{
					moveRight = true;
				}
			}
			else
			{
				if (posY < tilePos.tileY * 12 + centerOffset)
				{
					if (canGoUp(tilePos.tileX, tilePos.tileY)
					           && canGoRight(tilePos.tileX, tilePos.tileY - 1))
					{
						moveUp = true;
					}
					else
					{
						moveRight = true;
						if (posX >= tilePos.tileX * 12 + centerOffset)
						{
							// Same compensation as in the left case: this cancels the later posX
							// += speed, so a blocked player only turns.
							posX -= speed;
						}
					}
				}
				if (posY > tilePos.tileY * 12 + centerOffset)
				{
					if (canGoDown(tilePos.tileX, tilePos.tileY)
					           && canGoRight(tilePos.tileX, tilePos.tileY + 1))
					{
						moveDown = true;
					}
					else
					{
						moveRight = true;
						if (posX >= tilePos.tileX * 12 + centerOffset)
						{
							posX -= speed;
						}
					}
				}
				if (posY == tilePos.tileY * 12 + centerOffset)
				{
					moveRight = true;
					if (posX >= tilePos.tileX * 12 + centerOffset)
					{
						posX -= speed;
					}
				}
			}
		}
		else if (up)
		{
			// On tile 1 with tile 17 above, the player centres horizontally first and then goes
			// up. The moveUp step below still decides whether the tile can be left.
			if (openLayer[tilePos.tileX][tilePos.tileY] == 1 && openLayer[tilePos.tileX][tilePos.tileY - 1] == 17)
			{
				if (posX < tilePos.tileX * 12 + centerOffset)
				{
					moveRight = true;
				}
				if (posX > tilePos.tileX * 12 + centerOffset)
				{
					moveLeft = true;
				}
				if (posX == tilePos.tileX * 12 + centerOffset)
				{
					moveUp = true;
				}
			}
			else if (posY > tilePos.tileY * 12 + centerOffset)
			{
				moveUp = true;
			}
			else if (canGoUp(tilePos.tileX, tilePos.tileY))
			{
				if (posX < tilePos.tileX * 12 + centerOffset)
				{
					if (!isBlocked(tilePos.tileX, tilePos.tileY))
					{
						moveRight = true;
					}
					else if (!canGoLeft(tilePos.tileX, tilePos.tileY - 1))
					{
						moveRight = true;
					}
					else
					{
						moveUp = true;
					}
				}
				if (posX > tilePos.tileX * 12 + centerOffset)
				{
					if (!isBlocked(tilePos.tileX, tilePos.tileY))
					{
						moveLeft = true;
					}
					else if (!canGoRight(tilePos.tileX, tilePos.tileY - 1))
					{
						moveLeft = true;
					}
					else
					{
						moveUp = true;
					}
				}
				if (posX == tilePos.tileX * 12 + centerOffset)
				{
					moveUp = true;
				}
			}
			else
			{
				if (posX < tilePos.tileX * 12 + centerOffset)
				{
					if (canGoLeft(tilePos.tileX, tilePos.tileY)
					           && canGoUp(tilePos.tileX - 1, tilePos.tileY))
					{
						moveLeft = true;
					}
					else
					{
						moveUp = true;
						if (posY <= tilePos.tileY * 12 + centerOffset)
						{
							// Same compensation: this cancels the later posY -= speed, so a
							// blocked player only faces up.
							posY += speed;
						}
					}
				}
				if (posX > tilePos.tileX * 12 + centerOffset)
				{
					if (canGoRight(tilePos.tileX, tilePos.tileY)
					           && canGoUp(tilePos.tileX + 1, tilePos.tileY))
					{
						moveRight = true;
					}
					else
					{
						moveUp = true;
						if (posY <= tilePos.tileY * 12 + centerOffset)
						{
							posY += speed;
						}
					}
				}
				if (posX == tilePos.tileX * 12 + centerOffset)
				{
					moveUp = true;
					if (posY <= tilePos.tileY * 12 + centerOffset)
					{
						posY += speed;
					}
				}
			}
		}
		else if (down)
		{
			if (posY < tilePos.tileY * 12 + centerOffset)
			{
				moveDown = true;
			}
			else if (canGoDown(tilePos.tileX, tilePos.tileY))
			{
				if (posX < tilePos.tileX * 12 + centerOffset)
				{
					if (!isBlocked(tilePos.tileX, tilePos.tileY))
					{
						moveRight = true;
					}
					else if (!canGoLeft(tilePos.tileX, tilePos.tileY + 1))
					{
						moveRight = true;
					}
					else
					{
						moveDown = true;
					}
				}
				if (posX > tilePos.tileX * 12 + centerOffset)
				{
					if (!isBlocked(tilePos.tileX, tilePos.tileY))
					{
						moveLeft = true;
					}
					else if (!canGoRight(tilePos.tileX, tilePos.tileY + 1))
					{
						moveLeft = true;
					}
					else
					{
						moveDown = true;
					}
				}
				if (posX == tilePos.tileX * 12 + centerOffset)
				{
					moveDown = true;
				}
			}
			else
			{
				if (posX < tilePos.tileX * 12 + centerOffset)
				{
					if (canGoLeft(tilePos.tileX, tilePos.tileY)
					           && canGoDown(tilePos.tileX - 1, tilePos.tileY))
					{
						moveLeft = true;
					}
					else
					{
						moveDown = true;
						if (posY >= tilePos.tileY * 12 + centerOffset)
						{
							// Same compensation: this cancels the later posY += speed, so a
							// blocked player only faces down.
							posY -= speed;
						}
					}
				}
				if (posX > tilePos.tileX * 12 + centerOffset)
				{
					if (canGoRight(tilePos.tileX, tilePos.tileY)
					           && canGoDown(tilePos.tileX + 1, tilePos.tileY))
					{
						moveRight = true;
					}
					else
					{
						moveDown = true;
						if (posY >= tilePos.tileY * 12 + centerOffset)
						{
							posY -= speed;
						}
					}
				}
				if (posX == tilePos.tileX * 12 + centerOffset)
				{
					moveDown = true;
					if (posY >= tilePos.tileY * 12 + centerOffset)
					{
						posY -= speed;
					}
				}
			}
		}
		if (moveLeft)
		{
			pose = 6;
			moveDir = 1;
			if (canGoLeft(tilePos.tileX, tilePos.tileY))
			{
				posX -= speed;
				// When down is also held and open, movement stops at the centre column so the turn
				// happens there.
				if (down && canGoDown(tilePos.tileX, tilePos.tileY))
				{
					if (posX < tilePos.tileX * 12 + centerOffset)
					{
						posX = tilePos.tileX * 12 + centerOffset;
					}
				}
				else if (up && canGoUp(tilePos.tileX, tilePos.tileY)
				           && posX < tilePos.tileX * 12 + centerOffset)
				{
					posX = tilePos.tileX * 12 + centerOffset;
				}
			}
			else
			{
				// Blocked: the player may walk only up to the tile centre, never past it.
				posX -= speed;
				// The tile is recomputed after the step so the clamp uses the tile the player now
				// occupies.
				updateTile(posX, posY, 12, 12);
				if (posX < tilePos.tileX * 12 + centerOffset)
				{
					posX = tilePos.tileX * 12 + centerOffset;
				}
			}
		}
		else if (moveRight)
		{
			pose = 9;
			moveDir = 2;
			if (canGoRight(tilePos.tileX, tilePos.tileY))
			{
				posX += speed;
				if (down && canGoDown(tilePos.tileX, tilePos.tileY))
				{
					if (posX > tilePos.tileX * 12 + centerOffset)
					{
						posX = tilePos.tileX * 12 + centerOffset;
					}
				}
				else if (up && canGoUp(tilePos.tileX, tilePos.tileY)
				           && posX > tilePos.tileX * 12 + centerOffset)
				{
					posX = tilePos.tileX * 12 + centerOffset;
				}
			}
			else
			{
				posX += speed;
				updateTile(posX, posY, 12, 12);
				if (posX > tilePos.tileX * 12 + centerOffset)
				{
					posX = tilePos.tileX * 12 + centerOffset;
				}
			}
		}
		else if (moveUp)
		{
			pose = 3;
			moveDir = 3;
			if (canGoUp(tilePos.tileX, tilePos.tileY))
			{
				posY -= speed;
				// Clamp to the centre row if left is held and open, otherwise if right is held and
				// open.
				if (left && canGoLeft(tilePos.tileX, tilePos.tileY)
				           ? posY < tilePos.tileY * 12 + centerOffset
				           : right && canGoRight(tilePos.tileX, tilePos.tileY)
				           && posY < tilePos.tileY * 12 + centerOffset)
				{
					posY = tilePos.tileY * 12 + centerOffset;
				}
			}
			else
			{
				posY -= speed;
				updateTile(posX, posY, 12, 12);
				if (posY < tilePos.tileY * 12 + centerOffset)
				{
					posY = tilePos.tileY * 12 + centerOffset;
				}
			}
		}
		else if (moveDown)
		{
			pose = 0;
			moveDir = 4;
			if (canGoDown(tilePos.tileX, tilePos.tileY))
			{
				posY += speed;
				if (left && canGoLeft(tilePos.tileX, tilePos.tileY)
				           ? posY > tilePos.tileY * 12 + centerOffset
				           : right && canGoRight(tilePos.tileX, tilePos.tileY)
				           && posY > tilePos.tileY * 12 + centerOffset)
				{
					posY = tilePos.tileY * 12 + centerOffset;
				}
			}
			else
			{
				posY += speed;
				updateTile(posX, posY, 12, 12);
				if (posY > tilePos.tileY * 12 + centerOffset)
				{
					posY = tilePos.tileY * 12 + centerOffset;
				}
			}
		}
		if (!moveLeft && !moveRight && !moveUp && !moveDown)
		{
			// Idle: fold the frame into pose so it becomes the third frame of the current row
			// (rows 0-2, 3-5, 6-8, 9-11). Example: pose 6 with frameIndex 1 gives pose 8 and
			// frameIndex 0. The result stays below 12, so later idle updates keep the same pose.
			if (frameIndex + pose < 12)
			{
				if (frameIndex + pose < 3)
				{
					pose = 2;
				}
				else if (frameIndex + pose < 6)
				{
					pose = 5;
				}
				else if (frameIndex + pose < 9)
				{
					pose = 8;
				}
				else
				{
					pose = 11;
				}
				frameIndex = 0;
			}
		}
		else
		{
			frameTimer++;
			// With speed 2 the frame advances once frameTimer passes 3, which is every 4 updates.
			// A speed of 5 or more advances every update.
			if (frameTimer > 5 - speed)
			{
				frameTimer = 0;
				frameIndex++;
				if (frameIndex > 2)
				{
					frameIndex = 0;
				}
			}
		}
		// This runs only when a direction is held and the player ends in a bush. listener
		// must be set by then, or the call throws.
		if (left || up || right || down)
		{
			if (isInBush())
			{
				listener.onTileChanged(posX / 12, posY / 12);
			}
		}
	}

	/** Stop the player from updating. */
	public final void pause()
	{
		// paused starts true, so update does nothing until resume is called.
		paused = true;
	}

	/** Let the player update again. */
	public final void resume()
	{
		paused = false;
	}

	/**
	 * Push the player toward the specified direction where the tiles allow it.
	 *
	 * @param direction the direction to push toward
	 */
	public final void snapToDirection(int direction)
	{
		updateTile(posX, posY, 12, 12);
		// With two open tiles in the direction, the player moves a full 12 pixels and is recentred
		// on the other axis. With one open tile it lands at the centre of the next tile, and with
		// none it stays. Example: pixel (66,66) in tile (5,5), direction 3 with both open, gives
		// (66,54). Direction codes match moveDir.
		if (direction == 3 && canGoUp(tilePos.tileX, tilePos.tileY))
		{
			if (canGoUp(tilePos.tileX, tilePos.tileY - 1))
			{
				posY -= 12;
				posX = tilePos.tileX * 12 + 6;
			}
			else
			{
				posY = (tilePos.tileY - 1) * 12 + 6;
			}
		}
		if (direction == 4 && canGoDown(tilePos.tileX, tilePos.tileY))
		{
			if (canGoDown(tilePos.tileX, tilePos.tileY + 1))
			{
				posY += 12;
				posX = tilePos.tileX * 12 + 6;
			}
			else
			{
				posY = (tilePos.tileY + 1) * 12 + 6;
			}
		}
		if (direction == 2 && canGoRight(tilePos.tileX, tilePos.tileY))
		{
			if (canGoRight(tilePos.tileX + 1, tilePos.tileY))
			{
				posX += 12;
				posY = tilePos.tileY * 12 + centerOffset;
			}
			else
			{
				posX = (tilePos.tileX + 1) * 12 + 6;
			}
		}
		if (direction == 1 && canGoLeft(tilePos.tileX, tilePos.tileY))
		{
			if (canGoLeft(tilePos.tileX - 1, tilePos.tileY))
			{
				posX -= 12;
				posY = tilePos.tileY * 12 + centerOffset;
			}
			else
			{
				posX = (tilePos.tileX - 1) * 12 + 6;
			}
		}
	}

	/**
	 * Apply damage to the player and push it in the given direction.
	 *
	 * @param damage the damage amount
	 * @param dir    the direction of the push
	 */
	public final void takeDamage(int damage, int dir)
	{
		// Hits during the cooldown are ignored entirely, including the push.
		if (hitCooldown > 0)
		{
			return;
		}
		health -= damage;
		// This gives 60 updates of invulnerability, and the first 14 of them also block input in
		// update.
		hitCooldown = 60;
		snapToDirection(dir);
	}

	/**
	 * Get the direction opposite to the last movement direction.
	 *
	 * @return the direction code
	 */
	public final byte getDirectionCode()
	{
		if (moveDir == 1)
		{
			return 2;
		}
		if (moveDir == 2)
		{
			return 1;
		}
		if (moveDir == 3)
		{
			return 4;
		}
		if (moveDir == 4)
		{
			return 3;
		}
		// With no movement yet (moveDir 0), the result is 4.
		return 4;
	}

	/** Start the wobble timer, keeping the parity of its current value. */
	public final void toggleTurn()
	{
		// Keeping the parity keeps the sign of bobOffset on the next render, so the wobble does
		// not jump sides. Both 90 and 91 shifted right by 4 give the full amplitude of 5.
		turnTimer = ((turnTimer & 1) == 0 ? (byte)90 : (byte)91);
	}
}
