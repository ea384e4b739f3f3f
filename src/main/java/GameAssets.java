/*
 * Holds the game's graphics in static fields and fills them while the game loads. loadResources
 * loads the shared set: a digit strip, panels, HUD caps, the menu sprites (through
 * loadMenuSprites), player frames and one packed item set. selectGroup then swaps in a main tile
 * group and an alternate sheet for each level. loadGroup decodes packed files with a palette into
 * the shared images array, and selectGroup wraps those images in sprites and drops them. Each step
 * calls addProgress, which bumps progress and repaints the canvas. sprites starts as null, so it
 * must hold an array before loadResources or selectGroup store into it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameAssets
{
	/**
	 * Set true only as the last step of loadResources, even when a packed load returned nothing.
	 */
	static boolean loaded = false;

	/**
	 * Slots are addressed by fixed numbers, up to 213 in this class. Tile-group slots are emptied
	 * again once their sprites exist.
	 */
	static Image[] images = new Image[215];

	/**
	 * Uses the same slot numbers as images, so sprites[n] is normally built from images[n].
	 */
	static Sprite[] sprites = null;

	static Image logoImage = null;

	static Image backgroundImage = null;
	static Image mapImage = null;

	/**
	 * Seven frames stacked in one column, so menuLabelWidth and menuLabelHeight below describe one
	 * frame, as Sprite sizes do.
	 */
	static Sprite menuLabelSprite = null;

	static int menuLabelWidth;
	static int menuLabelHeight;

	/**
	 * Five frames in one column; only the frame width is kept.
	 */
	static Sprite volumeSprite;

	static int volumeWidth;
	static Sprite optionLabelSprite = null;

	static int optionLabelWidth;
	static int optionLabelHeight;
	static Sprite markerSprite = null;

	/**
	 * Width of one of the 16 marker frames loaded into slot 213.
	 */
	static int markerWidth;

	/**
	 * Integer half of markerWidth, so an odd width such as 15 gives 7.
	 */
	static int markerHalfWidth;

	static int markerHeight;
	static Sprite hudCapSprite = null;

	static int hudCapWidth;

	static int hudHeight;
	static Sprite messageCapSprite = null;
	static int messageCapWidth;
	static int messageHeight;
	static Sprite panelCapSprite = null;
	static int panelWidth;
	static int panelCapHeight;
	static Sprite hintBarSprite = null;
	static int hintBarTileWidth;
	static int hintBarHeight;
	static Image padImage = null;
	static Image gameOverImage = null;
	static Image gameOverOrbitImage = null;
	static Image gameOverCaption = null;

	/** Main tile group currently loaded (1, 3 or 5), -1 when none. */
	static int currentGroup = -1;

	/** Alternate tile group currently loaded (2, 4 or 6), -1 when none. */
	private static int currentAltGroup = -1;

	/**
	 * Loaded from "/2", "/4" or "/6" to match currentAltGroup; its tile size is always 24 by 24
	 * here.
	 */
	static Image altSheet;

	/**
	 * Loaded from "/1", "/3" or "/5" to match currentGroup.
	 */
	static Image groupSheet;

	static int altTileWidth;

	static int altTileHeight;

	static int groupTileWidth;

	static int groupTileHeight;
	/**
	 * Null while group 1 is active; "/b2.png" for group 3 and "/b3.png" for group 5.
	 */
	static Image backdropImage;

	/** Loading progress counter; every step repaints the canvas. */
	static int progress = 0;
	/**
	 * One tenth of the strip width, so a 100 pixel strip gives 10 pixel digits.
	 */
	static int digitWidth;
	static int digitHeight;
	static int bannerWidth;

	/**
	 * Repaints on each call, so MainMidlet.gameCanvas must already exist before any loading
	 * starts.
	 */
	private static void addProgress(int amount)
	{
		progress += amount;
		MainMidlet.gameCanvas.repaint();
	}

	/**
	 * Loads a packed image file into the given slots, in order.
	 * Nothing is loaded when the first slot is already filled.
	 */
	private static void loadGroup(int[] indexes, String imageUrl, byte[] palette)
	{
		// Only the first slot is checked, because the loop below fills all slots of a group
		// together. Slots that selectGroup later clears cause a full reload on the next call. An
		// empty index array throws here.
		if (images[indexes[0]] != null)
		{
			return;
		}

		Image[] imgs;
		// On a null result nothing is stored and no progress is added. Later createSprite calls
		// then receive null images.
		if ((imgs = App.loadPackedImages(imageUrl, palette)) != null)
		{
			// Slots are filled in file order, so the returned array must hold at least
			// indexes.length images in the order the caller lists.
			for (int i = 0; i < indexes.length; i++)
			{
				images[indexes[i]] = imgs[i];
				// One progress unit per image, for example 24 units for the group 1 file.
				addProgress(1);
			}
		}
	}

	/**
	 * Safe to call again: each sprite is loaded once, but its frame sizes are re-read on every
	 * call. Each call adds 3 progress.
	 */
	static final void loadMenuSprites()
	{
		if (menuLabelSprite == null)
		{
			menuLabelSprite = App.loadSprite("/smi.png", 1, 7);
		}

		menuLabelWidth = menuLabelSprite.getWidth();
		menuLabelHeight = menuLabelSprite.getHeight();

		if (volumeSprite == null)
		{
			volumeSprite = App.loadSprite("/svi.png", 1, 5);
		}

		volumeWidth = volumeSprite.getWidth();
		// The height is read and discarded.
		volumeSprite.getHeight();

		if (optionLabelSprite == null)
		{
			optionLabelSprite = App.loadSprite("/soi.png", 5, 1);
		}

		optionLabelWidth = optionLabelSprite.getWidth();
		optionLabelHeight = optionLabelSprite.getHeight();
		addProgress(3);
	}

	/**
	 * Loads the main and alternate tile groups used by the given level,
	 * skipping a group that is already loaded.
	 *
	 * @param level level number
	 */
	static final void selectGroup(int level)
	{
		// Each level maps to a pair of an odd main group and the next even alternate group.
		int mainGroup;
		int altGroup;

		// For example, level 9 gives groups 3 and 4 and level 10 gives 5 and 6. Any level not
		// listed, including negative values or 19 and above, falls back to 1 and 2.
		switch (level)
		{
			case 3:
			case 4:
			case 8:
			case 9:
			case 15:
			case 18:
				mainGroup = 3;
				altGroup = 4;
				break;
			case 0:
			case 1:
			case 2:
			case 6:
			case 7:
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
				mainGroup = 1;
				altGroup = 2;
				break;
			case 5:
			case 10:
				mainGroup = 5;
				altGroup = 6;
				break;
			default:
				mainGroup = 1;
				altGroup = 2;
				break;
		}


		// A level that keeps the current main group reloads nothing here. For example, level 0
		// followed by level 1 leaves group 1 in place, yet the call still adds 20 progress at the
		// end.
		if (mainGroup != currentGroup)
		{
			currentGroup = mainGroup;

			// The three group tests are separate ifs, but currentGroup holds one value, so at most
			// one branch runs.
			if (currentGroup == 1)
			{
				groupSheet = App.loadImage("/1");
				groupTileWidth = 24;
				groupTileHeight = 24;
				byte[] pal = App.readBytes("d1.pal", 0, 768);

				// Group 1 uses slots 50 to 73; the list below follows the order of images in the
				// packed file, not slot order.
				int indexFruit = 50;
				int indexWater = 59;
				int indexFloorNew = 51;
				int indexFloorOld = 52;
				int indexFwall1 = 53;
				int indexFwall2 = 54;
				int indexFwall3 = 55;
				int indexFwall4 = 56;
				int indexFwall5 = 57;
				int indexFwall6 = 58;
				int indexItem1 = 60;
				int indexItem2 = 61;
				int indexItem3 = 62;
				int indexItem4 = 63;
				int indexItem5 = 64;
				int indexItem6 = 65;
				int indexItem7 = 66;
				int indexItem8 = 67;
				int indexItem9 = 68;
				int indexItem10 = 69;
				int indexEnemy1 = 70;
				int indexEnemy2 = 71;
				int indexEnemy3 = 72;
				int indexEnemy4 = 73;

				// order of the images inside "/d1.p"
				int[] indexes = {
					indexFruit,
					indexWater,
					indexItem1,
					indexItem2,
					indexItem3,
					indexItem4,
					indexItem5,
					indexItem6,
					indexItem7,
					indexItem8,
					indexItem9,
					indexFloorNew,
					indexItem10,
					indexEnemy1,
					indexEnemy2,
					indexEnemy3,
					indexEnemy4,
					indexFloorOld,
					indexFwall1,
					indexFwall2,
					indexFwall3,
					indexFwall4,
					indexFwall5,
					indexFwall6,
				};

				// If slot 50 still holds an image, nothing is decoded and the sprites are rebuilt
				// from the images already present.
				loadGroup(indexes, "/d1.p", pal);

				// The two numbers are passed on to App.createSprite as frame counts. Old floor and
				// the first enemy get 2, the other enemies 3, and the rest 1.
				sprites[indexFruit] = App.createSprite(images[indexFruit], 1, 1);
				sprites[indexFloorNew] = App.createSprite(images[indexFloorNew], 1, 1);
				sprites[indexFloorOld] = App.createSprite(images[indexFloorOld], 2, 1);
				sprites[indexFwall1] = App.createSprite(images[indexFwall1], 1, 1);
				sprites[indexFwall2] = App.createSprite(images[indexFwall2], 1, 1);
				// Five sprites per batch and 5 progress per batch, so this group adds 25 units
				// beyond the 24 from loadGroup.
				addProgress(5);

				sprites[indexFwall3] = App.createSprite(images[indexFwall3], 1, 1);
				sprites[indexFwall4] = App.createSprite(images[indexFwall4], 1, 1);
				sprites[indexFwall5] = App.createSprite(images[indexFwall5], 1, 1);
				sprites[indexFwall6] = App.createSprite(images[indexFwall6], 1, 1);
				sprites[indexWater] = App.createSprite(images[indexWater], 1, 1);
				addProgress(5);

				sprites[indexItem1] = App.createSprite(images[indexItem1], 1, 1);
				sprites[indexItem2] = App.createSprite(images[indexItem2], 1, 1);
				sprites[indexItem3] = App.createSprite(images[indexItem3], 1, 1);
				sprites[indexItem4] = App.createSprite(images[indexItem4], 1, 1);
				sprites[indexItem5] = App.createSprite(images[indexItem5], 1, 1);
				addProgress(5);

				sprites[indexItem6] = App.createSprite(images[indexItem6], 1, 1);
				sprites[indexItem7] = App.createSprite(images[indexItem7], 1, 1);
				sprites[indexItem8] = App.createSprite(images[indexItem8], 1, 1);
				sprites[indexItem9] = App.createSprite(images[indexItem9], 1, 1);
				sprites[indexItem10] = App.createSprite(images[indexItem10], 1, 1);
				addProgress(5);

				sprites[indexEnemy1] = App.createSprite(images[indexEnemy1], 2, 1);
				sprites[indexEnemy2] = App.createSprite(images[indexEnemy2], 3, 1);
				sprites[indexEnemy3] = App.createSprite(images[indexEnemy3], 3, 1);
				sprites[indexEnemy4] = App.createSprite(images[indexEnemy4], 3, 1);
				addProgress(5);
				// Once every sprite is built, the decoded images are dropped from the shared
				// array. Slot 50 is then empty, so returning to group 1 later decodes the file
				// again.
				images[indexFruit] = null;
				images[indexWater] = null;
				images[indexFloorNew] = null;
				images[indexItem1] = null;
				images[indexItem2] = null;
				images[indexItem3] = null;
				images[indexItem4] = null;
				images[indexItem5] = null;
				images[indexItem6] = null;
				images[indexItem7] = null;
				images[indexItem8] = null;
				images[indexItem9] = null;
				images[indexFloorOld] = null;
				images[indexItem10] = null;
				images[indexEnemy1] = null;
				images[indexEnemy2] = null;
				images[indexEnemy3] = null;
				images[indexEnemy4] = null;
				images[indexFwall1] = null;
				images[indexFwall2] = null;
				images[indexFwall3] = null;
				images[indexFwall4] = null;
				images[indexFwall5] = null;
				images[indexFwall6] = null;
				App.collectGarbage();

				// Group 1 uses no backdrop, so any backdrop from another group is released before
				// the collection below.
				backdropImage = null;

				System.gc();
			}if (currentGroup == 3)
			{
				// Group 3 uses slots 81 to 106 and its own palette file; the packed order again
				// differs from slot order.
				groupSheet = App.loadImage("/3");
				groupTileWidth = 24;
				groupTileHeight = 24;
				byte[] pal = App.readBytes("d2.pal", 0, 768);

				int indexEnemy10 = 81;
				int indexWater = 90;
				int indexFloorNew = 82;
				int indexFwall1 = 83;
				int indexFwall2 = 84;
				int indexFwall3 = 85;
				int indexFwall4 = 86;
				int indexFwall5 = 87;
				int indexFwall6 = 88;
				int indexItem1 = 91;
				int indexItem2 = 92;
				int indexItem3 = 93;
				int indexItem4 = 94;
				int indexItem5 = 95;
				int indexItem6 = 96;
				int indexItem7 = 97;
				int indexItem8 = 98;
				int indexItem9 = 99;
				int indexItem10 = 100;
				int indexEnemy1 = 101;
				int indexEnemy2 = 102;
				int indexEnemy3 = 103;
				int indexEnemy4 = 104;
				int indexEnemy5 = 105;
				int indexEnemy6 = 106;
				int indexFloorOld = 89;

				// order of the images inside "/d2.p"
				int[] indexes = {
					indexEnemy10,
					indexWater,
					indexItem1,
					indexItem2,
					indexItem3,
					indexItem4,
					indexItem5,
					indexItem6,
					indexItem7,
					indexItem8,
					indexItem9,
					indexFloorNew,
					indexItem10,
					indexEnemy1,
					indexEnemy2,
					indexEnemy3,
					indexEnemy4,
					indexEnemy5,
					indexEnemy6,
					indexFwall1,
					indexFwall2,
					indexFwall3,
					indexFwall4,
					indexFwall5,
					indexFwall6,
					indexFloorOld,
				};

				// As with group 1, decoding is skipped if slot 81 still holds an image.
				loadGroup(indexes, "/d2.p", pal);

				sprites[indexEnemy10] = App.createSprite(images[indexEnemy10], 1, 1);
				sprites[indexFloorNew] = App.createSprite(images[indexFloorNew], 1, 1);
				sprites[indexFwall1] = App.createSprite(images[indexFwall1], 1, 1);
				sprites[indexFwall2] = App.createSprite(images[indexFwall2], 1, 1);
				sprites[indexFwall3] = App.createSprite(images[indexFwall3], 1, 1);
				addProgress(5);

				sprites[indexFwall4] = App.createSprite(images[indexFwall4], 1, 1);
				sprites[indexFwall5] = App.createSprite(images[indexFwall5], 1, 1);
				sprites[indexFwall6] = App.createSprite(images[indexFwall6], 1, 1);
				sprites[indexFloorOld] = App.createSprite(images[indexFloorOld], 1, 1);
				sprites[indexWater] = App.createSprite(images[indexWater], 1, 1);
				addProgress(5);

				sprites[indexItem1] = App.createSprite(images[indexItem1], 1, 1);
				sprites[indexItem2] = App.createSprite(images[indexItem2], 1, 1);
				sprites[indexItem3] = App.createSprite(images[indexItem3], 1, 1);
				sprites[indexItem4] = App.createSprite(images[indexItem4], 1, 1);
				// Items 5 and 6 have three frames and item 7 has two; changing the packed art
				// means changing these counts.
				sprites[indexItem5] = App.createSprite(images[indexItem5], 3, 1);
				addProgress(5);

				sprites[indexItem6] = App.createSprite(images[indexItem6], 3, 1);
				sprites[indexItem7] = App.createSprite(images[indexItem7], 2, 1);
				sprites[indexItem8] = App.createSprite(images[indexItem8], 1, 1);
				sprites[indexItem9] = App.createSprite(images[indexItem9], 1, 1);
				sprites[indexItem10] = App.createSprite(images[indexItem10], 1, 1);
				addProgress(5);

				sprites[indexEnemy1] = App.createSprite(images[indexEnemy1], 1, 1);
				sprites[indexEnemy2] = App.createSprite(images[indexEnemy2], 1, 1);
				sprites[indexEnemy3] = App.createSprite(images[indexEnemy3], 3, 1);
				sprites[indexEnemy4] = App.createSprite(images[indexEnemy4], 3, 1);
				sprites[indexEnemy5] = App.createSprite(images[indexEnemy5], 1, 1);
				sprites[indexEnemy6] = App.createSprite(images[indexEnemy6], 1, 1);
				addProgress(5);

				images[indexEnemy10] = null;
				images[indexWater] = null;
				images[indexFloorNew] = null;
				images[indexItem1] = null;
				images[indexItem2] = null;
				images[indexItem3] = null;
				images[indexItem4] = null;
				images[indexItem5] = null;
				images[indexItem6] = null;
				images[indexItem7] = null;
				images[indexItem8] = null;
				images[indexItem9] = null;
				images[indexFloorOld] = null;
				images[indexItem10] = null;
				images[indexEnemy1] = null;
				images[indexEnemy2] = null;
				images[indexEnemy3] = null;
				images[indexEnemy4] = null;
				images[indexEnemy5] = null;
				images[indexEnemy6] = null;
				images[indexFwall1] = null;
				images[indexFwall2] = null;
				images[indexFwall3] = null;
				images[indexFwall4] = null;
				images[indexFwall5] = null;
				images[indexFwall6] = null;
				App.collectGarbage();

				// The backdrop is loaded only after the group images are freed and collected.
				backdropImage = App.loadImage("/b2.png");
			}
			if (currentGroup == 5)
			{
				groupSheet = App.loadImage("/5");
				groupTileWidth = 24;
				groupTileHeight = 24;
				byte[] pal = App.readBytes("d3.pal", 0, 768);

				// Group 5 uses slots 111 to 127, with two more wall entries than the other groups
				// and no item entries.
				int indexWater = 120;
				int indexFloorNew = 111;
				int indexFwall1 = 112;
				int indexFwall2 = 113;
				int indexFwall3 = 114;
				int indexFwall4 = 115;
				int indexFwall5 = 116;
				int indexFwall6 = 117;
				int indexFwall7 = 118;
				int indexFwall8 = 119;
				int indexEnemy1 = 121;
				int indexEnemy2 = 122;
				int indexEnemy3 = 123;
				int indexEnemy4 = 124;
				int indexEnemy5 = 125;
				int indexEnemyGirl = 126;
				int indexFwall2nd = 127;

				// order of the images inside "/d3.p"
				int[] indexes = {
					indexFloorNew,
					indexWater,
					indexEnemy1,
					indexEnemy2,
					indexEnemy3,
					indexEnemy4,
					indexEnemy5,
					indexEnemyGirl,
					indexFwall2nd,
					indexFwall1,
					indexFwall2,
					indexFwall3,
					indexFwall4,
					indexFwall5,
					indexFwall6,
					indexFwall7,
					indexFwall8,
				};

				loadGroup(indexes, "/d3.p", pal);

				sprites[indexFloorNew] = App.createSprite(images[indexFloorNew], 1, 1);
				sprites[indexFwall1] = App.createSprite(images[indexFwall1], 1, 1);
				sprites[indexFwall2] = App.createSprite(images[indexFwall2], 1, 1);
				sprites[indexFwall3] = App.createSprite(images[indexFwall3], 1, 1);
				sprites[indexFwall4] = App.createSprite(images[indexFwall4], 1, 1);
				addProgress(5);

				sprites[indexFwall5] = App.createSprite(images[indexFwall5], 1, 1);
				sprites[indexFwall6] = App.createSprite(images[indexFwall6], 1, 1);
				sprites[indexFwall7] = App.createSprite(images[indexFwall7], 1, 1);
				sprites[indexFwall8] = App.createSprite(images[indexFwall8], 1, 1);
				sprites[indexWater] = App.createSprite(images[indexWater], 1, 1);
				addProgress(5);

				sprites[indexEnemy1] = App.createSprite(images[indexEnemy1], 1, 1);
				sprites[indexEnemy2] = App.createSprite(images[indexEnemy2], 1, 1);
				sprites[indexEnemy3] = App.createSprite(images[indexEnemy3], 1, 1);
				sprites[indexEnemy4] = App.createSprite(images[indexEnemy4], 1, 1);
				sprites[indexEnemy5] = App.createSprite(images[indexEnemy5], 2, 1);
				addProgress(5);

				sprites[indexEnemyGirl] = App.createSprite(images[indexEnemyGirl], 1, 1);
				sprites[indexFwall2nd] = App.createSprite(images[indexFwall2nd], 1, 1);
				// Here 8 is added where other groups add 5, so this group's sprite progress totals
				// 23 rather than 25.
				addProgress(8);

				// Every slot filled for this group is cleared, so returning to group 5 reloads
				// "/d3.p".
				images[indexFloorNew] = null;
				images[indexFwall1] = null;
				images[indexFwall2] = null;
				images[indexFwall3] = null;
				images[indexFwall4] = null;
				images[indexFwall5] = null;
				images[indexFwall6] = null;
				images[indexFwall7] = null;
				images[indexFwall8] = null;
				images[indexWater] = null;
				images[indexEnemy1] = null;
				images[indexEnemy2] = null;
				images[indexEnemy3] = null;
				images[indexEnemy4] = null;
				images[indexEnemy5] = null;
				images[indexEnemyGirl] = null;
				images[indexFwall2nd] = null;
				App.collectGarbage();

				backdropImage = App.loadImage("/b3.png");
			}
		}
		// The alternate sheet is tracked on its own. For example, level 3 after level 0 reloads
		// both sheets, moving from groups 1 and 2 to groups 3 and 4.
		if (altGroup != currentAltGroup)
		{
			currentAltGroup = altGroup;
			if (altGroup == 2)
			{
				GameAssets.altSheet = App.loadImage("/2");
				altTileWidth = 24;
				altTileHeight = 24;
			}
			if (currentAltGroup == 4)
			{
				GameAssets.altSheet = App.loadImage("/4");
				altTileWidth = 24;
				altTileHeight = 24;
			}
			if (currentAltGroup == 6)
			{
				GameAssets.altSheet = App.loadImage("/6");
				altTileWidth = 24;
				altTileHeight = 24;
			}
		}

		// Added on every call, whether or not anything was loaded.
		addProgress(20);
	}

	static final void loadResources()
	{

		// The width of this strip is split into ten equal digits, and slot 0 keeps the image.
		images[0] = App.loadImage("/0");
		digitWidth = images[0].getWidth() / 10;
		digitHeight = images[0].getHeight();

		images[212] = App.loadImage("/212");
		bannerWidth = images[212].getWidth();

		// The pair of numbers is passed on to App.loadSprite as frame counts, for example 4 for
		// slots 176 and 177 and 5 for slots 206 to 208.
		sprites[210] = App.loadSprite("/210", 1, 1);
		sprites[211] = App.loadSprite("/211", 2, 1);
		sprites[176] = App.loadSprite("/176", 4, 1);
		sprites[170] = App.loadSprite("/170", 2, 1);
		sprites[171] = App.loadSprite("/171", 2, 1);
		sprites[172] = App.loadSprite("/172", 2, 1);
		sprites[173] = App.loadSprite("/173", 2, 1);
		sprites[174] = App.loadSprite("/174", 2, 1);

		sprites[177] = App.loadSprite("/177", 4, 1);
		sprites[205] = App.loadSprite("/205", 3, 1);
		sprites[206] = App.loadSprite("/206", 5, 1);
		sprites[207] = App.loadSprite("/207", 5, 1);
		sprites[208] = App.loadSprite("/208", 5, 1);

		sprites[175] = App.loadSprite("/175", 3, 1);
		sprites[179] = App.loadSprite("/179", 2, 1);
		sprites[204] = App.loadSprite("/204", 2, 1);


		panelCapSprite = App.loadSprite("/spr.png", 1, 2);
		panelWidth = panelCapSprite.getWidth();
		panelCapHeight = panelCapSprite.getHeight();

		// The dialog is 28 pixels narrower than the panel and centred across 240 pixels. For
		// example, a 200 pixel panel gives width 172 and x = (240 - 172) / 2 = 34.
		MainGameCanvas.dialogWidth = panelWidth - 28;
		MainGameCanvas.dialogX = (240 - MainGameCanvas.dialogWidth) / 2;

		messageCapSprite = App.loadSprite("/smf.png", 2, 1);
		messageCapWidth = messageCapSprite.getWidth();
		messageHeight = messageCapSprite.getHeight();

		padImage = App.loadImage("/ipd.png");

		hudCapSprite = App.loadSprite("/ssbb.png", 2, 1);
		hudCapWidth = hudCapSprite.getWidth();
		hudHeight = hudCapSprite.getHeight();

		hintBarSprite = App.loadSprite("/sfnk.png", 2, 1);
		hintBarTileWidth = hintBarSprite.getWidth();
		hintBarHeight = hintBarSprite.getHeight();

		// markerSprite shares this Sprite object with sprites[213], so changes to one are seen
		// through the other.
		sprites[213] = App.loadSprite("/213", 16, 1);
		markerSprite = sprites[213];
		markerWidth = markerSprite.getWidth();
		markerHalfWidth = markerWidth / 2;
		markerHeight = markerSprite.getHeight();
		addProgress(5);

		// Reuses loadMenuSprites, which adds its own 3 progress.
		loadMenuSprites();

		byte[] pal = App.readBytes("p.pal", 0, 768);
		int playerStand = 10;
		int playerRun = 11;
		// Player slots 10 to 12 keep their decoded images, unlike the tile groups, so this decode
		// runs only once.
		loadGroup(new int[]{playerStand, playerRun, 12},
			"/p.p", pal);
		// The player frame counts are 2, 6 and 4. They must match the strips in "/p.p".
		sprites[playerStand] = App.createSprite(images[playerStand], 2, 1);
		sprites[playerRun] = App.createSprite(images[playerRun], 6, 1);
		sprites[12] = App.createSprite(images[12], 4, 1);

		byte[] itemPal = App.readBytes("b.pal", 0, 768);
		// Slots 131 to 165 (35 entries) stay as plain images; no sprites are built for them here.
		int[] itemIndexes = {
			131,
			132,
			133,
			134,
			135,
			136,
			137,
			138,
			139,
			140,
			141,
			142,
			143,
			144,
			145,
			146,
			147,
			148,
			149,
			150,
			151,
			152,
			153,
			154,
			155,
			156,
			157,
			158,
			159,
			160,
			161,
			162,
			163,
			164,
			165
		};
		// Adds one progress unit per image loaded, or none if the packed file gives back null.
		loadGroup(itemIndexes, "/b.p", itemPal);
		loaded = true;
	}
}
