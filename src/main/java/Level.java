/*
 * Loads a 14 by 14 tile map and its objects from a binary resource, then advances and draws them
 * each frame. load reads a fixed header and the tile bytes, then count-prefixed records for spawn
 * points, items, enemies (Projectile) and creatures (Tank). It then loads the tile images and
 * places the player at a random spawn point. update runs in three phases: prepTimer counts up,
 * then play runs until the objective is met, then endTimer counts down to zero. render draws the
 * map, enemies, items, creatures, player, bullets, particles and effects in that order, so later
 * layers appear on top. Bullets, particles and effects are Vectors filled by the add and spawn
 * methods and emptied by update.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

	public int itemCount = 0;
	/**
	 * Lowered whenever update clears an enemy slot.
	 */
	private int enemyCount = 0;
	/**
	 * Lowered whenever update clears a creature slot; objective 0 is met when it reaches zero.
	 */
	private int unitCount = 0;
	private int playerSkin = 0;
	/**
	 * Selects one of the four win checks in update, numbered 0 to 3; other values never clear the
	 * level.
	 */
	private int objective = 0;
	/**
	 * When set, meeting the objective also needs the player to stand exactly on a kind-12 goal
	 * enemy (see isLevelClear).
	 */
	private boolean needsGoal = false;
	public Image tileImages[];
	private Image mapImage;
	public Player player;
	/**
	 * Counts up from 0 to Config.transitionSteps; play runs only once both timers equal
	 * transitionSteps.
	 */
	private int prepTimer;
	/**
	 * Starts at transitionSteps and only begins counting down after the objective is met.
	 */
	private int endTimer;
	private String tileSetName;
	private Vector bullets = new Vector();
	private Vector particles = new Vector();
	private Vector effects = new Vector();
	/**
	 * Row-major grid, so the tile at column x and row y lives at index x + y * 14.
	 */
	private Tile tiles[];
	private int pointCount = 0;
	private Point points[];
	public Item items[];
	public Projectile enemies[];
	public Tank creatures[];

	public final void load( String mapFile ) throws IOException {
		prepTimer = 0;
		endTimer = Config.transitionSteps;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream( mapFile ));
		byte tmp[] = new byte[196];
		// The first four bytes are read only to be skipped; the next read overwrites them with
		// objective, goal flag and player skin, and its fourth byte goes unused.
		dis.readFully( tmp, 0, 4 );
		dis.readFully( tmp, 0, 4 );
		objective = tmp[0]; // level objective
		needsGoal = tmp[1] != 0;
		playerSkin = tmp[2];
		dis.readFully( tmp, 0, 32 ); // tileSet name
		char tmp2[] = new char[32];
		int n;
		// Copies bytes until the first zero, leaving n as the name length; with no zero byte, all
		// 32 are used.
		for( n = 0; n < 32; n ++ ) {
			tmp2[n] = (char)tmp[n];
			if( tmp[n] == 0 )
				break;
		}
		tileSetName = new String( tmp2, 0, n ).toLowerCase();
		tiles = new Tile[196];
		dis.readFully( tmp, 0, 196 ); // tiles
		for( int x = 0; x < 196; x ++ ) {
			tiles[x] = new Tile();
			// The low two bits give the type, which indexes tileImages, and the remaining bits
			// give the variant, which is the column in that image; for example, byte 9 gives type
			// 1 and variant 2.
			tiles[x].type = tmp[x]&0x3;
			tiles[x].variant = tmp[x]>>2;
		}

		dis.readFully( tmp, 0, 2 ); // spawn points
		// Counts are two bytes with the low byte first; for example, bytes 3 and 1 give 3 + 256 =
		// 259.
		pointCount = tmp[0] + (tmp[1]<<8);
		points = new Point[pointCount];
		for( int x = 0; x < pointCount; x ++ ) {
			dis.readFully( tmp, 0, 2 );
			points[x] = new Point();
			// Spawn points are in tiles; they are multiplied by Config.tileSize when placing the
			// player.
			points[x].x = tmp[0];
			points[x].y = tmp[1];
		}

		dis.readFully( tmp, 0, 2 ); // items
		itemCount = tmp[0] + (tmp[1]<<8);
		items = new Item[itemCount];
		for( int x = 0; x < itemCount; x ++ ) {
			// Each item record is five bytes, of which only kind, x and y are used; the random
			// start frame keeps items from animating in step.
			dis.readFully( tmp, 0, 5 );
			byte item_kind = tmp[0];
			byte item_x = tmp[1];
			byte item_y = tmp[2];
			items[x] = new Item( item_kind, item_x, item_y );
			items[x].frame = RandomUtil.randomRange( 0, 14 );
		}

		dis.readFully( tmp, 0, 2 ); // enemies
		enemyCount = tmp[0] + (tmp[1]<<8);
		enemies = new Projectile[enemyCount];
		for( int x = 0; x < enemyCount; x ++ ) {
			// Enemy records are five bytes: kind, tile x, tile y and skin, with the fifth byte
			// unused.
			dis.readFully( tmp, 0, 5 );
			enemies[x] = new Projectile( this );
			byte enemy_kind = tmp[0];
			byte enemy_x = tmp[1];
			byte enemy_y = tmp[2];
			byte enemy_skin = tmp[3];
			enemies[x].kind = enemy_kind;
			enemies[x].posX = enemy_x;
			enemies[x].posY = enemy_y;
			enemies[x].variant = enemy_skin;
			enemies[x].health = 120;
			// Kinds from 33 up are animated buildings drawn from buildingImages[kind - 33]; they
			// start on a random frame and get 300 health instead of the default 120.
			if (enemy_kind >= 33 )
			{
				enemies[x].frame = RandomUtil.randomRange( 0, 9 );
				enemies[x].health = 300;
			}
		}

		dis.readFully( tmp, 0, 2 ); // creatures
		unitCount = tmp[0] + (tmp[1]<<8);
		creatures = new Tank[unitCount];
		for( int x = 0; x < unitCount; x ++ ) {
			int creature_hp;
			byte creature_marker_x;
			byte creature_marker_y;
			byte creature_kind;
			byte creature_behavior;
			// Creature record: kind, tile x, tile y, an unused byte and a behavior bit mask.
			dis.readFully( tmp, 0, 5 );
			creatures[x] = new Tank( this );
			creature_kind = tmp[0];
			creature_marker_x = tmp[1];
			creature_marker_y = tmp[2];
			// tankHealth is indexed from kind 14, so a creature kind below 14 would give a
			// negative index.
			creature_hp = Config.tankHealth[creature_kind-14];
			creature_behavior = tmp[4];
			// destination stays in tile units, while position is in pixels.
			creatures[x].destination = new Point( creature_marker_x, creature_marker_y );
			creatures[x].position = new Point( creature_marker_x*Config.tileSize, creature_marker_y*Config.tileSize );
			// Each creature gets its own team, 100 plus its index, which stays apart from the
			// player's team 0; bullets skip only the target whose team equals their owner.
			creatures[x].team = x +100;
			creatures[x].kind = creature_kind;
			creatures[x].active = true;
			creatures[x].health = creature_hp;
			// Behavior bits: 1 stationary, 2 dormant, 4 flagged, 8 objects block sight, 16 partial
			// visibility, 32 cloaking; for example, 6 gives a dormant flagged creature.
			creatures[x].dormant = (creature_behavior&2) != 0;
			creatures[x].stationary = (creature_behavior&1) != 0;
			creatures[x].flagged = (creature_behavior&4) != 0;
			creatures[x].objectsBlockSight = (creature_behavior&8) != 0;
			creatures[x].direction = RandomUtil.randomRange( 0, 3 );
			creatures[x].animTick = RandomUtil.randomRange( 0, 9 );
			// Flagged creatures get double health; these are the ones objective 3 requires
			// destroyed.
			if( creatures[x].flagged )
				creatures[x].health <<= 1;
			if( (creature_behavior&16) != 0 ) {
				// Visibility is capped below transitionSteps, so render keeps drawing the creature
				// through drawTransition while it stays there.
				creatures[x].maxVisibility = Config.transitionSteps / 2 - 1;
				creatures[x].visibility = creatures[x].maxVisibility;
			}
			// Applied after bit 16, so a creature with both bits ends up at visibility 1.
			if( (creature_behavior&32) != 0 ) {
				creatures[x].cloaking = true;
				creatures[x].visibility = 1;
			}
		}
		dis.close();
		loadTileImages();
		player = new Player( this );
		Point marker_spawn;
		// Picks a random spawn point and converts it from tiles to pixels for position.
		marker_spawn = points[RandomUtil.randomRange( 0, pointCount-1 )];
		player.destination = new Point( marker_spawn.x, marker_spawn.y );
		player.position = new Point( marker_spawn.x*Config.tileSize, marker_spawn.y*Config.tileSize );
		player.skin = 0;
		player.team = 0;
		player.direction = RandomUtil.randomRange( 0, 3 );
		player.active = true;
		player.skin = playerSkin;
		player.health = Config.playerHealth[playerSkin];
		// Starts invisible; the prep phase of update raises the player's visibility one step per
		// call.
		player.visibility = 0;
	}
	
	public final void loadTileImages() throws IOException {
		// The array index matches the tile type: 0 is floor, 1 is wall, 2 is object.
		tileImages = new Image[3];
		String dir = Config.resourcePrefix + "/tiles/" + tileSetName;
		tileImages[0] = Image.createImage( dir + "/floor.png" );
		tileImages[1] = Image.createImage( dir + "/wall.png" );
		tileImages[2] = Image.createImage( dir + "/object.png" );
		// Bakes all 196 tiles into one image so render draws a single image; render checks the
		// same flag, so it must not change between load and render.
		if( Config.canvasReady ) { // pre-render the whole map into one image
			int tileSize = Config.tileSize;
			mapImage = Image.createImage( tileSize * 14, tileSize * 14 );
			Graphics g = mapImage.getGraphics();
			int x, y, ind, srcX;
			for( y = 0; y < 14; y ++ )
				for( x = 0; x < 14; x ++ ) {
					ind = x + y * 14;
					// The variant picks the source column; for example, variant 2 with tileSize 16
					// starts at x 32.
					srcX = tiles[ind].variant * tileSize;
					g.drawRegion( tileImages[tiles[ind].type], srcX, 0, tileSize, tileSize, 0, x * tileSize, y * tileSize, Graphics.TOP | Graphics.LEFT );
				}
		}
	}

	/**
	 * xOfs and yOfs shift every layer except the player, which is placed with Config.viewOffsetX
	 * and Config.viewOffsetY instead.
	 */
	public final void render( Graphics g, int xOfs, int yOfs ) {
		int tileSize = Config.tileSize;
		int x, y, ind, tx, srcX, o;
		if( Config.canvasReady )
			GameScreen.drawClipped( g, mapImage, 0, 0, mapImage.getWidth(), mapImage.getHeight(), xOfs, yOfs );
		else
			for( y = 0; y < 14; y ++ )
				for( x = 0; x < 14; x ++ ) {
					ind = x + y * 14;
					srcX = tiles[ind].variant * tileSize;
					GameScreen.drawClipped( g, tileImages[tiles[ind].type], srcX, 0, tileSize, tileSize, x * tileSize + xOfs, y * tileSize + yOfs );
				}
		for( int u = 0; u < enemies.length; u++ ) { // enemies
			if( enemies[u] == null ) continue;
			Projectile e = enemies[u];
			// Kind 2 uses the object tile sheet at its variant column, switching to the second row
			// once health drops below 100; enemy kinds not handled here are not drawn.
			if( e.kind == 2 )
				GameScreen.drawClipped( g, e.level.tileImages[2], e.variant * tileSize, e.health < 100 ? tileSize : 0, tileSize, tileSize, e.posX * tileSize + xOfs, e.posY * tileSize + yOfs );
			else if( e.kind >= 33 )
				GameScreen.drawClipped( g, ImageLoader.buildingImages[e.kind - 33], e.frame * tileSize, 0, tileSize, tileSize, e.posX * tileSize + xOfs, e.posY * tileSize + yOfs );
			else if( e.kind == 12 ) // goal
				GameScreen.drawClipped( g, ImageLoader.buildingImages[2], e.frame * tileSize, 0, tileSize, tileSize, e.posX * tileSize + xOfs, e.posY * tileSize + yOfs );
		}
		for( int u = 0; u < items.length; u++ ) { // items
			if( items[u] == null ) continue;
			Item it = items[u];
			// Item kinds index weaponImages from 5, so kind 5 uses the first sheet.
			GameScreen.drawClipped( g, ImageLoader.weaponImages[it.kind - 5], it.frame * tileSize, 0, tileSize, tileSize, it.x * tileSize + xOfs, it.y * tileSize + yOfs );
		}
		for( int u = 0; u < creatures.length; u++ ) { // creatures
			if( creatures[u] == null ) continue;
			Tank t = creatures[u];
			int img = t.kind - 14;
			// A fully visible creature uses its animation frame; otherwise drawTransition uses
			// column 2 blended by visibility.
			if( t.visibility == Config.transitionSteps )
				GameScreen.drawClipped( g, ImageLoader.enemyTankImages[img], t.animFrame * tileSize, t.direction * tileSize, tileSize, tileSize, t.position.x + xOfs, t.position.y + yOfs );
			else
				GameScreen.drawTransition( g, t.position.x + xOfs, t.position.y + yOfs, ImageLoader.enemyTankImages[img], tileSize << 1, t.direction * tileSize, tileSize, tileSize, t.visibility );
		}
		// player, drawn at the global view offset
		if( player.visibility == Config.transitionSteps )
			GameScreen.drawClipped( g, ImageLoader.playerTankImages[player.skin], player.animFrame * tileSize, player.direction * tileSize, tileSize, tileSize, player.position.x + Config.viewOffsetX, player.position.y + Config.viewOffsetY );
		else {
			// The transition column depends on visibility: above 5 uses column 2, 4 or 5 uses
			// column 3, and 3 or below uses column 4.
			int frameX = tileSize << 2;
			if( player.visibility > 5 )
				frameX = tileSize << 1;
			else if( player.visibility > 3 )
				frameX = tileSize * 3;
			GameScreen.drawTransition( g, player.position.x + Config.viewOffsetX, player.position.y + Config.viewOffsetY, ImageLoader.playerTankImages[player.skin], frameX, player.direction * tileSize, tileSize, tileSize, player.visibility );
		}
		if( player.shield > 0 )
			GameScreen.drawClippedAnchored( g, player.position.x + Config.viewOffsetX, player.position.y + Config.viewOffsetY, ImageLoader.effectImages[ImageLoader.shieldFxIndex], player.frameCounter * tileSize, 0, tileSize, tileSize );
		for( int u = 0; u < bullets.size(); u++ ) { // bullets
			Unit tmp = (Unit)bullets.elementAt( u );
			// The weapon sheet has four columns, one per direction, each hs wide; for example, a
			// 64-pixel sheet gives hs 16, so a shot at x 100 is drawn from x 92 plus the offset.
			int hs = ImageLoader.effectImages[ImageLoader.weaponFxIndex].getWidth() / 4;
			// Kind picks the sheet row: kind 0 uses row 0, kinds 1 and 6 row 1, kinds 2 and 7 row
			// 2, and kinds 3 and 8 row 3. Kinds 4 and 5 use their own square-frame sheets sized by
			// image height.
			switch( tmp.kind ) {
				case 0:
					GameScreen.drawClipped( g, ImageLoader.effectImages[ImageLoader.weaponFxIndex], hs * tmp.direction, 0, hs, hs, tmp.x - hs / 2 + xOfs, tmp.y - hs / 2 + yOfs );
					break;
				case 6:
				case 1:
					GameScreen.drawClipped( g, ImageLoader.effectImages[ImageLoader.weaponFxIndex], hs * tmp.direction, hs, hs, hs, tmp.x - hs / 2 + xOfs, tmp.y - hs / 2 + yOfs );
					break;
				case 7:
				case 2:
					GameScreen.drawClipped( g, ImageLoader.effectImages[ImageLoader.weaponFxIndex], hs * tmp.direction, hs<<1, hs, hs, tmp.x - hs / 2 + xOfs, tmp.y - hs / 2 + yOfs );
					break;
				case 8:
				case 3:
					o = hs * 3;
					GameScreen.drawClippedAnchored( g, tmp.x - hs / 2 + xOfs, tmp.y - hs / 2 + yOfs, ImageLoader.effectImages[ImageLoader.weaponFxIndex], hs * tmp.direction, o, hs, hs );
					break;
				case 4:
					tx = ImageLoader.effectImages[ImageLoader.disruptorFxIndex].getHeight();
					GameScreen.drawClippedAnchored( g, tmp.x - tx / 2 + xOfs, tmp.y - tx / 2 + yOfs, ImageLoader.effectImages[ImageLoader.disruptorFxIndex], tx * tmp.frame, 0, tx, tx );
					break;
				case 5:
					tx = ImageLoader.effectImages[ImageLoader.ripperFxIndex].getHeight();
					GameScreen.drawClipped( g, ImageLoader.effectImages[ImageLoader.ripperFxIndex], tx * tmp.frame, 0, tx, tx, tmp.x - tx / 2 + xOfs, tmp.y - tx / 2 + yOfs );
					break;
			}
		}
		for( int u = 0; u < particles.size(); u ++ ) { // particles
			Particle tmp = (Particle)particles.elementAt( u );
			// The source row offset moves down one frame size per row, matching how update
			// advances row.
			o = tmp.row * tmp.size;
			if( tmp.kind == 0 )
				GameScreen.drawClippedAnchored( g, tmp.x + xOfs, tmp.y + yOfs, tmp.image, tmp.frame * tmp.size, o, tmp.size, tmp.size );
			else
				GameScreen.drawClipped( g, tmp.image, tmp.frame * tmp.size, o, tmp.size, tmp.size, tmp.x + xOfs, tmp.y + yOfs );
		}
		for( int u = 0; u < effects.size(); u ++ ) { // effects
			Sprite tmp = (Sprite)effects.elementAt( u );
			// Effects draw their whole square image shifted 2 pixels up and left of their
			// position.
			int size = tmp.image.getWidth();
			GameScreen.drawClipped( g, tmp.image, 0, 0, size, size, (int)tmp.x - 2 + xOfs, (int)tmp.y - 2 + yOfs );
		}
	}
	
	public final int tileAt( int x, int y ) {
		// Anything outside the grid counts as wall, so bullets that leave the map collide.
		if( x < 0 || x >= 14 || y < 0 || y >= 14 )
			return 1; // wall
		return tiles[x + y * 14].type;
	}
	
	// level updating, returns 1 if next level, 2 if restart, 0 if in game
	public final int update() {
		// Both timers at transitionSteps marks the play phase; any other combination only advances
		// the timers.
		if( prepTimer == Config.transitionSteps && endTimer == Config.transitionSteps ) { // the actual level duration
			// enemies
			for( int u = 0; u < enemies.length; u ++ ) {
				if( enemies[u] == null )
					continue;
				Projectile tmp = enemies[u];
				// Buildings and the goal loop through frames 0 to 14.
				if( tmp.kind >= 33 || tmp.kind == 12 ) { // animated types and the goal
					tmp.frame++;
					if( tmp.frame >= 15 ) tmp.frame = 0;
				}
				if( !tmp.active ) {
					tmp.size -= 2;
					if( tmp.size <= 0 )
						tmp.active = false;
				}
				// Inactive enemies are dropped from their slot, so loops elsewhere must skip null
				// entries.
				if( !enemies[u].active ) {
					enemies[u] = null;
					enemyCount--;
				}
			}
			for( int u = 0; u < creatures.length; u ++ ) {
				if( creatures[u] == null ) continue;
				creatures[u].update();
				if( !creatures[u].active ) {
					creatures[u] = null;
					unitCount--;
				}
			}
			for( int u = 0; u < items.length; u ++ ) {
				if( items[u] == null ) continue;
				Item t = items[u];
				if( (++t.frame) == 15 ) t.frame = 0;
			}
			// bullets go
			for( int u = 0; u < bullets.size(); u++ ) {
				Unit tmp = (Unit)bullets.elementAt( u );
				// Bullets move twice the player step per update; the tile is taken from the next
				// position so a hit stops the bullet before it enters.
				int nextX = tmp.x + (Config.playerStep<<1) * Config.directions[tmp.direction][0];
				int nextY = tmp.y + (Config.playerStep<<1) * Config.directions[tmp.direction][1];
				int tileSize = Config.tileSize;
				int cx = nextX / tileSize;
				int cy = nextY / tileSize;
				boolean collided = false;
				if( tmp.level == null ) {
					tmp.x = nextX;
					tmp.y = nextY;
				} else { // level exists
					// A wall hit ends the bullet without any unit checks.
					if( tmp.level.tileAt( cx, cy ) == 1 )
						collided = true;
					if( !collided ) // no collision, check other units
						for( int i = 0; i < tmp.level.creatures.length; i++ ) {
							Tank t = tmp.level.creatures[i];
							// At most one creature is hit per step, because of the break below; a
							// hit also wakes a dormant creature.
							if( t == null || t.team == tmp.owner/* no friendly fire */ || !t.isWithin( nextX, nextY ) ) continue;
							collided = true;
							t.health -= Config.bulletDamage[tmp.kind];
							t.dormant = false;
							if( t.health <= 0 ) {
								t.health = 0;
								// The state 6 guard stops a creature already in state 6 from
								// having its timer reset.
								if( t.state != 6 ) {
									t.state = 6;
									t.stateTimer = 10;
									t.stationary = false;
									t.dormant = false;
									t.active = false;
								}
								// Height divided by 3 because addTimedParticle lays its 19 frames
								// over three rows.
								int expSize = ImageLoader.effectImages[ImageLoader.explosionLargeIndex].getHeight() / 3;
								tmp.level.addTimedParticle( ImageLoader.effectImages[ImageLoader.explosionLargeIndex], 0, 19, 0, 0, expSize, 
									t.position.x + tileSize / 2 - expSize / 2,
									t.position.y + tileSize / 2 - expSize / 2, 8 );
								tmp.level.spawnSparks( t.position.x + tileSize / 2,
									t.position.y + tileSize / 2, ImageLoader.effectImages[ImageLoader.particleFxIndex] );
							}
							break;
						}
					// The player is tested only if no creature was hit, and never by bullets whose
					// owner is 0, the player's own team.
					if( !collided && tmp.level.player.active && tmp.level.player.team != tmp.owner/* no friendly fire */ )
						if( tmp.level.player.isWithin( nextX, nextY ) ) {
							collided = true;
							tmp.level.player.applyDamage( tmp.kind );
						}
					if( !collided ) // no collision
						for( int i = 0; i < tmp.level.enemies.length; i++ ) {
							Projectile t = tmp.level.enemies[i];
							// Goal markers and enemies already dying are not hittable; enemies are
							// matched by tile, not by pixel bounds.
							if( t == null || t.kind == 12 || !t.active ) continue;
							if( !t.isAt( nextX / tileSize, nextY / tileSize ) ) continue;
							t.health -= Config.bulletDamage[tmp.kind];
							collided = true;
							if( t.health <= 0 ) {
								if( t.kind == 2 ) {
									int expSize = ImageLoader.effectImages[ImageLoader.explosionSmallIndex].getHeight();
									tmp.level.addParticle( ImageLoader.effectImages[ImageLoader.explosionSmallIndex], 0, 12, 0, 0, expSize, 
										t.posX * tileSize + tileSize / 2 - expSize / 2,
										t.posY * tileSize + tileSize / 2 - expSize / 2);
								} else {
									int expSize = ImageLoader.effectImages[ImageLoader.explosionLargeIndex].getHeight() / 3;
									tmp.level.addTimedParticle( ImageLoader.effectImages[ImageLoader.explosionLargeIndex], 0, 19, 0, 0, expSize, 
										t.posX * tileSize + tileSize / 2 - expSize / 2,
										t.posY * tileSize + tileSize / 2 - expSize / 2, 8 );
								}
								tmp.level.spawnSparks( t.posX * tileSize + tileSize / 2,
									t.posY * tileSize + tileSize / 2, ImageLoader.effectImages[ImageLoader.particleFxIndex] );
								t.active = false;
								// size is set for the kill: 6 for kind 2 and 12 for other kinds; a
								// hit that does not kill only spawns smoke.
								t.size = t.kind == 2 ? 6 : 12;
							} else
								tmp.level.spawnSmoke( t.posX * tileSize + tileSize / 2,
									t.posY * tileSize + tileSize / 2, ImageLoader.effectImages[ImageLoader.particleFx2Index] );
							break;
						}
					// Kinds 2 and 7 leave smoke behind them, pushed back half a shot length
					// against the travel direction.
					if( tmp.kind == 2 || tmp.kind == 7 ) { // smoke
						int smokeSize = ImageLoader.effectImages[ImageLoader.smokeFxIndex].getHeight() / 3;
						int shotSize = ImageLoader.effectImages[ImageLoader.weaponFxIndex].getHeight() / 4;
						tmp.level.addParticle( ImageLoader.effectImages[ImageLoader.smokeFxIndex], Config.transitionSteps, RandomUtil.randomRange( 14, 15 ),
							RandomUtil.randomRange( 0, 3 ), RandomUtil.randomRange( 0, 2 ), smokeSize,
							tmp.x - smokeSize/2 - (shotSize / 2)*Config.directions[tmp.direction][0],
							tmp.y - smokeSize/2 - (shotSize / 2)*Config.directions[tmp.direction][1]
						);
					} else if( tmp.kind == 4 || tmp.kind == 5 ) {
						// Kinds 4 and 5 cycle through six frames, matching render's frame-based
						// drawing.
						tmp.frame++;
						if( tmp.frame >= 6 )
							tmp.frame = 0;
					}
					// A bullet that collides explodes at its current position; it does not
					// advance.
					if( collided ) {
						tmp.active = false;
						if( tmp.kind == 3 || tmp.kind == 8 ) { // medium explosion
							int tx = ImageLoader.effectImages[ImageLoader.explosionMediumIndex].getHeight();
							tmp.level.addParticle( ImageLoader.effectImages[ImageLoader.explosionMediumIndex], 0, 4, 0, 0, tx,
								tmp.x - tx / 2,
								tmp.y - tx / 2 );
						} else if( tmp.kind == 4 ) { // big explosion
							int tx = ImageLoader.effectImages[ImageLoader.explosionBigIndex].getHeight();
							tmp.level.addParticle( ImageLoader.effectImages[ImageLoader.explosionBigIndex], 0, 6, 0, 0, tx,
								tmp.x - tx / 2,
								tmp.y - tx / 2 );
						} else { // small explosion and smoke
							int expSize = ImageLoader.effectImages[ImageLoader.explosionSmallIndex].getHeight();
							tmp.level.spawnSmoke( tmp.x, tmp.y,
								ImageLoader.effectImages[ImageLoader.particleFx2Index] );
							tmp.level.addParticle( ImageLoader.effectImages[ImageLoader.explosionSmallIndex], 0, 12, 0, 0, expSize,
								tmp.x - expSize / 2,
								tmp.y - expSize / 2 );
						}
					} else { // no collision
						tmp.x = nextX;
						tmp.y = nextY;
					}
				}
				// bullets without a level are always kept
				if( tmp.level != null && !tmp.active ) {
					// Stepping u back keeps the element that slides into this index from being
					// skipped.
					bullets.removeElementAt( u );
					u --;
				}
			}
			for( int u = 0; u < particles.size(); u ++ ) {
				Particle tmp = (Particle)particles.elementAt( u );
				boolean on = true;
				// A particle waits out its delay before animating and is removed once its frame
				// passes frameCount - 1.
				if( tmp.delay > 0 )
					tmp.delay--;
				else {
					tmp.frame++;
					if( tmp.frame > tmp.frameCount - 1 ) // last frame
						on = false;
					// The row advances every rate frames; for example, with rate 8, frame 8 moves
					// to row 1 and frame 16 to row 2.
					if( tmp.frame - tmp.row * tmp.rate >= tmp.rate )
						tmp.row = tmp.frame / tmp.rate;
				}
				if( !on ) {
					particles.removeElementAt( u );
					u --;
				}
			}
			for( int u = 0; u < effects.size(); u ++ ) {
				Sprite spr = (Sprite)effects.elementAt( u );
				boolean on = true;
				// An effect moves only while its timer and speed are both positive, slowing by
				// 0.05 each step; the angle is in degrees, and 0.0174 is roughly pi over 180.
				if( spr.timer > 0 ) {
					spr.timer--;
					if( spr.timer > 0 && spr.speed > 0.f ) {
						float xd = spr.speed * (float)Math.cos( spr.angle * 0.0174f ) * (Config.playerStep*0.5f);
						float yd = spr.speed * (float)Math.sin( spr.angle * 0.0174f ) * (Config.playerStep*0.5f);
						spr.speed -= 0.05f;
						spr.x += xd; spr.y += yd;
					} else
						on = false;
				} else
					on = false;
				if( !on ) {
					effects.removeElementAt( u );
					u --;
				}
			}
			// player stuff
			player.update();
			// The objective is checked after everything has moved, so kills made in this update
			// already count.
			boolean levelClear = false;
			switch( objective ) {
				case 0: // no creatures left
					if( unitCount == 0 ) levelClear = isLevelClear();
					break;
				case 1: // no enemies left apart from type 2
					int temp = 0;
					for( int u = 0; u < enemies.length; u++ )
						if( enemies[u] != null && enemies[u].kind != 2 )
							temp++;
					if( temp == 0 ) levelClear = isLevelClear();
					break;
				case 2: // all items collected
					if( itemCount == 0 ) levelClear = isLevelClear();
					break;
				case 3: // no flagged creatures left
					temp = 0;
					for( int u = 0; u < creatures.length; u++ )
						if( creatures[u] != null && creatures[u].flagged )
							temp++;
					if( temp == 0 ) levelClear = isLevelClear();
					break;
			}
			// Setting endTimer one below transitionSteps leaves the play phase on the next call;
			// with transitionSteps 10, the ninth update after this returns 1. A met objective
			// takes priority over a dead player.
			if( levelClear ) // objective met
				endTimer = Config.transitionSteps - 1; // after this return 1
			else if( !player.active ) // player is dead
				return 2;
		} else { // timers
			// During prep, the player's visibility follows prepTimer up; after the objective, it
			// follows endTimer down.
			if( prepTimer < Config.transitionSteps ) {
				prepTimer++;
				if( player.active )
					player.visibility = prepTimer;
			} else if( endTimer > 0 ) {
				endTimer--;
				if( endTimer == 0 )
					return 1;
				else if( player.active )
					player.visibility = endTimer;
			}
		}
		return 0;
	}
	
	/**
	 * owner is compared against unit teams, so passing 0 makes the bullet ignore the player.
	 */
	public final Unit addBullet( int kind, int x, int y, int direction, int owner ) {
		Unit tmp = new Unit( kind, x, y, direction, owner, this );
		tmp.frame = 0;
		bullets.addElement( tmp );
		return tmp;
	}
	
	public final Particle addParticle( Image image, int delay, int frameCount, int frame, int row, int size, int x, int y ) {
		// Passing frameCount as the rate keeps the whole animation on row 0.
		Particle tmp = new Particle( image, delay, frameCount, frame, row, size, x, y, frameCount );
		particles.addElement( tmp );
		return tmp;
	}
	
	public final Particle addTimedParticle( Image image, int delay, int frameCount, int frame, int row, int size, int x, int y, int rate ) {
		// Only image, delay, size and position come from the arguments; it always uses 19 frames
		// from frame 0, row 0, and 8 frames per row, which gives three rows.
		Particle tmp = new Particle( image, delay, 19, 0, 0, size, x, y, 8 );
		particles.addElement( tmp );
		return tmp;
	}
	
	private Sprite addEffect( int x, int y, int speed, int timer, int angle, Image image ) {
		Sprite tmp = new Sprite( x, y, speed, timer, angle, image );
		effects.addElement( tmp );
		return tmp;
	}
	
	public final void spawnSparks( int x, int y, Image image ) {
		// Ten sparks fan out with base angles 36 degrees apart, each jittered by up to 45 degrees,
		// with speed 3 to 5 and life 8 to 15.
		int rot = 0;
		for( int u = 0; u < 10; u ++ ) {
			addEffect( x, y, RandomUtil.randomRange( 3, 5 ), RandomUtil.randomRange( 8, 15 ), rot + RandomUtil.randomRange( -45, 45 ), image );
			rot += 360 / 10;
		}
	}
	
	public final void spawnSmoke( int x, int y, Image image ) {
		int rot = 0;
		for( int u = 0; u < 10; u ++ ) {
			// Same fan as spawnSparks but slower and shorter-lived, with speed 2 to 4 and life 3
			// to 8.
			addEffect( x, y, RandomUtil.randomRange( 2, 4 ), RandomUtil.randomRange( 3, 8 ), rot + RandomUtil.randomRange( -45, 45 ), image );
			rot += 360 / 10;
		}
	}
	
	private boolean isLevelClear() {
		if( !needsGoal ) return true;
		// The player's pixel position must equal the goal tile's top-left corner exactly; an
		// inactive player never clears a goal level.
		if( player.active )
			for( int a = 0; a < enemies.length; a++ ) {
				if( enemies[a] == null || enemies[a].kind != 12 ) continue;
				// 12 is the goal
				if( player.position.x == enemies[a].posX * Config.tileSize &&
				    player.position.y == enemies[a].posY * Config.tileSize )
					return true;
			}
		return false;
	}
}
