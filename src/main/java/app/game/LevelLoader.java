/*
 * Loads one numbered level from a binary scene resource and builds the live scene from it: the
 * scrolling tile map becomes the camera, and each stored body is wrapped in the behaviour class
 * its type code selects and is registered with the battle scene. The stream is read in a fixed
 * order: a header int that is skipped, the scene id, the map name, the width and height in tiles,
 * then a count and that many bodies. The loaded state is held in static fields, so only one level
 * is live at a time, and release() tears it down.
 */
package app.game;

import game.main.Mid;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class LevelLoader implements AudioSource {

	/**
	 * Scene that receives every created entity and is set as each body's pool.
	 */
	public BattleScene owner;
	public static int levelNumber;
	/**
	 * Sprite sheets indexed by body type code (0 to 24), each loaded at most once per level.
	 */
	public static SpriteSheet[] tileSets;
	/**
	 * Every entity added while loading, kept so that release() can empty the list.
	 */
	public static Vector entities;
	/**
	 * When true, the scene is read through Mid's record store instead of the resource loader.
	 */
	public static boolean fromMidlet;
	public int sceneId;

	/**
	 * Loading runs inside the constructor, so the static level state is filled in as soon as the
	 * object exists.
	 */
	public LevelLoader(BattleScene owner, int levelNumber) {
		super();
		this.owner = owner;
		LevelLoader.levelNumber = levelNumber;
		loadLevel();
	}

	/**
	 * Drops the camera, the tile sets, the cached resources and the entity list; it expects a
	 * finished loadLevel(), because it dereferences all of these.
	 */
	public final void release() {
		BattleScene.camera.release();
		BattleScene.camera = null;
		for (int i = 0; i < tileSets.length; i++) {
			tileSets[i] = null;
		}
		ResourceCache.clear();
		tileSets = null;
		entities.removeAllElements();
		entities = null;
	}

	private void loadLevel() {
		try {
			Vector mapAssets = new Vector();
			entities = new Vector();
			String name = "LEVEL_" + levelNumber + ".scene";
			DataInputStream in;
			if (fromMidlet) {
				in = Mid.readRecord(name);
			} else {
				ResourceLoader loader = ResourceLoader.getInstance();
				byte[] data = loader.loadBytes(name);
				in = new DataInputStream(new ByteArrayInputStream(data));
			}
			// Skips the leading header int; the reads after it must stay in the file's byte order.
			in.readInt();
			sceneId = in.readByte();
			String mapName = in.readUTF();
			int w = in.readByte();
			int h = in.readByte();
			BattleScene.camera = new ScrollingTileMap(owner, sceneId);
			// The world size in pixels is the tile count times the camera's tile size; for
			// example, 20 tiles of 16 px gives 320.
			ScrollingTileMap.worldWidth = w * BattleScene.camera.tileWidth;
			ScrollingTileMap.worldHeight = h * BattleScene.camera.tileHeight;
			ScrollingTileMap.setBounds(false, 0, 0, 0, 0);
			short count = in.readShort();
			// Sized 25 to match type codes 0 to 24. A larger code indexes out of range, and the
			// catch block then ends the load with only the earlier bodies added.
			tileSets = new SpriteSheet[25];
			owner.gameState.setProgress(14);
			int type;
			for (int i = 0; i < count; i++) {
				Body enm = Body.read(in);
				enm.updateFlags();
				enm.pool = owner;
				type = enm.type;
				if (tileSets[type] == null) {
					tileSets[type] = ResourceCache.loadSprite(SpriteNames.names[type]);
				}
				// The check repeats because loadSprite may have returned null; such a body keeps
				// no animator.
				if (tileSets[type] != null) {
					enm.animator = new Animator(tileSets[type]);
					enm.idleTimer = 20;
				}
				Body enemy;
				// Maps each type code to a wrapper class and its variant number; codes with no
				// case keep the plain body.
				switch (enm.type) {
					case 0: {
						enemy = new EnemyPattern(enm, 0);
						break;
					}
					default: {
						enemy = enm;
						break;
					}
					case 1: {
						enemy = new EnemyPattern(enm, 3);
						break;
					}
					case 2: {
						enemy = new EnemyPattern(enm, 4);
						break;
					}
					case 3: {
						enemy = new EnemyPattern(enm, 6);
						break;
					}
					case 4: {
						enemy = new Hazard(enm, 0);
						break;
					}
					case 5: {
						enemy = new EnemyPattern(enm, 1);
						break;
					}
					case 6: {
						enemy = new EnemyPattern(enm, 2);
						break;
					}
					case 7: {
						enemy = new EnemyPattern(enm, 5);
						break;
					}
					case 8: {
						enemy = new EnemyPattern(enm, 7);
						break;
					}
					case 9: {
						enemy = new Enemy(enm, 1);
						break;
					}
					case 10: {
						enemy = new Enemy(enm, 3);
						break;
					}
					case 11: {
						enemy = new Enemy(enm, 4);
						break;
					}
					case 12: {
						enemy = new Enemy(enm, 5);
						break;
					}
					case 13: {
						enemy = new Enemy(enm, 6);
						break;
					}
					case 14: {
						enemy = new Hazard(enm, 2);
						break;
					}
					case 15: {
						enemy = new Hazard(enm, 1);
						break;
					}
					case 16: {
						enemy = new Hazard(enm, 8);
						break;
					}
					case 17: {
						enemy = new Hazard(enm, 3);
						break;
					}
					case 18: {
						enemy = new Hazard(enm, 4);
						break;
					}
					case 19: {
						enemy = new Hazard(enm, 9);
						break;
					}
					case 20: {
						enemy = new Hazard(enm, 6);
						break;
					}
					case 21: {
						enemy = new Hazard(enm, 7);
						break;
					}
					case 22: {
						enemy = new Enemy(enm, 0);
						break;
					}
					case 23: {
						enemy = new Trigger(enm);
						break;
					}
					case 24: {
						enemy = new Hazard(enm, 10);
						break;
					}
				}
				if (enemy != null) {
					addEntity(enemy);
				}
			}
			owner.gameState.setProgress(15);
			owner.gameState.setProgress(16);
			in.close();
		} catch (Exception err) {
			err.printStackTrace();
			Mid.log("load level err:");
			Mid.logException(err);
		}
	}

	/**
	 * Each entity goes both to the scene's actor list and to entities, so the two stay in step.
	 */
	private void addEntity(Entity entity) {
		BattleScene.addActor(entity);
		entities.addElement(entity);
	}
}
