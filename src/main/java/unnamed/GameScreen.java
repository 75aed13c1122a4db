/*
 * Runs one stage of a tile-based bomb game on a 128x128 screen, holding the shared map layers
 * inherited from TileMap and wiring every gameplay subsystem to them. startStage frees the
 * previous stage, setupStage builds the subsystems and hands each the same layer arrays and
 * one-element count arrays, and loadLevel fills the layers, spawns foes and prerenders the fixed
 * map into levelImage. Each tick the caller uses handleInput for camera and bombs, update to
 * advance entities, checkCollisions for damage and pickups, and render for a y-sorted frame. Once
 * phaseTimer turns positive the stage is ending: update and handleInput only advance that timer,
 * render releases images at 1 and draws nothing below 50, and drawScore draws the tally.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends TileMap {

    // --- Camera & Rendering Globals ---
    public int cameraX = 0;
    /**
     * Camera value before the shake offset is added; camera following restarts from it each tick,
     * so the ±2 shake steps are not carried into the next tick.
     */
    public int lastCameraX = 0;
    /**
     * Ticks of screen shake left; handleInput takes one per tick and moves cameraX by +2 on even
     * values and -2 on odd values.
     */
    public int shakeTimer = 0;

    // --- Internal state ---
    private boolean scrolling = true;
    /**
     * Intro pan position in pixels; it climbs to pixelWidth - 128 and falls back to 0, and camera
     * following only runs while it is below pixelWidth - 140.
     */
    private short scrollPos;
    /**
     * Pan step per tick, +2 going out and -2 coming back.
     */
    private byte scrollSpeed;
    private int mapWidth;
    private int mapHeight;
    /**
     * Scrollable map width in pixels, mapWidth * 12 unless a column with no ground in row 1 ends
     * the map earlier.
     */
    private int pixelWidth;
    private boolean initialized = false;

    // --- Sub-Systems ---
    public boolean loading = false;
    /**
     * Set the first time render draws a kind-2 projectile and never cleared here.
     */
    public boolean bossAlert = false;
    public Level level = null;
    public Player player = null;
    public Spawner spawner = null;
    public Bullets bullets = null;
    public ItemManager items = null;
    public Zombies zombies = null;
    public Projectiles projectiles = null;
    public Monsters foes = null;
    public Tutorial tutorial = null;

    // --- Player State ---
    public byte playerTileX;
    /**
     * Start cell of the player, taken from object 29 in loadLevel and reused when the player
     * respawns after losing a life.
     */
    public byte playerTileY;

    /**
     * Graphics of levelImage; the fixed map is drawn into it once in map coordinates, and drawCell
     * later repaints single cells into it.
     */
    public Graphics bufferGraphics = null;

    // --- Sprites ---
    public static Image levelImage = null;
    /**
     * All images are static and cleared together by releaseImages, so each stage loads its own set
     * in loadLevel or on first use.
     */
    public static Image groundImage = null;
    public static Image wallImage = null;
    public static Image playerImage = null;
    public static Image enemyImage = null;
    public static Image enemyImage3 = null;
    public static Image dieImage = null;
    public static Image effectImage = null;
    public static Image alertImage = null;
    public static Image itemImage = null;
    public static Image spriteImage = null;

    // --- Game Loop State ---
    public int stage = 0;
    /**
     * Zero while playing; a positive value means the stage has ended, and the value counts the
     * ticks of the score screen.
     */
    public int phaseTimer = 0;
    public int totalScore = 0;
    public int stageScore = 0;
    /**
     * Pixel height of each wall frame, taken from the Level; frames taller than 12 reach up over
     * the row above and are redrawn over sprites.
     */
    public int[] tileHeights = null;
    /**
     * One-element array shared by reference with the projectile and foe subsystems: 0 for stages
     * 0-7, 1 for stages 8-14, unchanged for the tutorial.
     */
    public byte[] world = new byte[1];
    /**
     * One-element counters shared with subsystems that bump them during play; loadLevel zeroes
     * them for each stage.
     */
    public short[] killCounts = new short[1];
    public short[] pickupCounts = new short[1];
    public short[] breakCounts = new short[1];
    /**
     * Copies of the shared counters taken by drawScore as each line of the tally appears, used to
     * compute stageScore.
     */
    public short killCount = 0;
    public short pickupCount = 0;
    public short breakCount = 0;
    /**
     * Only 2 is assigned here, by setupTutorial; 2 routes update, render and checkCollisions
     * through the tutorial, and the enemies-cleared check only runs at 0.
     */
    public byte phase = 0;
    /**
     * Enemy images are loaded the first time an enemy is drawn, and this flag keeps that to once
     * per stage.
     */
    public boolean foesSpawned = false;
    public boolean tutorialShown = false;

    // --- Entity Arrays ---
    public int[][] enemyData = new int[20][33];
    /**
     * Each entity list is a fixed-size table with its live length in a one-element array, so the
     * subsystems that add or remove rows update a count everyone sees. enemyData columns used
     * here: 0 and 1 pixel position, 2 and 3 cell, 12 a direction from 1 to 4.
     */
    public int[] enemyCount = new int[1];
    /**
     * Item rows hold column, row and item type in columns 0 to 2.
     */
    public byte[][] itemData = new byte[10][4];
    public int[] itemSlots = new int[1];
    public boolean stageDone = false;

    // --- Tile cell of the player, recomputed before lookups ---
    private Cursor cursor = new Cursor();

    // --- More Arrays ---
    public int[][] shotData = new int[20][4];
    /**
     * Shot rows hold pixel x and y, a direction passed to takeDamage, and in column 3 a value that
     * is 0 while the shot can hit.
     */
    public int[] shotCount = new int[1];
    /**
     * Bomb rows: columns 0 and 1 are the cell, 2 the kind, 3 the fuse countdown, 5 picks the
     * static or animated drawing and 6 picks frame 6 or 5.
     */
    public int[][] bombData = new int[20][7];
    public int[] bombCount = new int[1];
    /**
     * Flame rows: cell in columns 0 and 1, then the counters that update advances and
     * spawner.clearFlame removes.
     */
    public byte[][] flameData = new byte[200][7];
    public int[] flameCount = new int[1];
    /**
     * Projectile rows: column 4 is the kind (1 to 4 drawn, 99 removed on the next update), the
     * rest depends on the kind.
     */
    public short[][] projectileData = new short[100][8];
    public int[] projectileCount = new int[1];
    /**
     * Spawn rows: column 2 is a state, 1 to apply a map change, 99 to remove the row, anything
     * else to update it.
     */
    public byte[][] spawnData = new byte[100][9];
    public int[] spawnCount = new int[1];
    /**
     * The player's card slots; column 1 of a slot is its charge, spent by the card-3 shot block.
     */
    public byte[][] slotData = new byte[10][2];
    public byte[] slotCount = new byte[1];

    // --- Saved player state (between stages) ---
    private byte savedSpeed = 2;
    /**
     * Player stats carried between stages; the initial values apply to the first stage, update
     * copies the player's stats here when a stage is cleared, and loadLevel puts them back at the
     * start cell.
     */
    private byte savedBombRange = 1;
    private byte savedBombLimit = 1;
    private byte savedHealth = 80;
    private byte savedLives = 2;

    // --- Temp variables ---
    private int tempX;
    /**
     * Scratch fields reused by render and checkCollisions; no value is kept between calls.
     */
    private int tempY;
    private int tempIndex;

    // --- Draw sort queue ---
    private short[][] drawQueue = new short[20][3];
    /**
     * Live length of drawQueue, reset at the start of every render.
     */
    private byte drawCount;
    private byte frameIndex;

    // --- Score screen text ---
    public int titleX = 40;
    public String titleText = "\u4efb\u52a1\u5b8c\u6210";
    public String killLabel = "\u6740\u654c";
    public String pickupLabel = "\u9053\u5177";
    public String breakLabel = "\u7834\u574f";
    public String totalLabel = "\u603b\u5f97\u5206";

    // --- Pause menu ---
    public String resumeLabel = "\u8fd4\u56de\u6e38\u620f";
    public String soundLabel = "\u58f0\u97f3:";
    public String onLabel = "\u5f00";
    public String offLabel = "\u5173";
    public String mainMenuLabel = "\u56de\u4e3b\u83dc\u5355";
    /**
     * While paused, render draws only the menu and handleInput only moves menuSelection.
     */
    public boolean paused = false;
    /**
     * Menu row from 1 to 3, wrapping at both ends.
     */
    public int menuSelection = 1;
    public boolean soundOn = true;

    // --- Constructor ---

    public GameScreen() {
        // Allocates every map layer as 19 columns by 13 rows, indexed [x][y]; a level must fit
        // these bounds because loadLevel copies into them without resizing.
        try {
            if (!initialized) {
                initialized = true;
                groundLayer = new byte[19][13];
                super.wallLayer = new byte[19][13];
                super.baseLayer = new byte[19][13];
                super.objectLayer = new byte[19][13];
                super.openLayer = new byte[19][13];
                super.occupantLayer = new byte[19][13];
                super.strengthLayer = new byte[19][13];
                blastLayer = new byte[19][13];
                super.blastDirLayer = new byte[19][13];
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    // --- Stage lifecycle ---

    public final void startStage() {
        // loading stays true until loadLevel is done, so update does nothing for a stage that is
        // half built.
        loading = true;
        releaseImages();
        level = new Level();
        tileHeights = level.tileHeights;

        // Past the last stage the new Level is kept but nothing is built, and loading is left
        // true, so update stays idle from then on.
        if (stage > 15) {
            return;
        }

        setupStage(stage);
        level.loadStage(stage);
        loadLevel();
        loading = false;
    }

    /**
     * The stage number only moves forward; stageDone turns true once it passes 15.
     */
    public final void nextStage() {
        stage++;
        if (stage > 15) stageDone = true;
    }

    /**
     * Drops every image and subsystem before asking the VM to collect, so memory from the old
     * stage can be reused before new images are created.
     */
    public final void releaseImages() {
        levelImage = null;
        playerImage = null;
        enemyImage = null;
        enemyImage3 = null;
        dieImage = null;
        effectImage = null;
        alertImage = null;
        itemImage = null;
        spriteImage = null;
        groundImage = null;
        wallImage = null;
        bufferGraphics = null;
        level = null;
        foes = null;
        player = null;
        spawner = null;
        bullets = null;
        items = null;
        zombies = null;
        projectiles = null;
        tutorial = null;
        System.gc();
    }

    /**
     * Needs player, and foes unless dieOnly is set. The full load runs on the first enemy draw;
     * the dieOnly load runs once in the tutorial.
     */
    private void loadEnemyImages(boolean dieOnly) {
        System.gc();
        try {
            if (dieOnly) {
                dieImage = Image.createImage("/die1.png");
                player.effectImage = dieImage;
            } else {
                enemyImage3 = Image.createImage("/enemy3.png");
                foes.sprites[1] = enemyImage3;
                alertImage = Image.createImage("/alert.png");
                dieImage = Image.createImage("/die1.png");
                foes.deathImage = dieImage;
                player.effectImage = dieImage;
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        System.gc();
    }

    /**
     * Builds a new set of subsystems and links them by assignment. Every link is a reference to
     * one of this object's arrays, so a cell or count that one subsystem changes is seen by all
     * the others and by the drawing code.
     */
    private void setupStage(int stageIndex) {
        int tutorialFlag = 0;
        // Stage 15 is the tutorial. It creates no Monsters and leaves foes unwired, and world
        // keeps its previous value.
        if (stageIndex == 15) tutorialFlag = 1;

        // For example, stage 9 gives world 1 and stage 3 gives world 0.
        if (stageIndex <= 7) {
            world[0] = 0;
        } else if (stageIndex <= 14) {
            world[0] = 1;
        }

        if (tutorialFlag != 1) {
            foes = new Monsters();
            foesSpawned = false;
        }

        player = new Player();
        projectiles = new Projectiles();
        spawner = new Spawner();
        zombies = new Zombies();
        bullets = new Bullets();
        items = new ItemManager();

        // The player sees the object, open and occupant layers plus the enemy and card tables;
        // projectiles is its listener.
        player.objectLayer = super.objectLayer;
        player.openLayer = super.openLayer;
        player.occupantLayer = super.occupantLayer;
        player.enemies = enemyData;
        player.enemyCount = enemyCount;
        player.slots = slotData;
        player.slotCount = slotCount;
        player.listener = projectiles;

        spawner.wallLayer = super.wallLayer;
        spawner.baseLayer = super.baseLayer;
        spawner.openLayer = super.openLayer;
        spawner.occupantLayer = super.occupantLayer;
        spawner.objectLayer = super.objectLayer;
        spawner.blastLayer = blastLayer;
        spawner.blastDirLayer = super.blastDirLayer;
        spawner.bombs = bombData;
        spawner.bombCount = bombCount;
        spawner.flames = flameData;
        spawner.flameCount = flameCount;
        spawner.zombies = zombies;
        spawner.player = player;

        projectiles.wallLayer = super.wallLayer;
        projectiles.baseLayer = super.baseLayer;
        projectiles.objectLayer = super.objectLayer;
        projectiles.openLayer = super.openLayer;
        projectiles.data = projectileData;
        projectiles.count = projectileCount;
        projectiles.items = items;
        projectiles.breakCounts = breakCounts;
        projectiles.world = world;

        if (tutorialFlag != 1) {
            foes.enemies = enemyData;
            foes.enemyCount = enemyCount;
            foes.occupantLayer = super.occupantLayer;
            foes.openLayer = super.openLayer;
            foes.objectLayer = super.objectLayer;
            foes.world = world;
            foes.player = player;
            foes.spawner = spawner;
            foes.bullets = bullets;
            foes.killCounts = killCounts;
            foes.projectiles = projectiles;
        }

        bullets.shots = shotData;
        bullets.shotCount = shotCount;
        bullets.openLayer = super.openLayer;
        bullets.occupantLayer = super.occupantLayer;
        bullets.enemies = enemyData;
        bullets.enemyCount = enemyCount;
        bullets.player = player;

        zombies.wallLayer = super.wallLayer;
        zombies.baseLayer = super.baseLayer;
        zombies.openLayer = super.openLayer;
        zombies.occupantLayer = super.occupantLayer;
        zombies.objectLayer = super.objectLayer;
        zombies.blastLayer = blastLayer;
        zombies.strengthLayer = super.strengthLayer;
        zombies.spawnData = spawnData;
        zombies.spawnCount = spawnCount;
        zombies.projectiles = projectiles;
        zombies.spawner = spawner;
        if (tutorialFlag != 1) zombies.foes = foes;
        zombies.player = player;

        items.entries = itemData;
        items.count = itemSlots;

        // Empties the draw queue so no entry from an earlier stage is drawn.
        drawCount = 0;
    }

    /**
     * Returns true only when the Level reports stage number 16, in which case nothing is loaded;
     * otherwise it fills the layers, spawns foes, loads images, prerenders the map and starts the
     * intro pan, then returns false.
     */
    private boolean loadLevel() {
        int tutorialFlag = 0;
        if (stage == 15) tutorialFlag = 1;

        // This check comes before any counter or layer is touched, so the state of the last stage
        // stays as it was.
        if (level.stageNumber == 16) {
            return true;
        }

        // The previous stage's score, computed by drawScore, is folded into the total before all
        // counters are zeroed.
        totalScore += stageScore;
        stageScore = 0;
        killCounts[0] = 0;
        pickupCounts[0] = 0;
        breakCounts[0] = 0;
        killCount = 0;
        pickupCount = 0;
        breakCount = 0;
        bombCount[0] = 0;
        flameCount[0] = 0;
        projectileCount[0] = 0;
        spawnCount[0] = 0;
        enemyCount[0] = 0;
        shotCount[0] = 0;
        itemSlots[0] = 0;
        drawCount = 0;

        // Layers are copied with the Level's width and height; cells outside that area keep
        // whatever an earlier stage left.
        level.build();
        mapWidth = level.width;
        mapHeight = level.height;
        pixelWidth = mapWidth * 12;

        byte[][] ground = level.groundLayer;
        byte[][] walls = level.wallLayer;
        byte[][] base = level.baseLayer;
        byte[][] objects = level.objectLayer;

        // Each cell starts with strength 1, open state equal to its base value, and no occupant or
        // blast (-1). A cell holding any object is then closed (open 0), except the start cell.
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                groundLayer[x][y] = ground[x][y];
                super.wallLayer[x][y] = walls[x][y];
                super.strengthLayer[x][y] = 1;
                super.baseLayer[x][y] = base[x][y];
                super.objectLayer[x][y] = objects[x][y];
                super.openLayer[x][y] = base[x][y];
                super.occupantLayer[x][y] = -1;
                blastLayer[x][y] = -1;
                // Object kinds 5 to 10 get strength 2; every other object keeps 1.
                if (objects[x][y] > -1) {
                    switch (objects[x][y]) {
                        case 5:
                        case 7:
                        case 9:
                            super.strengthLayer[x][y] = 2;
                            break;
                        case 6:
                        case 8:
                        case 10:
                            super.strengthLayer[x][y] = 2;
                            break;
                        // If the player exists it is placed at this cell and given the carried
                        // stats before the layers around it are finished.
                        case 29:
                            // Player start cell; it stays open
                            playerTileX = (byte) x;
                            playerTileY = (byte) y;
                            if (player != null) {
                                player.respawn(playerTileX, playerTileY, false);
                                player.speed = savedSpeed;
                                player.bombRange = savedBombRange;
                                player.bombLimit = savedBombLimit;
                                player.health = savedHealth;
                                player.lives = savedLives;
                            }
                            // The continue skips the openLayer = 0 step at the end of the switch,
                            // so the start cell stays walkable.
                            continue;
                        default:
                            break;
                    }
                    super.openLayer[x][y] = 0;
                }
            }
        }

        // The first column without ground in row 1 ends the map
        for (int x = 0; x < 15; x++) {
            // For example, if column 11 has no ground in row 1, pixelWidth becomes 132; if columns
            // 0 to 14 all have ground, it stays mapWidth * 12.
            if (groundLayer[x][1] == -1) {
                pixelWidth = x * 12;
                break;
            }
        }

        // Spawn list holds triples: column, row, kind
        for (int i = 0; i < level.spawnLength; i += 3) {
            // Kind 0 is spawned as given; any other kind, for example 3, is spawned as kind 1.
            if (level.spawns[i + 2] == 0) {
                foes.spawn(level.spawns[i], level.spawns[i + 1], level.spawns[i + 2], 0, 1);
            } else {
                foes.spawn(level.spawns[i], level.spawns[i + 1], 1, 0, 1);
            }
        }

        // stage follows the Level's own number, then the Level is dropped; tileHeights still holds
        // the array taken in startStage.
        stage = level.stageNumber;
        level = null;
        System.gc();

        // The map buffer is 120 pixels high and either 132 (11 cells) or 168 (14 cells) wide;
        // render draws it at y 4, between the black bars.
        int bufferWidth = stage == 15 ? 132 : 168;
        if (stage == 1) bufferWidth = 132;
        levelImage = Image.createImage(bufferWidth, 120);
        bufferGraphics = levelImage.getGraphics();

        // An image that fails to load is reported and the rest of the block is skipped, leaving
        // later images null.
        try {
            if (tutorialFlag != 1) {
                enemyImage = Image.createImage("/enemy1.png");
                foes.sprites[0] = enemyImage;
            }
            effectImage = Image.createImage("/effect1.png");
            groundImage = Image.createImage("/lay1.png");
            if (tutorialFlag != 1) {
                wallImage = Image.createImage("/lay2.png");
            }
            if (tutorialFlag == 1) {
                setupTutorial();
            }
            playerImage = Image.createImage("/player.png");
            player.bodyImage = playerImage;
            itemImage = Image.createImage("/item.png");
            items.image = itemImage;
            // A dropped bomb is drawn from the same 12-pixel frames as the bombs in item.png.
            spriteImage = itemImage;
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        // The fixed map is drawn once here; later changes reach the buffer only through drawCell.
        drawMap();
        System.gc();

        // The player is held until the intro pan in handleInput finishes and calls resume.
        scrolling = true;
        scrollPos = 0;
        scrollSpeed = 2;
        cameraX = 0;
        if (player != null) {
            player.pause();
        }
        phaseTimer = 0;
        return false;
    }

    /**
     * Hands the tutorial the blast layer and the subsystems it drives, and sets phase 2, which
     * also turns off camera following.
     */
    private void setupTutorial() {
        tutorial = new Tutorial();
        tutorial.blastCells = blastLayer;
        tutorial.player = player;
        tutorial.foes = foes;
        tutorial.zombies = zombies;
        tutorial.spawner = spawner;
        tutorial.projectiles = projectiles;
        phase = 2;
    }

    // --- Rendering ---

    private void drawCell(int tx, int ty) {
        // Repaints one cell of the prerendered buffer: ground of the cell and the cell above, then
        // walls of the row above before this row so this row's wall overlaps. ty must be at least
        // 1, since the row above is read.
        if (groundLayer[tx][ty] >= 0) {
            drawTile(bufferGraphics, groundImage, tx * 12, ty * 12 - 12, 12, 12, groundLayer[tx][ty]);
        }
        if (groundLayer[tx][ty - 1] >= 0) {
            drawTile(bufferGraphics, groundImage, tx * 12, (ty - 1) * 12 - 12, 12, 12, groundLayer[tx][ty - 1]);
        }
        if (super.wallLayer[tx][ty - 1] >= 0) {
            drawTile(bufferGraphics, wallImage, tx * 12, (ty - 1) * 12 - tileHeights[super.wallLayer[tx][ty - 1]], 12, tileHeights[super.wallLayer[tx][ty - 1]], super.wallLayer[tx][ty - 1]);
        }
        if (super.wallLayer[tx][ty] >= 0) {
            drawTile(bufferGraphics, wallImage, tx * 12, ty * 12 - tileHeights[super.wallLayer[tx][ty]], 12, tileHeights[super.wallLayer[tx][ty]], super.wallLayer[tx][ty]);
        }
        // The buffer is in map coordinates, so the camera is zeroed for the overdraw and put back
        // afterwards.
        int savedCamera = cameraX;
        cameraX = 0;
        drawColumn(tx, ty, bufferGraphics, 1);
        cameraX = savedCamera;
    }

    // Redraws the tall wall tiles below a cell so they overlap sprites
    private void drawColumn(int tx, int ty, Graphics g, int variant) {
        // Variant 0 adds 4 pixels, matching the 4-pixel top bar render draws above levelImage; any
        // other value draws at buffer coordinates.
        int extraY = 0;
        if (variant == 0) extraY = 4;

        byte frame = super.wallLayer[tx][ty + 1];
        if (frame == -1) return;

        if (tileHeights[frame] <= 12) return;

        drawTile(g, wallImage, tx * 12 - cameraX, (ty + 1) * 12 + extraY - tileHeights[frame], 12, tileHeights[frame], frame);

        // Walks down while each wall is taller than a cell; for example, with ty 5, a 20-pixel
        // wall at row 6 is drawn, and a 12-pixel wall at row 7 stops the walk.
        int step = 2;
        while (ty + step < mapHeight) {
            if ((frame = super.wallLayer[tx][ty + step]) < 0) return;
            if (tileHeights[frame] <= 12) return;
            drawTile(g, wallImage, tx * 12 - cameraX, (ty + step) * 12 + extraY - tileHeights[frame], 12, tileHeights[frame], frame);
            step++;
        }
    }

    /**
     * Covers the sprite's column and both neighbours, since a sprite between cells overlaps the
     * columns beside it.
     */
    private void drawCellAround(int tx, int ty, Graphics g, int variant) {
        drawColumn(tx, ty, g, variant);
        drawColumn(tx - 1, ty, g, variant);
        drawColumn(tx + 1, ty, g, variant);
    }

    /**
     * Draws all ground first and then all walls row by row, so a tall wall in a lower row overlaps
     * the row above it.
     */
    private void drawMap() {
        int screenX = 0; int screenY = 0;
        // The tutorial map sits 4 pixels lower than other stages.
        int offsetY = stage == 15 ? -8 : -12;
        int px = 0, py = offsetY;

        for (int r = 0; r < mapHeight; r++) {
            for (int c = 0; c < mapWidth; c++) {
                if (groundLayer[c][r] >= 0) {
                    drawTile(bufferGraphics, groundImage, px, py, 12, 12, groundLayer[c][r]);
                }
                px += 12;
            }
            px = 0;
            py += 12;
        }

        px = 0; py = offsetY;
        for (int r = 0; r < mapHeight; r++) {
            for (int c = 0; c < mapWidth; c++) {
                if (super.wallLayer[c][r] >= 0) {
                    drawTile(bufferGraphics, wallImage, px, py + 12 - tileHeights[super.wallLayer[c][r]], 12, tileHeights[super.wallLayer[c][r]], super.wallLayer[c][r]);
                }
                px += 12;
            }
            px = 0;
            py += 12;
        }
    }

    /**
     * Frames lie side by side in a strip, each w pixels wide; clipping to the target and shifting
     * the strip left by frame * w shows one frame. For example, frame 3 with w 12 draws the strip
     * at x - 36. The clip is then reset to the full 128x128 screen.
     */
    public static void drawTile(Graphics g, Image img, int x, int y, int w, int h, int frame) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - frame * w, y, 0);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * sw and sh are end coordinates, not sizes: sx 72 with sw 84 gives a 12-pixel-wide clip.
     */
    public static void drawClipped(Graphics g, Image img, int x, int y, int sx, int sy, int sw, int sh) {
        g.setClip(x, y, sw - sx, sh - sy);
        g.drawImage(img, x - sx, y - sy, 0);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Variant 0 draws one-pixel columns from right to left across the source. Any other variant
     * draws one-pixel rows from start down to the image height, with the source row mirrored.
     */
    public static void drawMirrored(Graphics g, Image img, int x, int y, int variant, int start, int length) {
        if (variant == 0) {
            for (int i = 0; i < length; i++) {
                // The source column is start + length - i, so with start 0 and length 3 the
                // columns taken are 3, 2 and 1.
                drawRegion(g, img, x + i, y, 1, img.getHeight(), start + length - i, 0);
            }
        } else {
            for (int i = start; i < img.getHeight(); i++) {
                // Row i on screen takes source row height - i, flipping the image top to bottom.
                drawRegion(g, img, x, y + i, img.getWidth(), 1, 0, img.getHeight() - i);
            }
        }
    }

    /**
     * Same as drawClipped but with the clip width and height given directly.
     */
    private static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 0);
        g.setClip(0, 0, 128, 128);
    }

    // Inserts an entry into the draw queue, kept sorted by y
    private void queueDraw(int yPos, int index, int drawType) {
        // A full queue ignores new entries, so past 20 entries in one frame the rest are not
        // drawn.
        if (drawCount >= 20) return;
        int i;

        // Stops at the first key not less than yPos, so a new entry goes before existing equal
        // keys and is drawn before them. Types: 0 player, 1 enemy, 2 bomb, 3 flame, 5 item.
        for (i = 0; i < drawCount && drawQueue[i][0] < yPos; i++) {
        }

        for (int j = drawCount; j > i; j--) {
            drawQueue[j][0] = drawQueue[j - 1][0];
            drawQueue[j][1] = drawQueue[j - 1][1];
            drawQueue[j][2] = drawQueue[j - 1][2];
        }

        drawQueue[i][0] = (short) yPos;
        drawQueue[i][1] = (short) index;
        drawQueue[i][2] = (short) drawType;
        drawCount++;
    }

    // --- Main render ---

    public final boolean render(Graphics g, int anchor) {
        // While paused, only the menu is drawn over the last frame.
        if (paused) {
            drawMenu(g);
            return false;
        }

        // During the first 49 ticks of a stage end nothing is drawn; on tick 1 the images and
        // subsystems are released.
        if (phaseTimer > 0 && phaseTimer < 50) {
            if (phaseTimer == 1) {
                releaseImages();
            }
            return false;
        }

        // Black bars cover y 0 to 4 and 124 to the bottom, with the map buffer between them.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 4);
        g.drawImage(levelImage, -cameraX, 4, anchor);
        g.fillRect(0, 124, 128, 128);

        switch (phase) {
            case 2:
                tutorial.drawBack(g, cameraX);
                break;
        }

        // The queue is rebuilt from the current entity lists each frame, so render stores no
        // ordering between frames.
        drawCount = 0;

        for (int i = 0; i < bombCount[0]; i++) {
            // The y keys mix units: bombs, flames and items use cell row * 12, while the player and
            // enemies use pixel y. A flame is keyed at the bottom of its row (+11), so it is drawn
            // after objects on that row.
            queueDraw(bombData[i][1] * 12, i, 2);
        }

        for (int i = 0; i < flameCount[0]; i++) {
            if (flameData[i][3] < 0 && flameData[i][2] == 1) {
                queueDraw(flameData[i][1] * 12 + 11, i, 3);
            }
        }

        queueDraw(player.posY, 0, 0);

        for (int i = 0; i < enemyCount[0]; i++) {
            queueDraw(enemyData[i][1], i, 1);
        }

        for (int i = 0; i < itemSlots[0]; i++) {
            queueDraw(itemData[i][1] * 12, i, 5);
        }

        for (int i = 0; i < drawCount; i++) {
            short drawIndex = drawQueue[i][1];
            switch (drawQueue[i][2]) {
                // In the tutorial the player is drawn with no wall overdraw; otherwise tall walls
                // of the player's cell and both neighbours are drawn over the sprite.
                case 0:
                    if (phase > 1) {
                        if (player != null) player.render(g, cameraX);
                        break;
                    }
                    if (player != null && phaseTimer == 0) player.render(g, cameraX);
                    drawCellAround(player.posX / 12, player.posY / 12, g, anchor);
                    break;

                case 1:
                    // The first enemy drawn triggers the full enemy image load.
                    if (!foesSpawned) {
                        loadEnemyImages(false);
                        foesSpawned = true;
                    }
                    foes.render(g, drawIndex, cameraX);
                    drawCellAround(enemyData[drawIndex][0] / 12, enemyData[drawIndex][1] / 12, g, anchor);
                    break;

                case 2:
                    // The screen y is cell * 12 - 8: 12 pixels up for the sprite height, 4 down
                    // for the top bar.
                    tempX = bombData[drawIndex][0] * 12 - cameraX;
                    tempY = bombData[drawIndex][1] * 12 - 8;

                    if (bombData[drawIndex][6] == 1) {
                        this.frameIndex = 6;
                    } else {
                        this.frameIndex = 5;
                    }

                    // With column 5 zero the bomb is drawn static with frame 5 or 6 on every timer
                    // value.
                    if (bombData[drawIndex][5] == 0) {
                        if (bombData[drawIndex][3] > 75) {
                            drawTile(g, itemImage, tempX, tempY, 12, 12, this.frameIndex);
                        } else if (bombData[drawIndex][3] > 60) {
                            drawTile(g, itemImage, tempX, tempY, 12, 12, this.frameIndex);
                        } else if (bombData[drawIndex][3] > 45) {
                            drawTile(g, itemImage, tempX, tempY, 12, 12, this.frameIndex);
                        } else if (bombData[drawIndex][3] > 30) {
                            drawTile(g, itemImage, tempX, tempY, 12, 12, this.frameIndex);
                        } else if (bombData[drawIndex][3] > 15) {
                            drawTile(g, itemImage, tempX, tempY, 12, 12, this.frameIndex);
                        } else {
                            drawTile(g, itemImage, tempX, tempY, 12, 12, this.frameIndex);
                        }
                    } else if (bombData[drawIndex][3] > 60) {
                        // The shift binds looser than the minus, so the offset is (90 - depth) >>
                        // 1. At depth 80 that is 5: the clip starts 1 pixel above tempY and is 7
                        // pixels tall, and frame 4 is drawn 16 pixels higher.
                        int depth = bombData[drawIndex][3];
                        if (bombData[drawIndex][3] > 75) {
                            drawClipped(g, spriteImage, tempX, tempY + (90 - depth >> 1) - 6, 12 + this.frameIndex * 12, 0, 32 + this.frameIndex * 12, 12 - (90 - depth >> 1));
                        } else {
                            drawClipped(g, spriteImage, tempX, tempY + (90 - depth >> 1) - 6, this.frameIndex * 12, 0, this.frameIndex * 12 + 12, 12 - (90 - depth >> 1));
                        }
                        drawTile(g, spriteImage, tempX, tempY + (90 - depth >> 1) - 6 - 16, 12, 12, 4);
                    } else if (bombData[drawIndex][3] > 0) {
                        // Gives an index from 7 to 66, folded into 0 to 29 for waveOffsets: timer
                        // 10 gives 57, then 27; timer 1 gives 66, then 6.
                        tempIndex = 60 - bombData[drawIndex][3] + 7;
                        if (tempIndex >= 30) tempIndex -= 30;
                        if (tempIndex >= 30) tempIndex -= 30;
                        drawTile(g, spriteImage, tempX, tempY - 9 + TileMap.waveOffsets[tempIndex], 12, 12, 4);
                    }

                    // Tall walls below the bomb's cell are redrawn over it.
                    drawColumn(bombData[drawIndex][0], bombData[drawIndex][1], g, anchor);
                    break;

                case 3:
                    byte fx = flameData[drawIndex][0];
                    byte fy = flameData[drawIndex][1];
                    // Same test as at queueing, so only burning flames are drawn, 20 pixels tall
                    // from the effect strip with column 4 as the frame.
                    if (flameData[drawIndex][3] < 0 && flameData[drawIndex][2] == 1) {
                        drawColumn(fx, fy, g, anchor);
                        drawTile(g, effectImage, fx * 12 - cameraX, fy * 12 - 4 - 8, 12, 20, flameData[drawIndex][4]);
                    }
                    break;

                case 5:
                    items.render(g, cameraX, drawIndex);
                    // Item overdraw always uses variant 0, whatever anchor is.
                    drawColumn(itemData[drawIndex][0], itemData[drawIndex][1], g, 0);
                    break;
            }
        }

        // The tutorial draws its front layer after the sorted entities; its first frame also loads
        // the death image for the player.
        switch (phase) {
            case 2:
                tutorial.drawFront(g, cameraX);
                if (!tutorialShown) {
                    tutorialShown = true;
                    loadEnemyImages(true);
                }
                break;
        }

        // Projectiles are drawn after the sorted entities, so they are never hidden behind sprites
        // or walls.
        for (int i = 0; i < projectileCount[0]; i++) {
            switch (projectileData[i][4]) {
                case 1:
                    // Kind 1 is drawn only once column 5 turns negative, 15 pixels tall with
                    // column 6 as the frame.
                    if (projectileData[i][5] < 0) {
                        drawTile(g, effectImage, projectileData[i][0] * 12 - cameraX, projectileData[i][1] * 12 - 19 + 16 - 8, 12, 15, projectileData[i][6]);
                    }
                    break;
                case 2:
                    // Kind 2 draws the alert image offset by column 2.
                    if (!bossAlert) bossAlert = true;
                    g.drawImage(alertImage, projectileData[i][0] * 12 - 8 + projectileData[i][2] - cameraX, projectileData[i][1] * 12 + 2 - 10, 0);
                    break;
                case 3:
                    this.tempX = projectileData[i][0];
                    this.tempY = projectileData[i][1];
                    // Kind 3 with column 5 at most 1 repaints the cell and its neighbours into the
                    // buffer. Otherwise it draws the cell on screen with the wall 1 pixel to the
                    // left or right: column 5 of 2 or 6 gives right, 4 or 5 gives left.
                    if (projectileData[i][5] <= 1) {
                        drawCell(this.tempX - 1, this.tempY);
                        drawCell(this.tempX + 1, this.tempY);
                        drawCell(this.tempX, this.tempY);
                    } else {
                        if (groundLayer[this.tempX][this.tempY] >= 0) {
                            drawTile(g, groundImage, this.tempX * 12 - cameraX, this.tempY * 12 - 8, 12, 12, groundLayer[this.tempX][this.tempY]);
                        }
                        if (super.wallLayer[this.tempX][this.tempY] >= 0) {
                            if ((projectileData[i][5] & 3) <= 1) {
                                drawTile(g, wallImage, this.tempX * 12 - 1 - cameraX, this.tempY * 12 + 4 - tileHeights[super.wallLayer[this.tempX][this.tempY]], 12, tileHeights[super.wallLayer[this.tempX][this.tempY]], super.wallLayer[this.tempX][this.tempY]);
                            } else {
                                drawTile(g, wallImage, this.tempX * 12 + 1 - cameraX, this.tempY * 12 + 4 - tileHeights[super.wallLayer[this.tempX][this.tempY]], 12, tileHeights[super.wallLayer[this.tempX][this.tempY]], super.wallLayer[this.tempX][this.tempY]);
                            }
                        }
                    }
                    break;
                case 4:
                    // Kind 4 draws an item at a pixel position, only while column 7 is 1.
                    if (projectileData[i][7] == 1) {
                        items.drawAt(g, projectileData[i][0] - cameraX, projectileData[i][1], projectileData[i][6]);
                    }
                    break;
            }
        }

        // Bullets are drawn last of the entities, over everything but the triangle.
        bullets.render(g, cameraX);

        if (player.hurtTimer > 80) {
            if (player.lives > 0) {
                // This runs once, at hurtTimer 120, while lives is above zero. With no
                // lives left, render returns true from hurtTimer 140 on, and that is its only
                // true result.
                if (player.hurtTimer == 120) {
                    // Scatter two items over open cells, then respawn the player
                    int seen = 0;
                    for (int r = 0; r < mapHeight; r++) {
                        for (int c = 0; c < mapWidth; c++) {
                            if (super.openLayer[c][r] == 1) seen++;
                        }
                    }
                    // With seen 30: third is 10, twoThirds 20, target1 is 10 minus
                    // Monsters.random(9) and target2 is 20 minus Monsters.random(9); a drop
                    // happens where the running open-cell count equals a target minus 1, and that
                    // target is then set to -1 so it cannot match again.
                    if (seen > 6) {
                        int third = seen / 3;
                        int twoThirds = third * 2;
                        int target1 = third - Monsters.random(seen / 3 - 1);
                        int target2 = twoThirds - Monsters.random(seen / 3 - 1);
                        int count = 0;
                        int itemType = 1;
                        // The clock's parity picks which of types 1 and 5 comes first; they then
                        // alternate, so the two drops are of different types.
                        if (System.currentTimeMillis() % 2L == 1L) itemType = 5;
                        for (int r = 0; r < mapHeight; r++) {
                            for (int c = 0; c < mapWidth; c++) {
                                if (super.openLayer[c][r] == 1) count++;
                                if (count == target1 - 1 || count == target2 - 1) {
                                    if (target1 >= 0) target1 = -1;
                                    else if (target2 >= 0) target2 = -1;
                                    items.drop(c, r, itemType);
                                    itemType = itemType == 1 ? 5 : 1;
                                }
                            }
                        }
                    }
                    // The respawn comes before the life is taken, and remaining bombs are cleared
                    // so none goes off on the new player.
                    player.respawn(playerTileX, playerTileY, true);
                    player.lives--;
                    // Each detonate call takes the first bomb out of the list.
                    while (bombCount[0] > 0) {
                        spawner.detonate(0);
                    }
                    return false;
                }
            } else if (player.hurtTimer >= 140) {
                return true;
            }
        }

        // A red triangle 11 pixels wide at the bottom left: lines grow from 1 to 5 pixels over x 0
        // to 4, then shrink from 6 to 1 over x 5 to 10.
        g.setColor(255, 0, 0);
        for (int t = 0; t < 5; t++) {
            g.drawLine(t, 122, t, 122 + t);
        }
        for (int t = 5; t <= 10; t++) {
            g.drawLine(t, 122, t, 122 + (10 - t));
        }

        return false;
    }

    /**
     * With clear set, the whole screen is blanked and the text is white; without it, the current
     * color is kept.
     */
    private static void drawText(Graphics g, int x, int y, String text, boolean clear) {
        if (clear) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(255, 255, 255);
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called each tick of the stage end; it advances phaseTimer itself as well, and shows the
     * tally one line at a time.
     */
    public final void drawScore(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        phaseTimer++;
        // Kills count 100, pickups 50 and broken objects 20. For example, 3, 2 and 5 give 300 + 100
        // + 100 = 500.
        stageScore = killCount * 100 + pickupCount * 50 + breakCount * 20;
        // The title and triangle are drawn on every call, on a freshly blanked screen.
        drawText(g, titleX, 14, titleText, true);

        g.setColor(255, 0, 0);
        for (int t = 0; t < 5; t++) {
            g.drawLine(t, 122, t, 122 + t);
        }
        for (int t = 5; t <= 10; t++) {
            g.drawLine(t, 122, t, 122 + (10 - t));
        }

        // Kills appear from tick 50, pickups from 80, broken objects from 110 and the total from
        // 130. Each line first copies its shared counter, so stageScore counts that line only from
        // that tick on.
        if (phaseTimer < 50) return;
        killCount = killCounts[0];
        g.setColor(255, 255, 255);
        drawText(g, 15, 36, killLabel, false);
        drawText(g, 79, 36, "" + killCounts[0] * 100, false);

        if (phaseTimer < 80) return;
        pickupCount = pickupCounts[0];
        drawText(g, 15, 57, pickupLabel, false);
        drawText(g, 79, 57, "" + pickupCount * 50, false);

        if (phaseTimer < 110) return;
        breakCount = breakCounts[0];
        drawText(g, 15, 78, breakLabel, false);
        drawText(g, 79, 78, "" + breakCount * 20, false);

        if (phaseTimer < 130) return;
        drawText(g, 15, 99, totalLabel, false);
        drawText(g, 79, 99, "" + (totalScore + stageScore), false);
    }

    /**
     * Draws a 56-pixel black box with three rows; the row matching menuSelection is green, the
     * others white.
     */
    private void drawMenu(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.fillRect(36, 36, 56, 56);

        if (menuSelection == 1) g.setColor(0, 255, 0);
        else g.setColor(255, 255, 255);
        drawText(g, 40, 40, resumeLabel, false);

        if (menuSelection == 2) g.setColor(0, 255, 0);
        else g.setColor(255, 255, 255);
        drawText(g, 40, 58, soundLabel, false);
        if (soundOn) drawText(g, 76, 58, onLabel, false);
        else drawText(g, 76, 58, offLabel, false);

        if (menuSelection == 3) g.setColor(0, 255, 0);
        else g.setColor(255, 255, 255);
        drawText(g, 40, 76, mainMenuLabel, false);
    }

    // --- Game loop ---

    public final void update() {
        // Nothing moves while a stage loads or the game is paused.
        if (loading) return;
        if (paused) return;

        // A stage ends when no enemy is left, the player is not hurt and no tutorial runs; the
        // player's stats are saved for the next loadLevel.
        if (enemyCount[0] <= 0 && phaseTimer <= 0 && phase == 0 && player.hurtTimer <= 0) {
            phaseTimer = 1;
            savedSpeed = player.speed;
            savedBombRange = player.bombRange;
            savedBombLimit = player.bombLimit;
            savedHealth = (byte) player.health;
            savedLives = player.lives;
        }

        // During the stage end, update only counts ticks.
        if (phaseTimer > 0) {
            phaseTimer++;
            return;
        }

        // Tutorial result 1 starts a short shake and 99 ends the tutorial through the same
        // stage-end timer.
        switch (phase) {
            case 2:
                switch (tutorial.update(cameraX)) {
                    case 1:
                        startShake(2);
                        break;
                    case 99:
                        phaseTimer = 1;
                        return;
                }
                break;
        }

        // State 1 applies a zombie change and repaints each changed cell into the buffer, so the
        // prerendered map shows it.
        for (int i = 0; i < spawnCount[0]; i++) {
            switch (spawnData[i][2]) {
                case 1:
                    zombies.applyChange(i);
                    for (int j = 0; j < zombies.changedCount; j++) {
                        drawCell(zombies.changedCells[j][0], zombies.changedCells[j][1]);
                    }
                    break;
                case 99:
                    // Removal shifts later rows down by one and revisits i: with 4 rows, removing
                    // row 1 moves rows 2 and 3 to 1 and 2 and leaves 3.
                    if (i != spawnCount[0] - 1) {
                        for (int j = i; j < spawnCount[0] - 1; j++) {
                            for (int k = 0; k < 9; k++) {
                                spawnData[j][k] = spawnData[j + 1][k];
                            }
                        }
                    }
                    spawnCount[0]--;
                    i--;
                    break;
                default:
                    zombies.update(i);
                    break;
            }
        }

        // Each bomb's fuse drops by one per tick; a kind-2 bomb reaching 0 is set back to 59, so
        // it keeps waiting until detonation forces its fuse below zero.
        for (int i = 0; i < bombCount[0]; i++) {
            bombData[i][3]--;
            if (bombData[i][2] == 2 && bombData[i][3] == 0) {
                bombData[i][3] = 59;
            }
            // detonate takes row i out of the list, so i is revisited to reach the bomb that moved
            // into it.
            if (bombData[i][3] < 0) {
                spawner.detonate(i);
                i--;
            }
        }

        // Column 3 counts down and stops at -100. Once it is negative and column 2 is 1, column 4
        // is the effect frame. It advances every second tick, with column 5 as the sub-counter.
        // The flame is cleared on frame 6.
        for (int i = 0; i < flameCount[0]; i++) {
            if (flameData[i][3] > -100) flameData[i][3]--;
            if (flameData[i][3] >= 0) continue;
            if (flameData[i][2] != 1) continue;

            flameData[i][5]++;
            if (flameData[i][5] > 1) {
                flameData[i][4]++;
                flameData[i][5] = 0;
            }
            // Column 6 counts burning ticks; from 2 to 8 it makes column 4 alternate between 1 and
            // 2, so the frame climbs toward 6 only after that.
            flameData[i][6]++;
            if (flameData[i][6] > 1 && flameData[i][6] < 9) {
                if (flameData[i][4] == 1) flameData[i][4] = 2;
                else flameData[i][4] = 1;
            }
            if (flameData[i][4] >= 6) {
                spawner.clearFlame(i);
                i--;
            }
        }

        // Kind 99 is removed here rather than where it was set, and i is revisited after the
        // shift.
        for (int i = 0; i < projectileCount[0]; i++) {
            if (projectileData[i][4] == 99) {
                projectiles.remove(i);
                i--;
            } else {
                projectiles.update(i);
            }
        }

        // The player's cell is computed once, before enemies move, for the checkCell test.
        setCursorCell(player.posX, player.posY, 12, 12);

        for (int i = 0; i < enemyCount[0]; i++) {
            foes.update(i);
            // A checkCell result of 1 spawns a projectile two rows above the enemy's cell, with
            // its pixel offset inside the cell: pixel x 40 in cell 3 gives offset 4.
            if (foes.checkCell(i, cursor.tileX, cursor.tileY) == 1) {
                projectiles.spawn(enemyData[i][2], enemyData[i][3] - 2, enemyData[i][0] - enemyData[i][2] * 12);
            }
        }

        bullets.update();
        for (int i = 0; i < itemSlots[0]; i++) {
            items.update(i);
        }
    }

    /**
     * Integer division maps a pixel to its cell: pixel 30 with 12-pixel cells gives cell 2.
     */
    private void setCursorCell(int px, int py, int cellW, int cellH) {
        cursor.tileX = px / cellW;
        cursor.tileY = py / cellH;
    }

    // Sets the shake timer, keeping its parity so the shake ends centered
    private void startShake(int ticks) {
        // The result keeps the old parity: from 3 with ticks 2 it becomes 3, from 0 it stays 2. An
        // even timer from 2 gives -2 then +2, so the shake ends where it began.
        if ((shakeTimer & 1) != 0) {
            shakeTimer = ticks;
            if ((shakeTimer & 1) != 0) return;
        } else {
            shakeTimer = ticks;
            if ((shakeTimer & 1) == 0) return;
        }
        shakeTimer++;
    }

    /**
     * Handles one tick of input: menu moves while paused, then player movement, camera following,
     * shake, the intro pan, and last the bomb buttons, which a hurt player or a running pan never
     * reaches.
     */
    public final void handleInput(boolean left, boolean up, boolean right, boolean down, boolean fire, boolean detonate) {
        if (paused) {
            if (down) {
                menuSelection++;
                if (menuSelection > 3) menuSelection = 1;
            }
            if (up) {
                menuSelection--;
                if (menuSelection < 1) menuSelection = 3;
            }
            return;
        }

        // During the stage end input is ignored and only the timer advances.
        if (phaseTimer > 0) {
            phaseTimer++;
            return;
        }

        // The player moves even when hurt; only the camera and bomb steps after it are skipped.
        if (player == null) return;
        player.update(left, up, right, down);

        if (player.hurtTimer > 0) return;

        // The camera follows the player only on maps wider than 140 pixels outside the tutorial,
        // once the intro pan is over.
        if (scrollPos < pixelWidth - 128 - 12 && phase != 2) {
            cameraX = lastCameraX;

            // The camera aims at posX - 64, centering the player, and moves at most player.speed
            // pixels a tick: posX 100, camera 30 and speed 2 give 32. It is clamped to 0 ..
            // pixelWidth - 128.
            if (player.posX - 64 > cameraX) {
                if (player.posX - 64 - cameraX > player.speed) {
                    cameraX += player.speed;
                } else {
                    cameraX = player.posX - 64;
                }
                if (cameraX > pixelWidth - 128) {
                    cameraX = pixelWidth - 128;
                }
            }

            if (player.posX - 64 < cameraX) {
                if (cameraX - player.posX + 64 > player.speed) {
                    cameraX = cameraX - player.speed;
                } else {
                    cameraX = player.posX - 64;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
            }
            lastCameraX = cameraX;
        }

        // The shake is applied after lastCameraX is saved, so it only moves the frame being drawn.
        if (shakeTimer > 0) {
            shakeTimer--;
            if ((shakeTimer & 1) == 0) {
                cameraX += 2;
            } else {
                cameraX -= 2;
            }
        }

        // Intro pan across the level and back
        if (scrolling) {
            // On a map of 140 pixels or less there is no pan: it ends on the first tick and only
            // resumes the player. A wider map is panned to pixelWidth - 128 and back to 0.
            if (pixelWidth - 128 - 12 <= 0) {
                scrolling = false;
                player.resume();
                scrollPos = 0;
                return;
            }
            // At 2 pixels a tick a map 228 pixels wide pans out to 100 in 50 ticks and back in 50.
            scrollPos += scrollSpeed;
            if (scrollSpeed > 0 && scrollPos >= pixelWidth - 128) {
                scrollSpeed = -2;
            }
            if (scrollSpeed < 0 && scrollPos <= 0) {
                scrollPos = 0;
                scrolling = false;
                player.resume();
            }
            cameraX = scrollPos;
            lastCameraX = scrollPos;
            return;
        }

        if (fire) {
            // No bomb can be placed in a cell holding an enemy unless that enemy's column 22 is 8.
            setCursorCell(player.posX, player.posY, 12, 12);
            for (int i = 0; i < enemyCount[0]; i++) {
                if (enemyData[i][0] / 12 == cursor.tileX && enemyData[i][1] / 12 == cursor.tileY && enemyData[i][22] != 8) {
                    return;
                }
            }
            // Bombs on the field plus active bullets must stay below player.bombLimit. Card 4 selects
            // bomb type 2, and card 6 sets the last placeBomb flag.
            if (bombCount[0] + bullets.activeCount < player.bombLimit) {
                // Card 4 chooses kind 2, the bomb that waits for detonation; every bomb gets fuse
                // 45 and the player's range.
                if (player.findCard(4) > -1) {
                    if (player.findCard(6) > -1) {
                        spawner.placeBomb(cursor.tileX, cursor.tileY, 2, 45, player.bombRange, false, true);
                    } else {
                        spawner.placeBomb(cursor.tileX, cursor.tileY, 2, 45, player.bombRange, false, false);
                    }
                } else if (player.findCard(6) > -1) {
                    spawner.placeBomb(cursor.tileX, cursor.tileY, 1, 45, player.bombRange, false, true);
                } else {
                    spawner.placeBomb(cursor.tileX, cursor.tileY, 1, 45, player.bombRange, false, false);
                }
            }
        }

        if (detonate) {
            setCursorCell(player.posX, player.posY, 12, 12);
            // Needs card 4 and a bomb on the field; the first bomb's fuse is set to -1 and its
            // kind to 1, so the next update detonates it.
            if (player.findCard(4) > -1 && bombCount[0] > 0) {
                bombData[0][3] = -1;
                bombData[0][2] = 1;
            }
        }
    }

    /**
     * Skipped during the stage end; otherwise applies blast damage, item pickups, enemy hits and
     * contact attacks, and shot hits for this tick.
     */
    public final void checkCollisions() {
        if (phaseTimer > 0) return;

        // The player's cell is recomputed because handleInput and update may have moved the player
        // since it was last set.
        setCursorCell(player.posX, player.posY, 12, 12);

        switch (phase) {
            case 2:
                tutorial.check();
                break;
        }

        // Standing in a blast costs 10 health, with the blast direction from blastDirLayer passed
        // along.
        if (blastLayer[cursor.tileX][cursor.tileY] > -1) {
            player.takeDamage(10, super.blastDirLayer[cursor.tileX][cursor.tileY]);
        }

        // Items are removed when picked up or caught in a blast
        for (int i = 0; i < itemSlots[0]; i++) {
            // An item not in a blast and not under the player is kept; one in a blast is removed
            // without effect; one under the player is applied, counted and removed.
            if (blastLayer[itemData[i][0]][itemData[i][1]] <= -1) {
                if (itemData[i][0] != cursor.tileX || itemData[i][1] != cursor.tileY) {
                    continue;
                }
                // The upgrades have caps: speed 4, bombRange 6, health 80 in steps of 20, bombLimit
                // 5. Type 3 refills the charge of an existing card 3 to 3 instead of adding a
                // second card.
                switch (itemData[i][2]) {
                    case 0:
                        player.speed++;
                        if (player.speed > 4) player.speed = 4;
                        break;
                    case 1:
                        if (player.bombRange < 6) player.bombRange++;
                        break;
                    case 2:
                        if (player.health < 80) player.health += 20;
                        if (player.health > 80) player.health = 80;
                        break;
                    case 3:
                        // tempX holds the slot index of an existing card 3, or -1 when there is
                        // none.
                        tempX = player.findCard(itemData[i][2]);
                        if (tempX > -1) player.slots[tempX][1] = 3;
                        else player.addCard(itemData[i][2]);
                        break;
                    case 4:
                        player.addCard(itemData[i][2]);
                        break;
                    case 5:
                        if (player.bombLimit < 5) player.bombLimit++;
                        break;
                    case 6:
                        player.addCard(itemData[i][2]);
                        break;
                }
                // pickupCounts is counted for every pickup, even when the upgrade was already
                // capped.
                pickupCounts[0]++;
            }
            items.remove(i);
            i--;
        }

        // A blast on an enemy's cell hits it for 1.
        for (int i = 0; i < enemyCount[0]; i++) {
            if (blastLayer[enemyData[i][2]][enemyData[i][3]] > -1) {
                foes.hit(i, 1);
            }

            if (enemyData[i][22] == 5 && enemyData[i][21] == 0 && enemyData[i][24] > 4) {
                if (Monsters.abs(enemyData[i][0] - player.posX) <= 28 && Monsters.abs(enemyData[i][1] - player.posY) <= 16) {
                    if (enemyData[i][12] == 1 && enemyData[i][0] > player.posX || enemyData[i][12] == 2 && enemyData[i][0] < player.posX) {
                        player.takeDamage(10, enemyData[i][12]);
                    }
                }
                if (Monsters.abs(enemyData[i][1] - player.posY) <= 28 && Monsters.abs(enemyData[i][0] - player.posX) <= 16) {
                    if (enemyData[i][12] == 3 && enemyData[i][1] > player.posY || enemyData[i][12] == 4 && enemyData[i][1] < player.posY) {
                        player.takeDamage(10, enemyData[i][12]);
                    }
                }
            }
        }

        for (int i = 0; i < shotCount[0]; i++) {
            if (shotData[i][3] == 0) {
                // A shot hits when it is active and within 6 pixels of the player on both axes,
                // and it is removed whether or not it hurt.
                if (Monsters.abs(shotData[i][0] - player.posX) <= 6 && Monsters.abs(shotData[i][1] - player.posY) <= 6) {
                    tempX = player.findCard(3);
                    if (tempX == -1) {
                        player.takeDamage(5, shotData[i][2]);
                    } else {
                        player.snapToDirection(shotData[i][2]);
                        // A card-3 charge of 3, as a refill sets it, blocks four shots: three
                        // lower the charge, and the fourth finds it at 0 and removes the card.
                        if (player.slots[tempX][1] == 0) {
                            player.removeCard(tempX);
                        } else {
                            player.slots[tempX][1]--;
                        }
                    }
                    bullets.remove(i);
                    i--;
                }
            }
        }
    }
}
