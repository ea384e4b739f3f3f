~bHow to play~b
The wizard Morg has stolen the royal crown, and his creatures roam the land. Travel across the map from level to level, reach the EXIT sign at the end of each one and at last defeat Morg in his fortress. Read the signs on the way, they give good hints.
~p:000:
This is you, the young hero with a magic staff.
Keys: press Left or Right, or 4 or 6, to walk. Press Up or 2 to jump. Press Down or 8 to go through a door, to read a sign or to drop down through a thin ledge. Press 5 or Fire to hit with your staff. Hold Fire for a moment, then let go, to throw a charged magic shot. The soft key leaves the level and saves your game.
Doors and keys: some doors are locked. Each key opens the doors of its own colour, and a small sign next to a door shows the colour it needs. Levers start and stop platforms, switch traps and turrets on or off, and open gates.
Items: coins and gems add to your score, hearts heal you and potions make your magic stronger. Some levels hide a great treasure: the golden idol, the blue gem or the crown. You need it to go on.
Lives: enemies, shots and traps hurt you. When your health runs out you lose a life and start the level again. When no lives are left the game is over. Beat enemies, hit targets, find items and be quick to earn a bigger bonus.